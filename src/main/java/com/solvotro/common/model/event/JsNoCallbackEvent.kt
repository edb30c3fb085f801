package com.solvotro.common.model.event

/**
 * Js 执行没有响应消息事件
 */
class JsNoCallbackEvent
