/*
 * Immutable segment between two coordinates, kept as start and end in the order they were passed.
 */
package com.solvotro.common.model.map;

import com.amap.api.maps.model.LatLng;

/**
 * 线段，用于相交判断
 */
public class MapLine {

    private final LatLng pointStart;
    private final LatLng pointEnd;

    public MapLine(LatLng pointStart, LatLng pointEnd) {
        this.pointStart = pointStart;
        this.pointEnd = pointEnd;
    }

    public LatLng getPointStart() {
        return pointStart;
    }

    public LatLng getPointEnd() {
        return pointEnd;
    }
}
