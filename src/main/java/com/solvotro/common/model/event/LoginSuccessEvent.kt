package com.solvotro.common.model.event

/**
 * 登录成功事件
 */
class LoginSuccessEvent
