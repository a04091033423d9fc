/*
 * Fetches version information, compares its version number with the installed versionCode, and
 * offers a download dialog when the server's number is higher; silent suppresses only the
 * up-to-date and failure toasts.
 */
package com.dortabex.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.dortabex.wgj.model.Constants;

import org.json.JSONObject;

/**
 * 检查新版本，有新版本时提示下载
 * silent 为 true 时只在有新版本时打扰用户
 */
public class Updater {
    private Activity activity;
    private boolean silent;

    public Updater(Activity activity, boolean silent) {
        this.activity = activity;
        this.silent = silent;
    }

    public void check() {
        // Uses a separate client but API.handler, so the reply is parsed as the status/info/data
        // envelope; the URL is used as is, without I.API_HOST.
        new AsyncHttpClient().get(Constants.APP_CHECK_UPDATE, API.handler(new API.APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                JSONObject v = null;
                try {
                    // data 是版本信息的 JSON 字符串
                    if (status && ar.status) v = new JSONObject(ar.data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // v stays null after a network failure, an unparsable reply, a server refusal or
                // data that is not a JSON object.
                if (v == null) {
                    fail();
                    return;
                }
                // A missing version reads as 0, which never exceeds a positive versionCode, so no
                // dialog appears.
                if (v.optInt("version") > versionCode()) {
                    final String url = v.optString("url");
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + v.optString("name"))
                            .setMessage(v.optString("desc"))
                            .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The link opens in whichever app handles ACTION_VIEW for its
                                    // URL.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            })
                            .setNegativeButton("以后再说", null)
                            .create()
                            .show();
                } else if (!silent) {
                    Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    private void fail() {
        if (!silent)
            Toast.makeText(activity, "网不好，检查不了新版本", Toast.LENGTH_SHORT).show();
    }

    private int versionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // No server version can exceed the largest int, so a failed lookup behaves as up to
            // date.
            return Integer.MAX_VALUE;
        }
    }
}
