package com.solvotro.common.model.event

/**
 * 注册完成事件
 */
class RegisterFinishEvent
