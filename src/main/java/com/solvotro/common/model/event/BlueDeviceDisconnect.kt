package com.solvotro.common.model.event

/**
 * 蓝牙设备断开事件
 */
class BlueDeviceDisconnect
