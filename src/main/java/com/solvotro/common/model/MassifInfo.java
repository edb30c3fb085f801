/*
 * Extends BaseMassif with a unique id, a state string and two nested readings filled by parsing,
 * plus three transient map objects. The transient fields are skipped by default by Gson and Java
 * serialization, so they are set only by callers through the setters after drawing.
 */
package com.solvotro.common.model;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;

/**
 * 地块：名称、状态、积温与墒情数据，以及地图上画出的覆盖物（不参与 Gson 解析）
 */
public class MassifInfo extends BaseMassif {

    private String uniqueId;
    private String state;
    /**
     * Nested readings stay null when the reply lacks them, so callers must check before calling
     * getVal or getActAccTem.
     */
    private SateliteHdfDtlResForm sateliteHdfDtlResForm;
    private CmaActAccTemResForm cmaActAccTemResForm;

    private transient Polygon areaPolygon;
    private transient Marker marker;
    private transient BitmapDescriptor bitmapDescriptor;

    public String getUniqueId() {
        return uniqueId;
    }

    public String getState() {
        return state;
    }

    public SateliteHdfDtlResForm getSateliteHdfDtlResForm() {
        return sateliteHdfDtlResForm;
    }

    public CmaActAccTemResForm getCmaActAccTemResForm() {
        return cmaActAccTemResForm;
    }

    public Polygon getAreaPolygon() {
        return areaPolygon;
    }

    public void setAreaPolygon(Polygon areaPolygon) {
        this.areaPolygon = areaPolygon;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public BitmapDescriptor getBitmapDescriptor() {
        return bitmapDescriptor;
    }

    public void setBitmapDescriptor(BitmapDescriptor bitmapDescriptor) {
        this.bitmapDescriptor = bitmapDescriptor;
    }

    /**
     * 卫星墒情：土壤含水量（%）
     */
    public static class SateliteHdfDtlResForm {
        /**
         * Defaults to 0.0 when absent, which cannot be told apart from a real zero reading.
         */
        private double val;

        public double getVal() {
            return val;
        }
    }

    /**
     * 气象活动积温（℃·d）
     */
    public static class CmaActAccTemResForm {
        private double actAccTem;

        public double getActAccTem() {
            return actAccTem;
        }
    }
}
