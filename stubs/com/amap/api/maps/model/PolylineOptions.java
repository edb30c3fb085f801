// Stand-in for the AMap 3D map SDK's PolylineOptions, for running under Robolectric.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Settings for a new {@link Polyline}. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color;
    private float width;
    private float zIndex;
    /**
     * Only stored here: the stub Polyline does not read the join type, while the SDK draws the
     * line's corners with it.
     */
    private LineJoinType lineJoinType;

    /** How the corners of a polyline are joined. */
    public enum LineJoinType {
        LineJoinRound
    }

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng latLng : latLngs) {
            points.add(latLng);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions lineJoinType(LineJoinType type) {
        lineJoinType = type;
        return this;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public LineJoinType getLineJoinType() {
        return lineJoinType;
    }
}
