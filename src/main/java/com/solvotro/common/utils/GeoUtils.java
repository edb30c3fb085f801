/*
 * Numeric helpers behind map plots. Area values are rounded half up and converted from square
 * metres to mu, and segments are tested for crossing with signed cross products. Soil moisture and
 * accumulated temperature readings are bucketed into ARGB fill colours that share one alpha.
 * Coordinates are treated as flat x and y, latitude first, with no allowance for earth curvature.
 */
package com.solvotro.common.utils;

import com.amap.api.maps.model.LatLng;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 坐标、面积计算
 */
public class GeoUtils {

    /**
     * 四舍五入保留 scale 位小数
     */
    public static double round(double value, int scale) {
        // valueOf works from the double's decimal text, so round(2.345, 2) gives 2.35 instead of
        // rounding the slightly smaller binary value.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 平方米换算为亩（1 亩 = 10000/15 平方米）
     */
    public static double convertArea(double squareMeters) {
        // Example: 10000 square metres gives 10000 * 15 / 10000 = 15 mu.
        return squareMeters * 15 / 10000;
    }

    /**
     * 两点连线的中点
     */
    public static LatLng getMidPoint(LatLng start, LatLng end) {
        return new LatLng((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2);
    }

    /**
     * 线段 1 与线段 2 是否相交（含端点落在另一线段上）
     */
    public static boolean segmentsIntersect(double lat1s, double lon1s, double lat1e, double lon1e,
                                            double lat2s, double lon2s, double lat2e, double lon2e) {
        double d1 = cross(lat2s, lon2s, lat2e, lon2e, lat1s, lon1s);
        double d2 = cross(lat2s, lon2s, lat2e, lon2e, lat1e, lon1e);
        double d3 = cross(lat1s, lon1s, lat1e, lon1e, lat2s, lon2s);
        double d4 = cross(lat1s, lon1s, lat1e, lon1e, lat2e, lon2e);
        // Strictly opposite signs in both pairs mean a proper crossing: (0,0)-(2,2) against
        // (0,2)-(2,0) gives d1 = -4, d2 = 4, d3 = 4 and d4 = -4.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // Touching cases: a cross product of exactly zero puts the point on the other segment's
        // line, and the box test keeps it between that segment's ends.
        return (d1 == 0 && inBox(lat2s, lon2s, lat2e, lon2e, lat1s, lon1s))
                || (d2 == 0 && inBox(lat2s, lon2s, lat2e, lon2e, lat1e, lon1e))
                || (d3 == 0 && inBox(lat1s, lon1s, lat1e, lon1e, lat2s, lon2s))
                || (d4 == 0 && inBox(lat1s, lon1s, lat1e, lon1e, lat2e, lon2e));
    }

    /**
     * 向量 a→b 与 a→p 的叉积，符号表示 p 在直线 ab 的哪一侧
     */
    private static double cross(double latA, double lonA, double latB, double lonB, double latP, double lonP) {
        return (latB - latA) * (lonP - lonA) - (lonB - lonA) * (latP - latA);
    }

    private static boolean inBox(double latA, double lonA, double latB, double lonB, double latP, double lonP) {
        return Math.min(latA, latB) <= latP && latP <= Math.max(latA, latB)
                && Math.min(lonA, lonB) <= lonP && lonP <= Math.max(lonA, lonB);
    }

    /**
     * 墒情（土壤含水量 %）填充色：干到湿为褐、黄、浅绿、浅蓝、蓝
     */
    public static int getSatelliteColor(double val) {
        // Lower bounds are inclusive: 10 lands in the second band and negatives in the first,
        // while NaN fails every test and takes the last colour.
        if (val < 10) {
            return 0x99A1887F;
        } else if (val < 20) {
            return 0x99FFC107;
        } else if (val < 30) {
            return 0x998BC34A;
        } else if (val < 40) {
            return 0x9903A9F4;
        }
        return 0x991976D2;
    }

    /**
     * 活动积温（℃·d）填充色：低到高为蓝、青、绿、黄、橙、红
     */
    public static int getActAccTemColor(double actAccTem) {
        if (actAccTem < 1000) {
            return 0x993F51B5;
        } else if (actAccTem < 2000) {
            return 0x9900BCD4;
        } else if (actAccTem < 3000) {
            return 0x994CAF50;
        } else if (actAccTem < 4000) {
            return 0x99FFEB3B;
        } else if (actAccTem < 5000) {
            return 0x99FF9800;
        }
        return 0x99F44336;
    }
}
