/*
 * Bridges a web page shown in a WebView to native Android features: each @JavascriptInterface
 * method can be called from page script once the object is added to the WebView, and opens a
 * screen, calls the WeChat or Qiniu SDK, reads the local user database, or reads and writes the
 * "com.dortabex.wgj.shop" preferences. Results go back either as the method's return value, as an
 * activity result carrying a request code from I, or by loading "javascript: wgjCallback(name,
 * value)" into the same WebView. The activity, WebView and DBService passed to the constructor are
 * shared by every method. For the title-bar menu, rightMenu starts a BarMenuThread, which posts a
 * message to handler, and handler updates the views.
 */
package com.dortabex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yancy.imageselector.ImageConfig;
import com.yancy.imageselector.ImageLoader;
import com.yancy.imageselector.ImageSelector;
import com.dortabex.cashier.CashierActivity;
import com.dortabex.wgj.support.activitys.GetLocationActivity;
import com.dortabex.wgj.support.activitys.OpenLocationActivity;
import com.dortabex.wgj.support.activitys.PreviewImageActivity;
import com.dortabex.wgj.support.activitys.PrinterActivity;
import com.dortabex.scanqr.CaptureActivity;
import com.dortabex.service.DBService;
import com.dortabex.wgj.AboutMeActivity;
import com.dortabex.wgj.EmployeeActivity;
import com.dortabex.wgj.R;
import com.dortabex.wgj.WebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WxJsSDK {

    /**
     * Host screen used to start other activities, open preferences and find the title-bar views
     * that handler changes.
     */
    private Activity activity;
    private DBService db;
    private WebView webView;
    /**
     * Assigned only by chooseWXPay; wxShare builds its own local instance.
     */
    private IWXAPI api;

    public WxJsSDK(Activity act, WebView wv, DBService dbService) {
        activity = act;
        webView = wv;
        db = dbService;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a whole number. The count
     * is clamped to 1..9, so "12" becomes 9 and "0" becomes 1. The selector opens from the
     * activity, and no choice is handed back by this method.
     */
    @JavascriptInterface
    public void chooseImage(String num) {
        Integer n = Integer.valueOf(num);

        if (n > 9) {
            n = 9;
        }
        if (n < 1) {
            n = 1;
        }

        ImageConfig imageConfig
                = new ImageConfig.Builder(
                new GlideLoader())
                .mutiSelect()
                .mutiSelectMaxSize(n)
                .showCamera()
                .filePath("/Wgj/images")
                .build();

        ImageSelector.open(activity, imageConfig);
    }

    /**
     * Reads seven string fields from the JSON; if any key is missing, getString throws, the catch
     * prints it, and no payment request is sent. extData is always the fixed text "app data".
     */
    @JavascriptInterface
    public void chooseWXPay(String paydata) {
        api = WXAPIFactory.createWXAPI(activity, I.WX_APP_ID);
        api.registerApp(I.WX_APP_ID);

        try {
            JSONObject json = new JSONObject(paydata);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");
            req.extData = "app data";

            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chosen location comes back through the activity's onActivityResult under request code
     * I.GETLOCATION_OK.
     */
    @JavascriptInterface
    public void getLocation() {
        activity.startActivityForResult(
                new Intent(activity, GetLocationActivity.class),
                I.GETLOCATION_OK
        );
    }

    /**
     * The opt* getters do not throw on missing keys: an absent latitude or longitude becomes NaN,
     * scale becomes 0 and name or address becomes "". Only malformed JSON reaches the catch.
     */
    @JavascriptInterface
    public void openLocation(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Intent intent = new Intent(activity, OpenLocationActivity.class);
            intent.putExtra("latitude", json.optDouble("latitude"));
            intent.putExtra("longitude", json.optDouble("longitude"));
            intent.putExtra("name", json.optString("name"));
            intent.putExtra("address", json.optString("address"));
            intent.putExtra("scale", json.optInt("scale"));
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void previewImage(String current, String[] urls) {
        Intent intent = new Intent(activity, PreviewImageActivity.class);
        intent.putExtra("current", current);
        intent.putExtra("urls", urls);
        activity.startActivity(intent);
    }

    /**
     * The scan result returns to the activity under request code I.SCAN_QR_OK; desc is passed on
     * to the scan screen as an extra.
     */
    @JavascriptInterface
    public void scanQRCode(String desc) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("desc",desc);
        activity.startActivityForResult(intent, I.SCAN_QR_OK);
    }

    /**
     * Downloads imgUrl to a file first so it can become the share thumbnail. The progress dialog
     * is dismissed on both outcomes, and a failed download shares nothing. A type of exactly
     * "timeline" selects WXSceneTimeline; any other value selects WXSceneSession.
     */
    @JavascriptInterface
    public void wxShare(final String type, final String link, final String title, final String desc, final String imgUrl) {
        final ProgressDialog pd = ProgressDialog.show(activity, "处理中", "正在抓取文章图片");
        Log.i("WxJsSDK", "start get img:" + imgUrl + " type:" + type + " link:" + link + " title:" + title + " desc:" + desc);
        new AsyncHttpClient().get(this.activity, imgUrl, new FileAsyncHttpResponseHandler(activity) {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                // headers is null when the request failed before any response arrived
                if (headers != null) {
                    for (Header h : headers) {
                        Log.i("h", h.getName() + ":" + h.getValue());
                    }
                }
                pd.dismiss();
                Log.i("WxJsSDK", "get imgUrl fail!");
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                pd.dismiss();
                Integer sType;
                if (type.equals("timeline")) {
                    sType = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    sType = SendMessageToWX.Req.WXSceneSession;
                }
                Log.i("WxJsSDK", "type:" + type + " share type:" + sType + " timeline:" + SendMessageToWX.Req.WXSceneTimeline + " session:" + SendMessageToWX.Req.WXSceneSession);
                // decodeFile gives null when the file is not a decodable image; the page is then
                // still shared, just without a thumbnail. The thumbnail is forced to 150x150
                // whatever the source aspect ratio.
                Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                Bitmap thumbBmp = bmp == null ? null : Bitmap.createScaledBitmap(bmp, 150, 150, true);

                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = link;
                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = title;
                msg.description = desc;
                if (thumbBmp != null) {
                    msg.setThumbImage(thumbBmp);
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage";
                req.message = msg;

                req.scene = sType;
                IWXAPI api = WXAPIFactory.createWXAPI(activity, I.WX_APP_ID);
                // A false return means the request was not handed to the WeChat client, and the
                // user sees a short toast.
                if (!api.sendReq(req)) {
                    Toast.makeText(activity, "分享失败！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The object key joins the shop sid, the current time in milliseconds and ".jpg", e.g. sid 12
     * at 5000 ms gives "12.5000.jpg". A cached upload token is reused while valid; otherwise a new
     * one is fetched from "Api/QiniuToken" before uploading.
     */
    @JavascriptInterface
    public void uploadImage(final String file) {
        final String key = I.getShop(activity).sid + "." + new Date().getTime() + ".jpg";
        SharedPreferences sp = activity.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
        String token = sp.getString("qiniuToken", "");
        Long expire = sp.getLong("qiniuExpire", 0L);

        // A refresh happens when no token is stored or the stored expiry time has passed; expire
        // defaults to 0, so a missing expiry always forces a refresh.
        if (token.equals("") || expire < new Date().getTime()) {
            API.GET("Api/QiniuToken", new API.APIResponse() {
                @Override
                public void onData(boolean status, D.AjaxResponse ar) {
                    if (status && ar.status) {
                        SharedPreferences sp = activity.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("qiniuToken", ar.info);
                        // The expiry is set one hour ahead of the local clock: 60 * 60 * 1000 =
                        // 3,600,000 ms.
                        edit.putLong("qiniuExpire", new Date().getTime() + 60 * 60 * 1000);
                        edit.commit();
                        QiniuUpload(file, key, ar.info);
                    } else {
                        Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            QiniuUpload(file, key, token);
        }
    }

    /**
     * The upload host comes from I.QINIU_HOST: its authority becomes the single fixed zone host,
     * and HTTPS is used only when its scheme is "https". The page gets "ok:<key>" on success or an
     * "err:" message when no response JSON arrives.
     */
    private void QiniuUpload(String file, String key, String token) {
        Uri host = Uri.parse(I.QINIU_HOST);
        UploadManager uploadManager = new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{host.getAuthority()})).useHttps("https".equals(host.getScheme())).build());
        uploadManager.put(file, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                //res包含hash、key等信息，具体字段取决于上传策略的设置。
                if (res != null) {
                    webView.loadUrl("javascript:wgjCallback('uploadImage','ok:" + res.optString("key") + "')");
                } else {
                    Toast.makeText(activity, "请检查网络", Toast.LENGTH_SHORT).show();
                    webView.loadUrl("javascript:wgjCallback('uploadImage','err:网络不通畅，请稍后再试！')");
                }
            }
        }, null);
    }

    /**
     * "OK" is returned as soon as the new screen is requested, not after it has loaded.
     */
    @JavascriptInterface
    public String loadPage(String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        return "OK";
    }

    /**
     * The raw data string goes to the print screen unchanged; completion returns under request
     * code I.PRINT_OK.
     */
    @JavascriptInterface
    public void PrintBill(String data) {
        Intent intent = new Intent(activity, PrinterActivity.class);
        intent.putExtra("data", data);
        activity.startActivityForResult(intent, I.PRINT_OK);
    }

    @JavascriptInterface
    public void startBill() {
        activity.startActivity(new Intent(activity, CashierActivity.class));
    }

    /**
     * Items are split on "#", so "A#B#C" shows three entries. Choosing "B" sends the zero-based
     * index 1 to wgjCallback('popupMenu', 1). The call is posted to the WebView so loadUrl runs on
     * the WebView's own thread.
     */
    @JavascriptInterface
    public void popupMenu(String itemString) {
        final String[] list = itemString.split("#");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(list, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("WXJSSDK", "selected :" + which);
                            webView.loadUrl("javascript: wgjCallback('popupMenu'," + which + ");");
                        }
                    });
                }
        });
        builder.show();
    }

    /**
     * Finishing the host activity closes the page together with its WebView.
     */
    @JavascriptInterface
    public void closeWindow() {
        activity.finish();
    }

    /**
     * Uses the same preferences file as uploadImage, and returns "" for an absent key.
     */
    @JavascriptInterface
    public String getConfig(String key) {
        SharedPreferences sp = activity.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * commit writes synchronously and returns true only when the value reached storage.
     */
    @JavascriptInterface
    public boolean setConfig(String key, String value) {
        SharedPreferences sp = activity.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
        return sp.edit().putString(key, value).commit();
    }

    /**
     * Sync for the given sid is done entirely inside DBService; nothing is returned to the page
     * here.
     */
    @JavascriptInterface
    public void flushData(int sid) {
        db.syncData(sid);
    }

    @JavascriptInterface
    public void flushUInfo() {
        API.syncUInfo(activity, webView);
    }

    /**
     * Not exposed to page script; Java code calls it to deliver a result to the page as
     * wgjCallback('flushUInfo', result). Posting keeps loadUrl on the WebView's thread.
     */
    public void flushUInfoOK(final int result) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: wgjCallback('flushUInfo'," + result + ");");                    }
        });
    }

    /**
     * The value of EmployeeActivity.employee at run time is placed directly into the script text.
     */
    @JavascriptInterface
    public void employee() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: wgjCallback('employee'," + EmployeeActivity.employee + ");");
            }
        });
    }

    /**
     * Returns one page of users as a JSON array, 15 per page, newest uid first. A page below 1 is
     * treated as 1, and the offset is (page - 1) * 15, so page 3 skips 30 rows. A non-empty phone
     * is matched as a prefix with LIKE "phone%". Only uid, real_name and phone_number are filled
     * in each D.User.
     */
    @JavascriptInterface
    public String queryUsers(String sid, String role, String phone, int page) {
        final int pageSize = 15;
        String sql;
        int i = page < 1 ? 1 : page;
        List<D.User> users = new ArrayList<>();
        String[] arr;
        if (phone.equals("")) {
            sql = "select * from users where role=? and sid=? order by uid desc limit ? offset ?";
            arr = new String[]{role, sid, String.valueOf(pageSize), String.valueOf((i - 1) * pageSize)};
        } else {
            sql = "select * from users where role=? and sid=? and phone_number like ? order by uid desc limit ? offset ?";
            arr = new String[]{role, sid, phone + "%", String.valueOf(pageSize), String.valueOf((i - 1) * pageSize)};
        }
        Cursor cursor = db.rawQuery(sql, arr);
        Log.i("SQL", "sql:" + sql + "; res:" + cursor.getCount());
        while (cursor.moveToNext()) {
            D.User u = new D.User();
            u.uid = cursor.getInt(cursor.getColumnIndex("uid"));
            u.real_name = cursor.getString(cursor.getColumnIndex("real_name"));
            u.phone_number = cursor.getString(cursor.getColumnIndex("phone_number"));
            users.add(u);
        }
        cursor.close();

        return new Gson().toJson(users);
    }

    /**
     * count(1) always yields exactly one row, so moveToFirst always succeeds and the column alias
     * n is read from it.
     */
    @JavascriptInterface
    public int countUsers(String sid, String role) {
        Cursor cursor = db.rawQuery("select count(1) n from users where role=? and sid=?", new String[]{role, sid});
        cursor.moveToFirst();
        int n = cursor.getInt(cursor.getColumnIndex("n"));
        cursor.close();
        return n;
    }

    @JavascriptInterface
    public void aboutMe() {
        activity.startActivity(new Intent(activity, AboutMeActivity.class));
    }

    /**
     * Opens the system chooser, titled "邀请好友", for a plain-text share of the given string; the
     * "arr" extra holds that string followed by the fixed word "bluse".
     */
    @JavascriptInterface
    public void share(String string) {
        ArrayList<String> strArr = new ArrayList<>();
        strArr.add(string);
        strArr.add("bluse");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");//纯文本
        intent.putStringArrayListExtra("arr",strArr);
        intent.putExtra(Intent.EXTRA_TEXT, string);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, "邀请好友"));
    }

    /**
     * Thumbnail loader handed to the image selector by chooseImage; it shows a placeholder until
     * Glide has loaded and center-cropped the image.
     */
    public static class GlideLoader implements ImageLoader {

        @Override
        public void displayImage(Context context, String path, ImageView imageView) {
            Glide.with(context)
                    .load(path)
                    .placeholder(R.mipmap.imageselector_photo)
                    .centerCrop()
                    .into(imageView);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * messages from BarMenuThread run there. Each message sets the title-bar icon from the
     * "menuIcon" resource id, shows its layout, and makes a tap report
     * wgjCallback('rightMenu','Event:clicked') to the page.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ImageView rIcon = (ImageView) activity.findViewById(R.id.bar_page_right_icon);
            rIcon.setImageResource(msg.getData().getInt("menuIcon"));
            View iconLayout = activity.findViewById(R.id.bar_page_right_icon_layout);
            iconLayout.setVisibility(View.VISIBLE);
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl("javascript: wgjCallback('rightMenu','Event:clicked');");
                }
            });
        }
    };

    /**
     * Turns an icon name from the page into a drawable resource id and hands it to handler.
     */
    public class BarMenuThread extends Thread {
        private String menuIcon;
        private String menuString;
        private WebView webView;
        private Map<String,Integer> icons = new HashMap<>();

        public BarMenuThread(String mi, String ms, WebView wv) {
            menuIcon = mi;
            menuString = ms;
            webView = wv;
            icons.put("camera",R.drawable.ic_camera_alt_24dp);
            icons.put("share",R.drawable.ic_share_24dp);
            icons.put("more",R.drawable.ic_more_vert_24dp);
            icons.put("share2friend",R.mipmap.ic_share2friend);
            icons.put("share2timeline",R.mipmap.ic_share2timeline);
        }

        @Override
        public void run() {
            Log.i("WgjActivity", "at thread run.");
            Message msg = new Message();
            Bundle data = new Bundle();
            // Names other than camera, share, more, share2friend and share2timeline fall back to
            // the "more" icon.
            data.putInt("menuIcon", icons.containsKey(menuIcon) ? icons.get(menuIcon) : R.drawable.ic_more_vert_24dp);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * The view work itself is done by handler, not by this method: a new BarMenuThread is started
     * on each call and posts its message to handler.
     */
    @JavascriptInterface
    public void rightMenu(String menuIcon, String menuString) {
        BarMenuThread bmt = new BarMenuThread(menuIcon, menuString, webView);
        bmt.start();
    }

}
