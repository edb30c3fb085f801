package com.solvotro.common.model.event

/**
 * 页面 token 处理结果
 */
class RefreshTokenResultEvent(val result: Boolean)
