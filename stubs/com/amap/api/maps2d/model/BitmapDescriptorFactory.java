// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// makes marker icons; defaultMarker(hue) draws a round pin in that colour.
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_BLUE = 240f;

    private static final int SIZE = 32;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        hue = ((hue % 360f) + 360f) % 360f;
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f - 1, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 6f, paint);
        return new BitmapDescriptor(bitmap);
    }
}
