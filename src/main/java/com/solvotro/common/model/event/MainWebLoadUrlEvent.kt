package com.solvotro.common.model.event

/**
 * 主页面加载地址
 */
class MainWebLoadUrlEvent(val url: String?)
