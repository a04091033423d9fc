// Stand-in for the AMap location SDK (com.amap.api.location), which no registry serves:
// takes fixes from Android's LocationManager (GPS and/or network provider, per the option's
// mode, delivered on the main looper) and fills in province/city/district/address with
// android.location.Geocoder. Errors reach the listener as an AMapLocation with an error code
// (12: no location permission, 13: no usable provider).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes fixes from Android's LocationManager and names places with the platform Geocoder, so
 * coordinates are the raw WGS-84 ones the device reports, unlike the AMap SDK's client, which
 * locates and geocodes through its own service and reports GCJ-02 coordinates within China.
 */
public class AMapLocationClient {
    private static final String TAG = "AMapLocationClient";

    private final Context context;
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            deliver(fix);
        }
    };

    private static Geocoder geocoder;
    private static Context geocoderContext;

    /**
     * The Geocoder all clients of this application use to name places. Under Robolectric a test
     * feeds it with shadowOf(AMapLocationClient.getGeocoder(context)).setFromLocation(addresses).
     */
    public static synchronized Geocoder getGeocoder(Context context) {
        // This static accessor exists only in this stub; the AMap SDK's client has no such member.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (geocoder == null || geocoderContext != app) {
            geocoder = new Geocoder(app);
            geocoderContext = app;
        }
        return geocoder;
    }

    public AMapLocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
        if (started) {
            stopLocation();
            startLocation();
        }
    }

    public void startLocation() {
        if (started) {
            return;
        }
        List<String> providers = new ArrayList<>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        for (String provider : providers) {
            try {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0f,
                        fixListener, Looper.getMainLooper());
                started = true;
            } catch (SecurityException e) {
                locationManager.removeUpdates(fixListener);
                started = false;
                fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "missing location permission");
                return;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no " + provider + " provider on this device");
            }
        }
        if (!started) {
            fail(AMapLocation.ERROR_CODE_FAILURE_NOWIFIANDAP, "no location provider available");
        }
    }

    public void stopLocation() {
        if (started) {
            locationManager.removeUpdates(fixListener);
            started = false;
        }
    }

    /** Stops locating and drops the listener; the client is not used again. */
    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void fail(int code, String info) {
        if (listener != null) {
            AMapLocation error = new AMapLocation("");
            error.setError(code, info);
            listener.onLocationChanged(error);
        }
    }

    private void deliver(Location fix) {
        if (listener == null || fix == null) {
            return;
        }
        AMapLocation location = new AMapLocation(fix);
        if (Geocoder.isPresent()) {
            try {
                List<Address> found = getGeocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                    location.setPlace(a.getAdminArea(), city, a.getSubLocality(), line);
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "reverse geocoding failed", e);
            }
        }
        listener.onLocationChanged(location);
    }
}
