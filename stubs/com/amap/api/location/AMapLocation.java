// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves:
// a location fix plus its error state and the place it is in (from the Geocoder).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_NOWIFIANDAP = 13;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    /**
     * Only these four place fields are kept; the SDK's location also carries others, such as
     * country, street and area codes.
     */
    private String province = "";
    private String city = "";
    private String district = "";
    private String address = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location fix) {
        super(fix);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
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

    public String getAddress() {
        return address;
    }

    void setError(int code, String info) {
        errorCode = code;
        errorInfo = info;
    }

    void setPlace(String province, String city, String district, String address) {
        this.province = province != null ? province : "";
        this.city = city != null ? city : "";
        this.district = district != null ? district : "";
        this.address = address != null ? address : "";
    }

    @Override
    public String toString() {
        return "AMapLocation{errorCode=" + errorCode + ", errorInfo=" + errorInfo
                + ", province=" + province + ", city=" + city + ", district=" + district
                + ", address=" + address + ", " + super.toString() + "}";
    }
}
