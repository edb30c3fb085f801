// Stand-in for the AMap 3D map SDK's Polygon, for running under Robolectric.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled polygon on the map. Its state is kept; it is drawn nowhere. */
public final class Polygon {
    private final List<Polygon> owner;
    private List<LatLng> points;
    private int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private final float zIndex;
    private boolean visible = true;

    /** Made by the map, which passes the list it keeps its polygons in. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = options.getPoints();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        zIndex = options.getZIndex();
    }

    /** Copies the list, so later changes to it do not move the polygon. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * Whether the point lies inside the ring (even-odd ray casting on longitude/latitude, the
     * ring being closed from the last point back to the first).
     */
    public boolean contains(LatLng point) {
        boolean inside = false;
        int n = points.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)) {
                double crossLng = a.longitude + (point.latitude - a.latitude)
                        * (b.longitude - a.longitude) / (b.latitude - a.latitude);
                if (point.longitude < crossLng) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    public void setFillColor(int color) {
        fillColor = color;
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

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the polygon off the map. */
    public void remove() {
        owner.remove(this);
    }
}
