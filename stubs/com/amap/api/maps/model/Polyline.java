// Stand-in for the AMap 3D map SDK's Polyline, for running under Robolectric.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points on the map. Its state is kept; it is drawn nowhere. */
public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private boolean visible = true;

    /** Made by the map, which passes the list it keeps its polylines in. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = options.getPoints();
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
    }

    /** Copies the list, so later changes to it do not move the line. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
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

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the line off the map. */
    public void remove() {
        owner.remove(this);
    }
}
