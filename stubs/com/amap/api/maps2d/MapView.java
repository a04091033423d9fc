// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d), which no registry serves:
// a View that draws its AMap: a plain background for the map type, the markers and the
// my-location dot with its accuracy circle, placed by Web Mercator projection around the
// camera target. No map tiles are fetched. It draws only between onResume and onPause.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MyLocationStyle;

/**
 * Draws no map tiles, only a flat colour per map type with the markers and the my-location dot on
 * top, unlike the AMap SDK's MapView, which shows map tiles loaded over the network.
 */
public class MapView extends View {
    private static final double TILE_SIZE = 256.0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AMap map;
    private boolean resumed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        getMap();
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        if (map != null) {
            map.destroy();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!resumed || map == null) {
            return;
        }
        canvas.drawColor(map.getMapType() == AMap.MAP_TYPE_SATELLITE
                ? Color.rgb(40, 56, 40) : Color.rgb(242, 239, 233));
        CameraPosition camera = map.getCameraPosition();
        canvas.save();
        canvas.rotate(-camera.bearing, getWidth() / 2f, getHeight() / 2f);
        for (Marker marker : map.getMapScreenMarkers()) {
            drawIcon(canvas, marker.getIcon(), toScreen(marker.getPosition(), camera), Color.RED);
        }
        Location me = map.getMyLocation();
        if (me != null) {
            MyLocationStyle style = map.getMyLocationStyle();
            PointF p = toScreen(new LatLng(me.getLatitude(), me.getLongitude()), camera);
            float radius = (float) (me.getAccuracy() / metersPerPixel(me.getLatitude(), camera.zoom));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.getRadiusFillColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.getStrokeWidth());
            paint.setColor(style.getStrokeColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            drawIcon(canvas, style.getMyLocationIcon(), p, Color.BLUE);
        }
        canvas.restore();
    }

    private void drawIcon(Canvas canvas, BitmapDescriptor icon, PointF p, int fallbackColor) {
        Bitmap bitmap = icon != null ? icon.getBitmap() : null;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight() / 2f, null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fallbackColor);
            canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
        }
    }

    /** Screen point of a position, relative to the camera target at the view's centre. */
    private PointF toScreen(LatLng pos, CameraPosition camera) {
        double scale = TILE_SIZE * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
        double dx = (worldX(pos.longitude) - worldX(camera.target.longitude)) * scale;
        double dy = (worldY(pos.latitude) - worldY(camera.target.latitude)) * scale;
        return new PointF((float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy));
    }

    private static double worldX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private double metersPerPixel(double lat, float zoom) {
        return 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom)
                / getResources().getDisplayMetrics().density;
    }
}
