// Stand-in for the AMap 3D map SDK's AMapUtils, for running under Robolectric.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/** Distances and areas on a sphere of radius 6378137 m. */
public final class AMapUtils {
    private static final double EARTH_RADIUS = 6378137.0;

    private AMapUtils() {
    }

    /** Great-circle distance in metres (haversine). */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLng = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /**
     * Area in square metres of the spherical polygon through the points (closed automatically,
     * edges are great-circle arcs). Fewer than three points give 0.
     */
    public static float calculateArea(List<LatLng> points) {
        if (points == null || points.size() < 3) {
            return 0f;
        }
        // Sum of the signed areas between each edge and the equator.
        double total = 0;
        int n = points.size();
        for (int i = 0; i < n; i++) {
            LatLng p = points.get(i);
            LatLng q = points.get((i + 1) % n);
            double t1 = Math.tan(Math.toRadians(p.latitude) / 2);
            double t2 = Math.tan(Math.toRadians(q.latitude) / 2);
            double dLng = Math.toRadians(q.longitude - p.longitude);
            if (dLng > Math.PI) {
                dLng -= 2 * Math.PI;
            } else if (dLng < -Math.PI) {
                dLng += 2 * Math.PI;
            }
            total += 2 * Math.atan2(Math.tan(dLng / 2) * (t1 + t2), 1 + t1 * t2);
        }
        return (float) (Math.abs(total) * EARTH_RADIUS * EARTH_RADIUS);
    }
}
