// Stand-in for the AMap 3D map SDK's LocationSource, for running under Robolectric.
package com.amap.api.maps;

import android.location.Location;

/** A provider of location fixes for the map's my-location layer. */
public interface LocationSource {

    /** Called when the my-location layer is enabled; the source then reports fixes to the listener. */
    void activate(OnLocationChangedListener listener);

    /** Called when the my-location layer is disabled or the map goes away. */
    void deactivate();

    /** Receives location fixes for the my-location layer. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
