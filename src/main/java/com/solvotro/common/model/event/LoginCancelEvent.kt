package com.solvotro.common.model.event

/**
 * 取消登录
 */
class LoginCancelEvent
