package com.dortabex.wgj;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dortabex.scanqr.CaptureActivity;
import com.dortabex.service.DBService;
import com.dortabex.util.API;
import com.dortabex.util.BarMenu;
import com.dortabex.util.D;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.util.ScanDetect;
import com.dortabex.util.Updater;
import com.dortabex.util.WebKit;
import com.dortabex.util.WgjActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeActivity extends WgjActivity {
    /**
     * This field is static, so it is shared by every instance. It starts as an empty JSON object
     * and is replaced by the data string of each successful ping.
     */
    public static String employee = "{}";
    private String TAG = "EmployeeActivity";
    /**
     * The array is indexed by shop role. Role 1 and role 2 have icons, index 0 holds 0, and a role
     * above 2 would throw ArrayIndexOutOfBoundsException.
     */
    private Integer[] roleIcons = {0, R.drawable.ic_person_outline_24dp, R.drawable.ic_assignment_ind_24dp};
    private D.shop shop;
    private PopupWindow menu;
    protected DBService db;
    private DBClient dbClient;
    protected WebView webView;
    private Bundle data;

    /**
     * This handler runs only after getDB delivers the service. It relies on webView, data and
     * shop, which onCreate sets before calling getDB.
     */
    private DBClient.DBhandler dbh = new DBClient.DBhandler() {
        @Override
        public void getDB(DBService db) {
            EmployeeActivity.this.db = db;
            WebKit.getWebView(EmployeeActivity.this, webView, data, db);
            API.syncUInfo(EmployeeActivity.this, webView);

            API.GET("Api/EmployeePing/" + shop.uid, new API.APIResponse() {
                @Override
                public void onData(boolean status, D.AjaxResponse ar) {
                    // The outer flag comes from the request itself and the inner flag from the
                    // response body. A failed request changes nothing, and only an explicit false
                    // status triggers the kick-out.
                    if (status) {
                        if (ar.status) {
                            employee = ar.data;
                            // The same JSON is parsed again only to read the cashier flag. Syncing
                            // uses the sid of the locally cached shop, not the sid of the parsed
                            // one.
                            D.shop s = new Gson().fromJson(ar.data, D.shop.class);
                            if(s.cashier)
                                EmployeeActivity.this.db.syncData(shop.sid);
                        } else {
                            kickOutAlert();
                        }
                    }
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee);
        webView = (WebView) findViewById(R.id.employee_webview);
        data = new Bundle();
        data.putBoolean("title_lock", true);
        data.putString("url", "app://employee.html");
        new Updater(this, true).check();
        shop = I.getShop(this);
        SharedPreferences shopsCache = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE);
        ArrayList<BarMenu.BarMenuItem> items = new ArrayList<BarMenu.BarMenuItem>();
        // A missing cache entry defaults to "[]", which leaves only the scan and add-shop entries
        // in the menu.
        D.shop[] shops = new Gson().fromJson(shopsCache.getString("shops", "[]"), D.shop[].class);
        for (int i = 0; i < shops.length; i++) {
            D.shop s = shops[i];
            if (s.sid != shop.sid) {
                // The array position i is the item id, so it can later be stored as "current" and
                // point back into this same cached array.
                BarMenu.BarMenuItem item = new BarMenu.BarMenuItem(roleIcons[s.role], s.shopname, i);
                items.add(item);
            }
        }
        items.add(new BarMenu.BarMenuItem(R.drawable.ic_action_scan, "扫一扫", -1));
        items.add(new BarMenu.BarMenuItem(R.drawable.ic_add_24dp_white, "添加新门店", -2));
        setTitle("员工版-" + shop.shopname);
        dbClient = new DBClient();
        dbClient.getDB(this, dbh);

        menu = new BarMenu(this, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                // The ids -2 and -1 are the sentinels given to the two fixed items above. Any
                // other tag is a shop's position in the cached array.
                if (v.getTag() == Integer.valueOf(-2)) {
                    Intent i = new Intent(EmployeeActivity.this, WebActivity.class);
                    i.putExtra("url", "wgj://Business/regTable/" + shop.uid);
                    startActivity(i);
                } else if (v.getTag() == Integer.valueOf(-1)) {
                    Intent capture = new Intent(EmployeeActivity.this, CaptureActivity.class);
                    capture.putExtra("desc", "扫一扫\n绑定员工账号、消代金劵、\n消限时优惠劵");
                    startActivityForResult(capture, I.MAIN_SCAN_QR_OK);
                } else {
                    // commit writes synchronously, so roleRouter runs after "current" already
                    // holds the chosen position.
                    getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE).edit().putInt("current", (int) v.getTag()).commit();
                    I.roleRouter(EmployeeActivity.this);
                }
            }
        }).createPopMenu();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void setLogo(Integer logo) {
        ImageView icon = (ImageView) findViewById(R.id.bar_main_icon);
        icon.setImageResource(logo);

    }

    @Override
    public void setTitle(CharSequence title) {
        // Only the custom bar text changes, because super.setTitle is not called. A missing title
        // view throws and is caught here.
        try {
            TextView textView = (TextView) findViewById(R.id.bar_main_title_text);
            textView.setText(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void kickOutAlert() {
        new AlertDialog.Builder(this).setTitle("警告")
                .setMessage("检测到您在 " + shop.shopname + " 的身份被解除！")
                .setCancelable(false)
                .setPositiveButton("再见", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        kickOut();
                    }
                })
                .create()
                .show();
    }

    private void kickOut() {
        SharedPreferences share = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE);
        String shopStr = share.getString("shops", "[]");
        try {
            JSONArray shops = new JSONArray(shopStr);
            JSONArray ns = new JSONArray();
            // When the current shop is the only cached entry, the list is simply cleared.
            if (shops.length() == 1 && shops.getJSONObject(0).optInt("sid") == shop.sid) {
                share.edit().putString("shops", "[]").commit();
            } else {
                // Otherwise every shop whose sid differs from the current one is copied into ns.
                // The filtered list is stored and "current" is reset to position 0.
                for (int i = 0; i < shops.length(); i++) {
                    JSONObject jshop = shops.getJSONObject(i);
                    if (jshop.optInt("sid") != shop.sid)
                        ns.put(jshop);
                    share.edit().putString("shops", ns.toString()).commit();
                    share.edit().putInt("current", 0).commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // finish removes this screen, so back from StartActivity cannot return to the revoked
        // shop.
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

    public void popWindow(View view) {
        if (menu.isShowing()) {
            menu.dismiss();
        } else {
            // The dropdown opens 50 pixels to the right of the anchor view.
            menu.showAsDropDown(view, 50, 0);

        }
    }

    @Override
    protected void onDestroy() {
        dbClient.closeDB(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == I.MAIN_SCAN_QR_OK && resultCode == RESULT_OK && data != null) {
            // The scanner returns its text under the "str" extra, and escaped single quotes are
            // restored before detection.
            String qrString = data.getStringExtra("str").replace("\\'", "'");
            new ScanDetect().check(this, qrString);
        } else
            WebKit.onActivityResult(requestCode, resultCode, data, webView);
    }
}
