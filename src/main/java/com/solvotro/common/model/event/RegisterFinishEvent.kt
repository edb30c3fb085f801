package com.solvotro.common.model.event

/**
 * 注册（登录）完成，用户信息已更新
 */
class RegisterFinishEvent
