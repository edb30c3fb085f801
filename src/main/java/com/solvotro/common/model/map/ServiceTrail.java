/*
 * One trail segment: parsed coordinates plus a transient polyline that parsers skip. setPolyline
 * stores the drawn line, which has no getter.
 */
package com.solvotro.common.model.map;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;

import java.util.List;

/**
 * 服务轨迹（一段）
 */
public class ServiceTrail {

    private List<LatLng> systemAreaBusinessResFormList;
    /**
     * 地图上画出的线
     */
    private transient Polyline polyline;

    public List<LatLng> getSystemAreaBusinessResFormList() {
        return systemAreaBusinessResFormList;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }
}
