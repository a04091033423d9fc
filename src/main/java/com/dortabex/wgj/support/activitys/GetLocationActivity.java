/*
 * Shows a satellite map that follows the device position through AMap location services, and on
 * confirmation broadcasts the latest fix as JSON under "getLocation" and closes. Enabling the
 * map's location layer makes the map call activate(), which creates the location client once and
 * registers this activity as its listener. Each successful fix in onLocationChanged feeds the
 * map's blue dot, is stored in location, reveals the confirm button and recentres the camera.
 * startLocation() and stopLocation() dereference locationClient, so they depend on activate()
 * having run first. The lifecycle methods forward to the MapView and start or stop the client.
 */
package com.dortabex.wgj.support.activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;
import com.dortabex.util.I;

import java.util.HashMap;

import org.json.JSONObject;

public class GetLocationActivity extends WgjActivity implements AMapLocationListener, LocationSource {
    private AMap map = null;
    private MapView mapView = null;
    private LocationSource.OnLocationChangedListener listener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    /**
     * Latest successful fix; null until the first one arrives, and kept unchanged when a later fix
     * fails.
     */
    private AMapLocation location = null;
    private String logTag = "GetLocationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_location);
        setTitle("获取位置");
        activityBackBtn();
        mapView = (MapView) findViewById(R.id.mapview);
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
        initMap();
    }
    /**
     * Expects location to be set; onLocationChanged makes the confirm button visible only after
     * storing a fix. The fix fields go into a map, the map is wrapped as a JSONObject and
     * broadcast with code 0 and "OK".
     */
    public void confirmLocation(View v) {
        HashMap values = new HashMap<>();
        values.put("latitude", this.location.getLatitude());
        values.put("longitude", this.location.getLongitude());
        values.put("speed",this.location.getSpeed());
        values.put("accuracy",this.location.getAccuracy());
        values.put("province",this.location.getProvince());
        values.put("city",this.location.getCity());
        values.put("district",this.location.getDistrict());
        values.put("addr",this.location.getAddress());
        JSONObject locationJson = new JSONObject(values);
        I.broadcast(this, "getLocation", 0, "OK", locationJson);
        // Updates are stopped before finishing so no further fixes arrive after the result is
        // sent.
        stopLocation();
        finish();
    }

    private void initMap() {
        map = mapView.getMap();
        map.setMapType(AMap.MAP_TYPE_SATELLITE);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // 自定义定位蓝点图标
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.
                defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
        myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
        map.setMyLocationStyle(myLocationStyle);
        map.setLocationSource(this);// 设置定位监听
        map.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        // Enabling the layer triggers activate(), which creates locationClient; startLocation() on
        // the next line relies on that.
        map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        startLocation();
    }

    /**
     * 启动定位
     */
    private void startLocation() {
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        locationClient.stopLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Updates pause with the activity and restart in onResume.
        stopLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        stopLocation();
        // Stops updates, then releases the client itself.
        locationClient.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also stops updates, covering the case where the activity is no longer visible.
        stopLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are ignored until the map has activated and supplied a listener.
        if (listener != null && aMapLocation != null) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                listener.onLocationChanged(aMapLocation);// 显示系统小蓝点
                this.location = aMapLocation;

                View view = findViewById(R.id.get_location_button);
                // Shown on the first successful fix; later fixes leave it visible.
                if (view.getVisibility() == View.INVISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                Log.i(logTag, "location" + aMapLocation);
                LatLng latLng = new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
                // Camera at zoom 18, tilt 0, bearing 30, animated over 1000 ms with no completion
                // callback.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 0, 30)), 1000, null);

            } else {
                // On failure the user sees the error code and message, and the previous fix stays
                // in location.
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                I.Toast(this, errText);
            }
        }
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        this.listener = listener;
        // The client is built only on the first activation; a repeat activation just replaces the
        // listener.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // 这里设置自动定位时间间隔（两次定位之间间隔2秒）
            locationOption.setInterval(2000);
            // 开启定位
            locationClient.startLocation();
        }
    }


    /**
     * Intentionally empty: stopping updates is handled by the lifecycle methods.
     */
    @Override
    public void deactivate() {
    }
}
