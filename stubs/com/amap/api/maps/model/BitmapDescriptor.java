// Stand-in for the AMap 3D map SDK's BitmapDescriptor, for running under Robolectric.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** An icon image for a marker. Two descriptors are equal when they hold the same Bitmap object. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).bitmap == bitmap;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(bitmap);
    }
}
