/*
 * Picks the first screen at launch and then closes itself. It starts two push services, then
 * checks a push store for a pending "url". If one is there, it opens the web page for it and
 * clears the entry. Otherwise it reads the cached user info and shop list and chooses the welcome
 * screen, shop registration or role routing.
 */
package com.dortabex.wgj;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.dortabex.util.I;

public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushManager.getInstance().initialize(this.getApplicationContext());
        MiPushClient.registerPush(this, I.MI_PUSH_APPID, I.MI_PUSH_APPKEY);

        SharedPreferences psp = getSharedPreferences("com.dortabex.wgj.push", MODE_PRIVATE);
        // An empty stored url means no push target is waiting; the default on the next read is
        // used only if the key is gone by then.
        if (!psp.getString("url", "").equals("")) {
            Intent u = new Intent(StartActivity.this, WebActivity.class);
            u.putExtra("url", psp.getString("url", "http://www.shop.example/"));
            // The entry is removed before the page opens, so the same push link is not opened
            // again at the next launch; commit writes synchronously.
            psp.edit().remove("url").commit();
            startActivity(u);
            finish();
        } else {
            SharedPreferences sp = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE);
            Log.i("START", "cached uInfo:" + sp.getString("uInfo", ""));
            if (sp.getString("uInfo", "").equals("")) {
                startActivity(new Intent(this.getApplicationContext(), WelcomeActivity.class));
            } else {
                Log.i("START", "cached shops:" + sp.getString("shops", "[]"));
                // The "[]" default treats a missing key and an empty JSON array alike: the user is
                // known but owns no shop, so registration comes next.
                if (sp.getString("shops", "[]").equals("[]")) {
                    Log.i("START", "no shop");
                    I.gotoReg(this);
                } else
                    I.roleRouter(this);
            }

            finish();
        }
    }
}
