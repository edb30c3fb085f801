package com.solvotro.common.model.event

/**
 * 服务轨迹页面关闭：success 为 true 表示轨迹已上传
 */
class ServiceTrailResult(val success: Boolean)
