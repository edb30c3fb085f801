/*
 * Drawn vertex. Its marker is fixed at creation, while the coordinate can be moved with setLatLng.
 * The child marker is attached later and is null until set. Moving the coordinate does not move
 * either marker.
 */
package com.solvotro.common.model.map;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

/**
 * 绘制的顶点：坐标、顶点标记，以及它出发那条边的中点标记
 */
public class MapPoint {

    private LatLng latLng;
    private final Marker marker;
    private Marker markerChild;

    public MapPoint(LatLng latLng, Marker marker) {
        this.latLng = latLng;
        this.marker = marker;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Marker getMarker() {
        return marker;
    }

    public Marker getMarkerChild() {
        return markerChild;
    }

    public void setMarkerChild(Marker markerChild) {
        this.markerChild = markerChild;
    }
}
