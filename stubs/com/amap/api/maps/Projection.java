// Stand-in for the AMap 3D map SDK's Projection, for running under Robolectric.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/**
 * Converts between screen pixels and coordinates with Web Mercator, 256-pixel tiles (the world is
 * 256 * 2^zoom pixels wide), the map's current camera and the map view's size. It reads the
 * camera on every call, so a kept Projection follows later camera moves.
 */
public final class Projection {
    static final double TILE_SIZE = 256;
    private static final double MAX_LAT = 85.05112878;

    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng latLng) {
        CameraPosition cam = map.getCameraPosition();
        double world = worldSize(cam.zoom);
        double dx = lngToX(latLng.longitude) - lngToX(cam.target.longitude);
        if (dx > 0.5) {
            dx -= 1; // take the shorter way round the world
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = latToY(latLng.latitude) - latToY(cam.target.latitude);
        return new Point((int) Math.round(map.widthPx() / 2.0 + dx * world),
                (int) Math.round(map.heightPx() / 2.0 + dy * world));
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition cam = map.getCameraPosition();
        double world = worldSize(cam.zoom);
        double x = lngToX(cam.target.longitude) + (point.x - map.widthPx() / 2.0) / world;
        double y = latToY(cam.target.latitude) + (point.y - map.heightPx() / 2.0) / world;
        return new LatLng(yToLat(y), xToLng(x));
    }

    /** The region shown on screen; with no tilt or rotation it is the bounds of the view's corners. */
    public VisibleRegion getVisibleRegion() {
        int w = map.widthPx();
        int h = map.heightPx();
        LatLng southwest = fromScreenLocation(new Point(0, h));
        LatLng northeast = fromScreenLocation(new Point(w, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /** Longitude to the Mercator x in [0, 1) of the world, west to east. */
    static double lngToX(double lng) {
        return (lng + 180) / 360;
    }

    /** Latitude to the Mercator y in [0, 1] of the world, north to south. */
    static double latToY(double lat) {
        double clamped = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double xToLng(double x) {
        return x * 360 - 180;
    }

    static double yToLat(double y) {
        double clamped = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped))));
    }
}
