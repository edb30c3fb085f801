// Stand-in for the AMap 3D map SDK's VisibleRegion, for running under Robolectric.
package com.amap.api.maps.model;

/** The part of the world shown on screen. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
