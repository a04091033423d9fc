// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// a marker placed on the map.
package com.amap.api.maps2d.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
