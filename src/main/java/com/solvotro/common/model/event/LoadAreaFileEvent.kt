package com.solvotro.common.model.event

/**
 * 区域文件已加载
 */
class LoadAreaFileEvent
