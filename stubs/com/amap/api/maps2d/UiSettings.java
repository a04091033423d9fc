// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// switches for the map's on-screen controls (the plain map draws no controls).
package com.amap.api.maps2d;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * Does nothing here; AMap's own call shows or hides the map's locate-me button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
