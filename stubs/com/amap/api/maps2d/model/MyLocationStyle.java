// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// how the map draws the user's own position (icon, accuracy circle colours, border width).
package com.amap.api.maps2d.model;

import android.graphics.Color;

public final class MyLocationStyle {
    private BitmapDescriptor myLocationIcon;
    private int strokeColor = Color.argb(180, 3, 145, 255);
    private int radiusFillColor = Color.argb(64, 3, 145, 255);
    private float strokeWidth = 1f;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return myLocationIcon;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
