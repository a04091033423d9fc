// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// builds camera moves.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        if (position == null) {
            throw new IllegalArgumentException("position is null");
        }
        return new CameraUpdate(position);
    }
}
