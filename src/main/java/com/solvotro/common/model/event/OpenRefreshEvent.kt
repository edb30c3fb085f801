package com.solvotro.common.model.event

/**
 * 打开、关闭下拉刷新
 */
class OpenRefreshEvent(val isRefreshStatus: Boolean)
