/*
 * Dispatches a scanned code: links open in WebActivity, and anything else is posted as a code to
 * the current store's verification endpoint, with the reply shown in a dialog.
 */
package com.dortabex.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.dortabex.wgj.WebActivity;

/**
 * 处理首页“扫一扫”的结果
 * 链接(如绑定员工账号)用 WebActivity 打开，其余当作代金劵、优惠劵的券码核销
 */
public class ScanDetect {

    public void check(final Activity activity, String qr) {
        // The prefix test is case-sensitive; https also passes because it starts with http.
        if (qr.startsWith("http") || qr.startsWith("wgj://")) {
            Intent i = new Intent(activity, WebActivity.class);
            i.putExtra("url", qr);
            activity.startActivity(i);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("code", qr);
        API.POST("Api/Verification/" + I.getShop(activity).sid, params, new API.APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                // With status false, ar is null, so the fixed message replaces ar.info.
                new AlertDialog.Builder(activity)
                        .setTitle("核销")
                        .setMessage(status ? ar.info : "网不好，核销不了！")
                        .setPositiveButton("知道啦！~", null)
                        .create()
                        .show();
            }
        });
    }
}
