/*
 * Parsed plot data shared by plot models: an id and a list of boundary coordinates. Only the
 * boundary has a setter, so callers can replace it after parsing.
 */
package com.solvotro.common.model;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * 地块基础信息：id 与边界点
 */
public class BaseMassif {

    private String id;
    /**
     * 边界点；列表接口的 DT_SINGLE 模式只给一个点
     */
    private List<LatLng> systemAreaBusinessReqFormList;

    public String getId() {
        return id;
    }

    public List<LatLng> getSystemAreaBusinessReqFormList() {
        return systemAreaBusinessReqFormList;
    }

    public void setSystemAreaBusinessReqFormList(List<LatLng> systemAreaBusinessReqFormList) {
        this.systemAreaBusinessReqFormList = systemAreaBusinessReqFormList;
    }
}
