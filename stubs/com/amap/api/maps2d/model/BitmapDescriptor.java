// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// an icon image for markers and the my-location dot.
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
