// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// the map model behind a MapView: map type, camera, markers and the my-location layer.
// The camera starts over Beijing (zoom 10); animateCamera moves it when the animation
// time has passed on the main looper (the app passes no callback).
package com.amap.api.maps2d;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface CancelableCallback {
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean sourceActive;
    private Location myLocation;
    private Runnable pendingMove;

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationEnabled && location != null) {
                        myLocation = location;
                        view.invalidate();
                    }
                }
            };

    AMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        if (type != MAP_TYPE_NORMAL && type != MAP_TYPE_SATELLITE) {
            throw new IllegalArgumentException("unknown map type " + type);
        }
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style != null ? style : new MyLocationStyle();
        view.invalidate();
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setLocationSource(LocationSource source) {
        if (source == locationSource) {
            return;
        }
        stopSource();
        locationSource = source;
        if (myLocationEnabled) {
            startSource();
        }
    }

    /** Turns the my-location layer on (activating the LocationSource) or off (deactivating it). */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startSource();
        } else {
            stopSource();
            myLocation = null;
        }
        view.invalidate();
    }

    /** Last position the LocationSource reported while the layer was on, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    private void startSource() {
        if (locationSource != null && !sourceActive) {
            sourceActive = true;
            locationSource.activate(locationListener);
        }
    }

    private void stopSource() {
        if (locationSource != null && sourceActive) {
            sourceActive = false;
            locationSource.deactivate();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The camera jumps to the target in one step once durationMs has passed, and the callback is
     * ignored; the SDK animates the move and calls the callback's onFinish or onCancel.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        final CameraPosition target = update.position;
        handler.removeCallbacks(pendingMove);
        pendingMove = new Runnable() {
            @Override
            public void run() {
                camera = target;
                view.invalidate();
            }
        };
        handler.postDelayed(pendingMove, durationMs);
    }

    public Marker addMarker(MarkerOptions options) {
        if (options == null || options.getPosition() == null) {
            return null;
        }
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** The markers placed on the map, in the order they were added. */
    public List<Marker> getMapScreenMarkers() {
        // Every added marker is returned, whether it is on screen or not; the SDK returns only the
        // markers in the visible area.
        return new ArrayList<>(markers);
    }

    void destroy() {
        handler.removeCallbacks(pendingMove);
        stopSource();
    }
}
