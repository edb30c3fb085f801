/*
 * Stand-in for the AMap search SDK's RegeocodeAddress (com.amap.api:search), whose service cannot be
 * reached here: the administrative fields of the place found; all "" when none was.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress;
    private final String province;
    private final String city;
    private final String district;
    private final String township;
    private final String towncode;
    private final String adCode;

    RegeocodeAddress(String formatAddress, String province, String city, String district,
            String township, String towncode, String adCode) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.district = district;
        this.township = township;
        this.towncode = towncode;
        this.adCode = adCode;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public String getTowncode() {
        return towncode;
    }

    public String getAdCode() {
        return adCode;
    }
}
