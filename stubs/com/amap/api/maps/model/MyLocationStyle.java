// Stand-in for the AMap 3D map SDK's MyLocationStyle, for running under Robolectric.
package com.amap.api.maps.model;

/** How the my-location layer shows the user's position. Only stored: nothing is drawn. */
public final class MyLocationStyle {
    private int myLocationType;
    private long interval;
    private boolean showMyLocation = true;

    public MyLocationStyle myLocationType(int type) {
        myLocationType = type;
        return this;
    }

    public MyLocationStyle interval(long millis) {
        interval = millis;
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        showMyLocation = show;
        return this;
    }

    public boolean isMyLocationShowing() {
        return showMyLocation;
    }
}
