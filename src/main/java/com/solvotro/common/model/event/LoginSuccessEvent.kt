package com.solvotro.common.model.event

/**
 * 登录成功
 */
class LoginSuccessEvent
