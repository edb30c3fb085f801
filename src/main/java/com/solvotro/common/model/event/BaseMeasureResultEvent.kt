package com.solvotro.common.model.event

/**
 * 地图测量结果事件：callBackType 0 取消，1 选中地块，4 新建地块，5 编辑后的边界
 */
open class BaseMeasureResultEvent {
    var callBackType = 0
}
