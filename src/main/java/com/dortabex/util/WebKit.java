package com.dortabex.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.yancy.imageselector.ImageSelector;
import com.dortabex.service.DBService;
import com.dortabex.wgj.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebKit {

    /**
     * Bundle keys: URL picks what is loaded, and TITLE_LOCK set to true stops page titles from
     * replacing the activity title.
     */
    public static final String URL="url";
    public static final String TITLE_LOCK="title_lock";

    private static String TAG = "WebKit";
    private static Activity act;
    private static DBService db;
    private static Bundle param;
    /**
     * If parsing the saved shops fails, shop keeps the value from an earlier call, or the empty
     * object on the first call.
     */
    private static JSONObject shop = new JSONObject();

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static WebView getWebView(Activity activity, WebView webView, Bundle bundle, DBService dbService) {
        act = activity;
        param=bundle;
        db = dbService;
        //load shop config data
        int uid=0;
        final SharedPreferences sp = act.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
        try {
            // "shops" is a JSON array and "current" an index into it. For example, with 2 shops
            // and current 5, optJSONObject returns null, shop becomes {}, and uid stays 0.
            JSONArray shops = new JSONArray(sp.getString("shops", "[]"));
            int current = sp.getInt("current", 0);
            shop = shops.optJSONObject(current);
            shop = shop == null ? new JSONObject() : shop;
            uid=shop.getInt("uid");
            Log.i(TAG, " current id is:" + current + "shop json data:" + shop.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }



        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        // Pages loaded from file URLs may read other file URLs but not content from other origins.
        // DOM storage and the database are on for page-side storage.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyChromeClient());
        // Downloads are not fetched in-app; the url is handed to whichever app handles ACTION_VIEW
        // for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                act.startActivity(intent);
            }
        });
        // Tag 1 marks a view that has not failed; both onReceivedError overloads set it to 0.
        webView.setTag(1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is only available from KitKat up.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        final String url=bundle.getString(URL);
        try{
        // A long press on the bar title shows the loaded url as a toast. Returning false leaves
        // the long click unconsumed, and the try/catch tolerates layouts without that view.
        View v=act.findViewById(R.id.bar_page_title_text);
        if(v!=null){
                v.setLongClickable(true);
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(url!=null && !url.equals("")){
                            Toast.makeText(act,url,Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.i(TAG, "URL:" + url);
        // With a null url the settings are still applied, but nothing is loaded.
        if(url!=null){
            //For http or https protocol,we load it directly
            if (url.startsWith("http")) {
                //Share menu action;
                if(url.endsWith("share")){
                    initShareMenu(webView,url);
                }
                webView.loadUrl(url);
            //load main.html template
            } else if (url.startsWith("app://") || url.startsWith("wgj://")) {
                // Only app pages get the uid marker; for uid 42 the user agent ends in " WGJV/42".
                settings.setUserAgentString(settings.getUserAgentString() + " WGJV/"+uid);
                loadSupport(webView);
                try {
                    InputStream is = act.getAssets().open("main.html");
                    // The buffer is sized from available() and filled by a single read.
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    // The bytes are decoded with the platform default charset, and the
                    // "__currentshop__" and "__url__" placeholders are then replaced.
                    String html = new String(buffer);
                    html = html.replace("__currentshop__", shop.toString());
                    html = html.replace("__url__", url);
                    // The asset base URL lets relative references in main.html resolve to other
                    // bundled assets.
                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return webView;
    }


    /**
     * Shows the bar's right icon and builds a two-item popup. Item tag 0 means a share to a single
     * chat ("appMessage") and any other tag means "timeline".
     */
    private static void initShareMenu(final WebView webView,final String url) {
        final WxJsSDK sdk = new WxJsSDK(act, webView, db);
        ArrayList<BarMenu.BarMenuItem> items = new ArrayList<>();
        act.findViewById(R.id.bar_page_right_icon_layout).setVisibility(View.VISIBLE);
        ((ImageView)act.findViewById(R.id.bar_page_right_icon)).setImageResource(R.drawable.ic_more_vert_24dp);
        items.add(new BarMenu.BarMenuItem(R.mipmap.ic_share2friend, "发送给微信朋友", 0));
        items.add(new BarMenu.BarMenuItem(R.mipmap.ic_share2timeline, "分享到微信朋友圈",1));
        final PopupWindow menu = new BarMenu(act, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String type;
                // This compares references. It matches a tag boxed from the int 0, because
                // Integer.valueOf returns cached instances for -128 to 127.
                if(v.getTag()==Integer.valueOf(0)){
                    type="appMessage";
                }else {
                    type="timeline";
                }
                //分享由原生完成，远程页面拿不到 wxJsSDK
                if(url.startsWith(I.WX_MP)){
                    // The array literal makes evaluateJavascript return a JSON array string of
                    // link, title, description and image, which is parsed into the four share
                    // arguments. A parse failure is only logged.
                    webView.evaluateJavascript("[msg_link,msg_title,msg_desc,msg_cdn_url]", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            try {
                                JSONArray msg = new JSONArray(value);
                                sdk.wxShare(type, msg.getString(0), msg.getString(1), msg.getString(2), msg.getString(3));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else{
                    // Other pages share their own url and current title, with an empty description
                    // and a fixed image under IMAGES_HOST.
                    sdk.wxShare(type, url, webView.getTitle(), "", I.IMAGES_HOST+"static/images/share.jpg");
                }

            }
        }).createPopMenu();

        act.findViewById(R.id.bar_page_right_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens below the icon, shifted 50 px to the right.
                menu.showAsDropDown(v, 50, 0);
            }
        });
    }


    @SuppressLint("AddJavascriptInterface")
    private static void loadSupport(final WebView webView) {
        webView.addJavascriptInterface(new WxJsSDK(act, webView, db), "wxJsSDK");
    }

    /**
     * Each block checks its own request code, and any code is logged at the end whether or not it
     * matched.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, WebView webView) {
        if (requestCode == ImageSelector.IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<String> pathList = data.getStringArrayListExtra(ImageSelector.EXTRA_RESULT);
                // Paths are joined with "|" and the trailing separator is cut off.
                // ["a.jpg","b.jpg"] becomes "a.jpg|b.jpg", which is passed in double quotes.
                if (pathList.size() > 0) {
                    String urls = "";
                    for (String path : pathList) {
                        urls += path + "|";
                    }
                    Log.i(TAG,"send urls:"+urls.substring(0, urls.length() - 1));
                    webView.loadUrl("javascript:wgjCallback('chooseImage',\"" + urls.substring(0, urls.length() - 1) + "\");");
                }
            }
        }

        if (requestCode == I.GETLOCATION_OK) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                // Builds key:value pairs joined by "|". Missing numbers read as 0 and missing
                // strings print as "null", giving for example "latitude:31.2|...|addr:null".
                String location="";
                location += "latitude:"+data.getDoubleExtra("latitude", 0)+"|";
                location += "longitude:"+data.getDoubleExtra("longitude", 0)+"|";
                location += "speed:"+data.getFloatExtra("speed", 0)+"|";
                location += "accuracy:"+data.getFloatExtra("accuracy",0)+"|";
                location += "province:"+data.getStringExtra("province")+"|";
                location += "city:"+data.getStringExtra("city")+"|";
                location += "district:"+data.getStringExtra("district")+"|";
                location += "addr:"+data.getStringExtra("addr");

                Log.i("Location", location);
                webView.loadUrl("javascript:wgjCallback('getLocation','" + location + "');");
            }
        }
        if (requestCode == I.SCAN_QR_OK) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.i("Location", "Location_requestCode:"+requestCode+",resultCode"+resultCode+",data:"+data);
                // Backslashes are escaped before single quotes so the backslashes added for quotes
                // are not doubled; it's becomes it\'s inside the single-quoted argument.
                webView.loadUrl("javascript:wgjCallback('scanQRCode','" + data.getStringExtra("str").replace("\\","\\\\").replace("'","\\'") + "');");
            }
        }
        if(requestCode == I.PRINT_OK){
            if(resultCode == Activity.RESULT_OK){
                String res;
                // res is "true" only when the result's "name" extra equals "bluetoothPrint", and
                // it is passed as a bare boolean literal.
                if(data==null || !"bluetoothPrint".equals(data.getStringExtra("name"))){
                    res="false";
                }else{
                    res="true";
                }
                webView.loadUrl("javascript:wgjCallback('PrintBill',"+res+");");
            }
        }
        Log.i(TAG, "got data :" + data + " requestCode:" + requestCode + ";resultCode:" + resultCode);
    }

    private static class MyChromeClient extends WebChromeClient {



        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.i(TAG, consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " " + consoleMessage.message());
            // Returning true marks the console message as handled after logging its source and
            // line.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

            try {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .setCancelable(false)
                        .create()
                        .show();
                // The alert is confirmed right after the dialog is shown, so the page's script
                // continues without waiting for the button. Returning true suppresses the
                // WebView's own dialog.
                result.confirm();
            } catch (Exception e) {

            }

            return true;

        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("对话框").setMessage(message);

            final EditText et = new EditText(view.getContext());
            et.setSingleLine();
            et.setText(defaultValue);
            // The OK button confirms with the typed text and the neutral button cancels. Because
            // the dialog cannot be dismissed otherwise, the prompt result is always settled by one
            // of the two.
            builder.setView(et)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(et.getText().toString());
                        }
                    })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });

            // 禁止响应按back键的事件
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
            return true;

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The page title is copied only for http(s) urls, only once loading reaches 100, and
            // only without a title lock.
            if(param.getString(URL).startsWith("http") && newProgress==100 && !param.getBoolean(TITLE_LOCK,false)){
                act.setTitle(view.getTitle());
            }
            // Activity progress runs from 0 to 10000, so page progress 50 becomes 5000.
            act.setProgress(newProgress*100);

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if(!param.getBoolean(TITLE_LOCK,false)){
                act.setTitle(title);
            }
        }
    }

    private static class MyWebViewClient extends WebViewClient {
        /**
         * Used from API 23. This overload tests the view's current url, while the older one below
         * tests failingUrl. Both swap in error.html only for host-lookup failures on http(s)
         * pages.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            view.setTag(0);
            if(error.getErrorCode()==WebViewClient.ERROR_HOST_LOOKUP && view.getUrl().startsWith("http")){
                view.loadUrl("file:///android_asset/error.html");
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.setTag(0);
            if(errorCode==WebViewClient.ERROR_HOST_LOOKUP && failingUrl.startsWith("http")){
                view.loadUrl("file:///android_asset/error.html");
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading tel: links and hands them to the
            // system. Every other url returns false and loads normally.
            if (url.startsWith("tel:")) {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
        }
    }
}
