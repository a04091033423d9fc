// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// something that feeds the map the user's position once the my-location layer is on.
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
