/*
 * Stand-in for the AMap search SDK's RegeocodeQuery (com.amap.api:search), whose service cannot be
 * reached here: a point and a search radius in metres.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;

    /** Only GeocodeSearch.AMAP coordinates are asked for, so latLonType is not kept. */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
