/*
 * Stand-in for the AMap search service (com.amap.api:search), which cannot be reached here: the small
 * table of real places that input tips and reverse geocoding are answered from. Points are in the
 * map's own (GCJ-02) coordinates.
 */
package com.amap.api.services;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Places {

    public static final class Place {
        public final String name;
        public final String address;
        public final String province;
        public final String city;
        public final String district;
        public final String township;
        public final String adCode;
        public final String townCode;
        public final double latitude;
        public final double longitude;

        Place(String name, String address, String province, String city, String district,
                String township, String adCode, String townCode, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.province = province;
            this.city = city;
            this.district = district;
            this.township = township;
            this.adCode = adCode;
            this.townCode = townCode;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** Province, city and district, the city left out where it is the province (北京市). */
        public String region() {
            return province + (city.equals(province) ? "" : city) + district;
        }
    }

    private static final List<Place> PLACES = Arrays.asList(
            new Place("天安门广场", "东长安街", "北京市", "北京市", "东城区",
                    "东华门街道", "110101", "110101001000", 39.90923, 116.397428),
            new Place("故宫博物院", "景山前街4号", "北京市", "北京市", "东城区",
                    "东华门街道", "110101", "110101001000", 39.916680, 116.397150),
            new Place("哈尔滨站", "铁路街1号", "黑龙江省", "哈尔滨市", "南岗区",
                    "大成街道", "230103", "230103002000", 45.760950, 126.631630),
            new Place("中央大街", "中央大街", "黑龙江省", "哈尔滨市", "道里区",
                    "兆麟街道", "230102", "230102001000", 45.773250, 126.617670),
            new Place("长春站", "长白路5号", "吉林省", "长春市", "宽城区",
                    "南广场街道", "220103", "220103002000", 43.907000, 125.323000),
            new Place("外滩", "中山东一路", "上海市", "上海市", "黄浦区",
                    "外滩街道", "310101", "310101013000", 31.239700, 121.490500),
            new Place("东方明珠广播电视塔", "世纪大道1号", "上海市", "上海市", "浦东新区",
                    "陆家嘴街道", "310115", "310115005000", 31.239700, 121.499800));

    private Places() {
    }

    /** The places whose name contains the keyword, in table order. */
    public static List<Place> named(String keyword) {
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            if (place.name.contains(keyword)) {
                found.add(place);
            }
        }
        return found;
    }

    /** The place nearest the point within radius metres (great-circle), or null if none is. */
    public static Place nearest(double latitude, double longitude, float radius) {
        LatLng from = new LatLng(latitude, longitude);
        Place best = null;
        float bestDistance = radius;
        for (Place place : PLACES) {
            float d = AMapUtils.calculateLineDistance(from, new LatLng(place.latitude, place.longitude));
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }
}
