package com.solvotro.common.model.event

/**
 * 页面要求检测新版本
 */
class CheckNewVersionEvent
