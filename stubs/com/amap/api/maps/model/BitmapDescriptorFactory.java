// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory, for running under Robolectric.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps.MapView;

/** Makes {@link BitmapDescriptor}s from bitmaps, drawable resources and views. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** Null for a null bitmap. */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    /**
     * Decodes a raster drawable of the app with BitmapFactory; null if it does not decode. The
     * resources come from the application context a MapView was made with, or else from the
     * running application.
     */
    public static BitmapDescriptor fromResource(int resId) {
        return fromBitmap(BitmapFactory.decodeResource(appContext().getResources(), resId));
    }

    /** Measures the view unconstrained, lays it out at that size and draws it into a bitmap. */
    private static Context appContext() {
        Context context = MapView.getAppContext();
        if (context != null) {
            return context;
        }
        try {
            // The framework's current Application, before any MapView exists.
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context for fromResource", e);
        }
        throw new IllegalStateException("no application context for fromResource");
    }
}
