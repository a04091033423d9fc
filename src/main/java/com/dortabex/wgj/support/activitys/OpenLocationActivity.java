/*
 * Shows a read-only satellite map centred on a coordinate passed in the launching intent, with a
 * blue marker and the place's name and address in text views. The extras "name", "address",
 * "latitude" and "longitude" are read once in onCreate. Missing ones fall back to empty text or 0.
 * Resume, pause and destroy are forwarded to the MapView only when the layout provided one.
 */
package com.dortabex.wgj.support.activitys;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;

public class OpenLocationActivity extends WgjActivity {
    Bundle extras;
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_location);

        setTitle("查看位置");
        activityBackBtn();
        // The intent must carry extras, since getExtras() returns null when there are none and the
        // reads below use the bundle directly.
        this.extras = getIntent().getExtras();
        mapView = (MapView) findViewById(R.id.openmapview);
        TextView caption =(TextView)findViewById(R.id.map_show_title);
        TextView addr =(TextView)findViewById(R.id.map_show_addr);
        if(null!=caption){
            caption.setText(this.extras.getString("name",""));
        }
        if(null!=addr){
            addr.setText(this.extras.getString("address",""));
        }
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
            AMap map = mapView.getMap();
            map.setMapType(AMap.MAP_TYPE_SATELLITE);
            // A missing coordinate defaults to 0, so absent extras put the marker at latitude 0,
            // longitude 0.
            LatLng latLng = new LatLng(this.extras.getDouble("latitude",0), this.extras.getDouble("longitude",0));
            Log.i("OpenLocationActivity","location - latitude:"+ this.extras.getDouble("latitude",0) +"; longitude:"+this.extras.getDouble("longitude",0));
            map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

            // Same camera as the location picker: zoom 18, tilt 0, bearing 30, animated over 1000
            // ms.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 0, 30)), 1000, null);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null checks match onCreate, so lifecycle calls are skipped when the layout has no map
        // view.
        if (mapView != null) mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
    }

}
