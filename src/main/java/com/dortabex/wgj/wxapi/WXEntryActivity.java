/*
 * Completes WeChat login and caches the result. onResp handles the authorization reply, and
 * startGetToken exchanges its code for a token and openid. startGetUinfo then fetches the profile,
 * and startAsyncWGJ posts it to the server's "Api/shop". writeDB stores the returned user and shop
 * list under the keys StartActivity reads, routes the user by role and closes. While requests run,
 * lock shows a loading view and blocks back and outside-touch dismissal. Each failure path calls
 * unlock and shows a message in its place.
 */
package com.dortabex.wgj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.dortabex.util.API;
import com.dortabex.util.D;
import com.dortabex.util.I;
import com.dortabex.wgj.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private AsyncHttpClient client;
    private String TAG = "WXAPI";
    private TextView textView;
    private View alertView, loadingView;
    /**
     * True from a successful authorization reply until a failure unlocks it; success finishes the
     * activity without unlocking.
     */
    private boolean lock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside-touch dismissal is allowed at first; lock disables it while requests are
        // pending.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_wxentry);
        api = WXAPIFactory.createWXAPI(this, I.WX_APP_ID, false);
        api.registerApp(I.WX_APP_ID);
        //把微信传来的结果交给 onResp 处理
        api.handleIntent(getIntent(), this);
        initText();
    }

    private void initText() {
        // handleIntent in onCreate runs before onCreate's initText, so onResp also calls initText
        // to make sure the views are found first.
        if (textView == null) {
            textView = (TextView) findViewById(R.id.WXEntryText);
            alertView = findViewById(R.id.WXEntryAlert);
            loadingView = findViewById(R.id.WXEntryLoading);
        }
    }

    private void unlock() {
        lock = false;
        setFinishOnTouchOutside(true);


        loadingView.setVisibility(View.GONE);
        alertView.setVisibility(View.VISIBLE);
    }

    private void lock() {
        lock = true;
        this.setFinishOnTouchOutside(false);
        loadingView.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (!lock)
            super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent reflects the latest delivery when WeChat reuses
        // this activity for a new reply.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        initText();
        switch (baseResp.getType()) {
            // Type 1 is treated as the login reply, as the cast to SendAuth.Resp below shows; type
            // 2 only closes the screen, and other types are ignored.
            case 1:
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    this.lock();
                    textView.setText("已得到微信许可！\n正在连线获取身份信息...");
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    startGetToken(resp);
                } else {
                    this.unlock();
                    textView.setText("未获取到身份信息！\n本应用只为微信用户提供服务哦！~");
                }
                break;
            case 2:
                finish();
                break;
            default:
                break;
        }
    }

    private void startGetToken(SendAuth.Resp resp) {
        // The replace calls apply only to the query literal, before host and path are prepended.
        // For example, code "abc" yields "...&code=abc&grant_type=authorization_code".
        String api = I.WX_HOST + "sns/oauth2/access_token" +
                "?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code"
                .replace("APPID", I.WX_APP_ID)
                .replace("SECRET", I.WX_APP_SECRET)
                .replace("CODE", resp.code);
        API.WXGET(api, new API.WXAPIResponse() {
            @Override
            public void onData(boolean status, String data) {
                if (status) {
                    try {
                        JSONObject d = new JSONObject(data);
                        // A missing or empty unionid counts as failure even when the request
                        // itself succeeded. The whole object is passed on, because the next step
                        // needs both access_token and openid.
                        if (d.optString("unionid").equals("")) {
                            unlock();
                            textView.setText("网络波动，没得到openid！\n建议调整一下网络再试一下！");
                        } else {
                            startGetUinfo(d);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        unlock();
                        textView.setText("网络波动，没能获取到正确的信息！\n建议调整一下网络再试一下！");
                    }
                } else {
                    unlock();
                    textView.setText("网络波动，没能获取到正确的信息！\n建议调整一下网络再试一下！");
                }
            }
        });
    }

    private void startGetUinfo(JSONObject data) {
        String api = I.WX_HOST + "sns/userinfo" +
                "?access_token=ACCESS_TOKEN&openid=OPENID"
                .replace("ACCESS_TOKEN", data.optString("access_token"))
                .replace("OPENID", data.optString("openid"));
        API.WXGET(api, new API.WXAPIResponse() {
            @Override
            public void onData(boolean status, String data) {
                if (status) {
                    Log.i(TAG, "get UserInfo:" + data);
                    D.UInfo uinfo = null;
                    try {
                        // A parse failure leaves uinfo null, which the check below reports the
                        // same way as a missing unionid.
                        uinfo = new Gson().fromJson(data, D.UInfo.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (uinfo == null || uinfo.unionid == null) {
                        unlock();
                        textView.setText("网络波动，没能获取到正确的信息！\n建议调整一下网络再试一下！");
                        return;
                    }
                    Log.i(TAG, "After Gson unionid is:" + uinfo.unionid);
                    // The post starts before the greeting is shown; its callback may replace this
                    // text later with a result or error message.
                    startAsyncWGJ(uinfo);
                    textView.setText(uinfo.nickname + " 您好！\n正在为您同步微管家信息...");
                } else {
                    unlock();
                    textView.setText("网络波动，没能获取到正确的信息！\n建议调整一下网络再试一下！");
                }
            }
        });
    }

    private void startAsyncWGJ(D.UInfo uinfo) {
        RequestParams params = new RequestParams();
        params.put("openid", uinfo.openid);
        params.put("nickname", uinfo.nickname);
        params.put("sex", uinfo.sex);
        params.put("city", uinfo.city);
        params.put("province", uinfo.province);
        params.put("headimgurl", uinfo.headimgurl);
        params.put("unionid", uinfo.unionid);
        Log.i(TAG, "before post ,the post data is:" + params);
        // Two failure levels: status false means the request failed, and ar.status false means the
        // server refused. Each shows its own message, and ar.data must hold a JSON object string.
        API.POST("Api/shop", params, new API.APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                if (status) {
                    if (ar.status) {
                        try {
                            JSONObject data = new JSONObject(ar.data);
                            writeDB(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            unlock();
                            textView.setText("网络波动，没能获取到正确的身份信息！\n建议调整一下网络再试一下！");
                        }
                    } else {
                        unlock();
                        textView.setText("微管家服务繁忙，建议换个时间再试！");
                    }
                } else {
                    unlock();
                    textView.setText("网络波动，没能获取到正确的身份信息！\n建议调整一下网络再试一下！");
                }

            }
        });
    }

    private void writeDB(JSONObject data) {
        // Expects an object "u" and an array "shops", stored as strings. These are the keys that
        // StartActivity and WelcomeActivity check.
        JSONObject userInfo = data.optJSONObject("u");
        JSONArray shops = data.optJSONArray("shops");
        SharedPreferences.Editor editor = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE).edit();
        editor.putString("uInfo", userInfo.toString());
        editor.putString("shops", shops.toString());
        // commit writes synchronously before routing; its boolean result is only logged, and the
        // flow goes on either way.
        boolean commit_res = editor.commit();
        Log.i(TAG, "write to cache res:" + commit_res);
        textView.setText("完成！\n 正在进入！");
        I.roleRouter(this);
        finish();
    }
}
