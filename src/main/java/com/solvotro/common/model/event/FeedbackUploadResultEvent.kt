package com.solvotro.common.model.event

/**
 * 意见反馈上传结果，地址为空表示没有完成
 */
class FeedbackUploadResultEvent(val uploadResultUrl: String?)
