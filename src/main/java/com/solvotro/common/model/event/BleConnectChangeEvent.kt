package com.solvotro.common.model.event

/**
 * 蓝牙连接、断开事件
 */
class BleConnectChangeEvent
