/*
 * Wraps one shared async HTTP client for the app's server and for plain JSON endpoints. GET and
 * POST append the path to I.API_HOST and pass the reply through handler, which parses the server
 * envelope into D.AjaxResponse before calling back; WXGET skips that parsing. syncUInfo chains
 * these calls: it posts the cached user fields, stores the refreshed user and store list, and
 * reports the outcome to the web page.
 */
package com.dortabex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微管家服务器接口
 */
public class API {
    private static AsyncHttpClient client = new AsyncHttpClient();

    public interface APIResponse {
        // status 为 false 时网络不通，ar 为空
        void onData(boolean status, D.AjaxResponse ar);
    }

    public interface WXAPIResponse {
        void onData(boolean status, String data);
    }

    public static void GET(String api, APIResponse res) {
        client.get(I.API_HOST + api, handler(res));
    }

    public static void POST(String api, RequestParams params, APIResponse res) {
        client.post(I.API_HOST + api, params, handler(res));
    }

    /**
     * Package-visible so that code with its own client, such as Updater, reuses the envelope
     * parsing.
     */
    static AsyncHttpResponseHandler handler(final APIResponse res) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                D.AjaxResponse ar = null;
                try {
                    ar = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), D.AjaxResponse.class);
                } catch (Exception ignored) {
                }
                // status is true only for a non-null parsed envelope. An unparsable or empty body
                // reports false with a null ar, like a network failure, and callers still check
                // ar.status.
                res.onData(ar != null, ar);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                res.onData(false, null);
            }
        };
    }

    // 微信接口直接返回 JSON
    public static void WXGET(String url, final WXAPIResponse res) {
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Any successful HTTP reply counts as true, and the body is passed on unparsed.
                res.onData(true, new String(bytes, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                res.onData(false, null);
            }
        });
    }

    // 用缓存的微信用户信息重新取 uInfo 与 shops，结果回给页面
    public static void syncUInfo(final Activity activity, final WebView webView) {
        final SharedPreferences sp = activity.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        // A corrupt cache is only logged; the request goes out with whatever fields were added.
        try {
            JSONObject u = new JSONObject(sp.getString("uInfo", "{}"));
            for (Iterator<String> keys = u.keys(); keys.hasNext(); ) {
                String k = keys.next();
                params.put(k, u.optString(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        POST("Api/shop", params, new APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                int result = 0;
                if (status && ar.status) {
                    try {
                        JSONObject data = new JSONObject(ar.data);
                        JSONArray shops = data.getJSONArray("shops");
                        // Keeps the same store selected after the refresh. With no matching sid,
                        // current stays 0, the first store, and with duplicates the last match
                        // wins.
                        int sid = I.getShop(activity).sid, current = 0; // 仍指向同一家门店
                        for (int i = 0; i < shops.length(); i++)
                            if (shops.getJSONObject(i).optInt("sid") == sid) current = i;
                        // A reply without u throws before commit, so nothing is saved; commit
                        // writes synchronously before the page is notified.
                        sp.edit().putString("uInfo", data.getJSONObject("u").toString())
                                .putString("shops", shops.toString()).putInt("current", current).commit();
                        result = 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called on every outcome, with 1 when the cache was updated and 0 otherwise.
                new WxJsSDK(activity, webView, null).flushUInfoOK(result);
            }
        });
    }
}
