// Stand-in for the AMap 3D map SDK's CameraUpdate, for running under Robolectric.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/**
 * A camera change made by {@link CameraUpdateFactory}. It is a function of the current camera and
 * the map's size in pixels, so the same update can be applied more than once.
 */
public final class CameraUpdate {

    interface Transform {
        /** Returns the new camera, or null when the update cannot be applied (it is then ignored). */
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx);
    }

    final Transform transform;

    CameraUpdate(Transform transform) {
        this.transform = transform;
    }
}
