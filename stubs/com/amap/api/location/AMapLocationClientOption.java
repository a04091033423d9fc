// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves:
// how an AMapLocationClient locates: which providers (mode) and how often (interval).
package com.amap.api.location;

public class AMapLocationClientOption {
    /** Hight_Accuracy: GPS and network; Battery_Saving: network only; Device_Sensors: GPS only. */
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private static final long MIN_INTERVAL_MS = 1000;

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        if (mode != null) {
            locationMode = mode;
        }
        return this;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    /** Time between fixes in ms (at least 1000). */
    public AMapLocationClientOption setInterval(long intervalMs) {
        interval = Math.max(MIN_INTERVAL_MS, intervalMs);
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
