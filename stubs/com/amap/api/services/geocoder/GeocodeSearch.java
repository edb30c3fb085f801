/*
 * Stand-in for the AMap search SDK's GeocodeSearch (com.amap.api:search), whose service cannot be
 * reached here: reverse geocoding answers with the nearest place in Places within the query's
 * radius, or an empty address, on the main thread.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.Places;
import com.amap.api.services.core.AMapException;

public class GeocodeSearch {
    /** Coordinates in the map's own system, the one Places is in. */
    public static final String AMAP = "autonavi";

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Places.Place place = Places.nearest(query.point.getLatitude(), query.point.getLongitude(),
                    query.radius);
            RegeocodeAddress address = place == null
                    ? new RegeocodeAddress("", "", "", "", "", "", "")
                    : new RegeocodeAddress(place.region() + place.township + place.address,
                            place.province, place.city, place.district, place.township,
                            place.townCode, place.adCode);
            if (listener != null) {
                listener.onRegeocodeSearched(new RegeocodeResult(address),
                        AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }
}
