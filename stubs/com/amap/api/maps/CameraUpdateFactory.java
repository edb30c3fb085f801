// Stand-in for the AMap 3D map SDK's CameraUpdateFactory, for running under Robolectric.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Builds {@link CameraUpdate}s. Zoom levels are clamped to the map's range (3..20). */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((cur, w, h) -> withZoom(cur, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((cur, w, h) -> withZoom(cur, cur.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((cur, w, h) -> withZoom(cur, cur.zoom - 1));
    }

    /** Moves the camera centre to the point and keeps the zoom. */
    public static CameraUpdate changeLatLng(final LatLng target) {
        return new CameraUpdate((cur, w, h) ->
                new CameraPosition(target, cur.zoom, cur.tilt, cur.bearing));
    }

    /** Centres the bounds and picks the largest zoom that fits them in the map minus padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((cur, w, h) -> fit(cur, bounds, w, h, padding));
    }

    /** As {@link #newLatLngBounds(LatLngBounds, int)}, but fits the bounds in a width x height box centred on the map. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate((cur, w, h) -> fit(cur, bounds, width, height, padding));
    }

    private static CameraPosition withZoom(CameraPosition cur, float zoom) {
        return new CameraPosition(cur.target, clampZoom(zoom), cur.tilt, cur.bearing);
    }

    static float clampZoom(float zoom) {
        return Math.max(AMap.MIN_ZOOM, Math.min(AMap.MAX_ZOOM, zoom));
    }

    private static CameraPosition fit(CameraPosition cur, LatLngBounds bounds, int width, int height,
                                      int padding) {
        if (bounds == null || bounds.southwest == null || bounds.northeast == null) {
            return null;
        }
        double west = Projection.lngToX(bounds.southwest.longitude);
        double east = Projection.lngToX(bounds.northeast.longitude);
        if (east < west) {
            east += 1; // the bounds cross the 180th meridian
        }
        double north = Projection.latToY(bounds.northeast.latitude);
        double south = Projection.latToY(bounds.southwest.latitude);
        double spanX = east - west;
        double spanY = south - north;
        double availW = Math.max(1, width - 2 * padding);
        double availH = Math.max(1, height - 2 * padding);
        double worldPx = Double.POSITIVE_INFINITY; // world size in pixels that fits the bounds
        if (spanX > 0) {
            worldPx = Math.min(worldPx, availW / spanX);
        }
        if (spanY > 0) {
            worldPx = Math.min(worldPx, availH / spanY);
        }
        float zoom = Double.isInfinite(worldPx) ? AMap.MAX_ZOOM
                : (float) (Math.log(worldPx / Projection.TILE_SIZE) / Math.log(2));
        LatLng centre = new LatLng(Projection.yToLat((north + south) / 2),
                Projection.xToLng((west + east) / 2));
        return new CameraPosition(centre, clampZoom(zoom), cur.tilt, cur.bearing);
    }
}
