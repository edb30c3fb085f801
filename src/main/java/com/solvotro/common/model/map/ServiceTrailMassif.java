/*
 * Plot for the trail page, parsed as a list of boundary points. Unlike BaseMassif, the points hold
 * latitude and longitude as plain doubles rather than LatLng objects. Both the list and each point
 * can be replaced through setters.
 */
package com.solvotro.common.model.map;

import java.util.List;

/**
 * 服务轨迹页面的地块
 */
public class ServiceTrailMassif {

    private List<SystemAreaBusinessReqFormList> systemAreaBusinessReqFormList;

    public List<SystemAreaBusinessReqFormList> getSystemAreaBusinessReqFormList() {
        return systemAreaBusinessReqFormList;
    }

    public void setSystemAreaBusinessReqFormList(List<SystemAreaBusinessReqFormList> systemAreaBusinessReqFormList) {
        this.systemAreaBusinessReqFormList = systemAreaBusinessReqFormList;
    }

    /**
     * 地块边界点
     */
    public static class SystemAreaBusinessReqFormList {
        /**
         * Primitive doubles, so a point missing either value reads as 0.0.
         */
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
