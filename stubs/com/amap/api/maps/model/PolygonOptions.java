// Stand-in for the AMap 3D map SDK's PolygonOptions, for running under Robolectric.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings for a new {@link Polygon}. */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private float zIndex;
    /**
     * Only stored here: the stub Polygon does not read the join type, while the SDK uses it to
     * draw the outline's corners.
     */
    private AMapPara.LineJoinType lineJoinType;

    public PolygonOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions lineJoinType(AMapPara.LineJoinType type) {
        lineJoinType = type;
        return this;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }

    public AMapPara.LineJoinType getLineJoinType() {
        return lineJoinType;
    }
}
