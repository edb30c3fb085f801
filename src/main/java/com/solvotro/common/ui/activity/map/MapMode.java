package com.solvotro.common.ui.activity.map;

/**
 * 地图页模式；序号与 MapOperateActivity 的 STATE_* 一致（启动参数 mesaure_type 与返回的 measureType）
 */
public enum MapMode {
    /** 点选绘制 */
    DRAW,
    /** 走测 */
    WALK,
    /** 地块列表 */
    MASSIF_LIST
}
