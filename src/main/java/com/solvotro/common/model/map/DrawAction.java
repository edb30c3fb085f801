/*
 * One undo record for drawing. The action code is fixed at creation, while pointIndex stays -1 and
 * latLng stays null until the caller sets them.
 */
package com.solvotro.common.model.map;

import com.amap.api.maps.model.LatLng;

/**
 * 撤销记录：1 添加顶点，2 移动顶点（记下序号与移动前的位置），3 闭合地块
 */
public class DrawAction {

    private final int action;
    private int pointIndex = -1;
    private LatLng latLng;

    public DrawAction(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public void setPointIndex(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }
}
