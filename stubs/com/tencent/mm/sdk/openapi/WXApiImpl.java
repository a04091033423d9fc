// Stand-in for the WeChat open SDK (com.tencent.mm.sdk), which no registry serves:
// plays the WeChat app on the phone. The signed-in WeChat account is the system
// property "wx.openid" (unset or empty = nobody signed in, sign-in is denied).
// Answers are delivered the way WeChat does it: by starting the caller's
// <package>.wxapi.WXEntryActivity with the response in the intent extras.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

final class WXApiImpl implements IWXAPI {
    private static final String TAG = "WXAPI";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String EXTRA_APPID = "wxapi_appid";
    private static final String EXTRA_TYPE = "wxapi_resp_type";
    private static final String EXTRA_ERRCODE = "wxapi_resp_errcode";
    private static final String EXTRA_ERRSTR = "wxapi_resp_errstr";
    private static final String EXTRA_TRANSACTION = "wxapi_resp_transaction";
    private static final String EXTRA_CODE = "wxapi_auth_code";
    private static final String EXTRA_STATE = "wxapi_auth_state";

    private static final int MAX_TITLE_BYTES = 512;
    private static final int MAX_DESCRIPTION_BYTES = 1024;
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    private final Context context;
    private final String appId;

    WXApiImpl(Context context, String appId) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        registered().edit().putBoolean(appId, true).apply();
        return true;
    }

    // Like WeChat, remember the registered apps across the app's restarts.
    private SharedPreferences registered() {
        return context.getSharedPreferences("wechat.registered", Context.MODE_PRIVATE);
    }

    private boolean isRegistered() {
        return appId != null && registered().getBoolean(appId, false);
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req instanceof SendAuth.Req) {
            return signIn((SendAuth.Req) req);
        }
        if (req instanceof SendMessageToWX.Req) {
            return share((SendMessageToWX.Req) req);
        }
        if (req instanceof PayReq) {
            // Billing stand-in: nothing is ever paid.
            Log.w(TAG, "pay request for prepayId " + ((PayReq) req).prepayId + " left unpaid");
            // No PayResp is ever sent to WXEntryActivity, while WeChat answers a pay request with
            // one after the user acts.
            return false;
        }
        return false;
    }

    private boolean signIn(SendAuth.Req req) {
        if (req.scope == null || req.scope.isEmpty()) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = req.transaction;
        resp.state = req.state;
        String openid = System.getProperty("wx.openid");
        if (openid == null || openid.trim().isEmpty()) {
            resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
            resp.errStr = "no WeChat account signed in";
        } else {
            byte[] b = new byte[8];
            RANDOM.nextBytes(b);
            StringBuilder code = new StringBuilder(openid.trim()).append('.');
            for (byte x : b) {
                code.append(String.format("%02x", x & 0xff));
            }
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = code.toString();
        }
        Bundle extras = responseExtras(resp);
        extras.putString(EXTRA_CODE, resp.code);
        extras.putString(EXTRA_STATE, resp.state);
        return answer(extras);
    }

    private boolean share(SendMessageToWX.Req req) {
        if (!isRegistered()) {
            Log.w(TAG, "share refused: app " + appId + " is not registered");
            return false;
        }
        WXMediaMessage msg = req.message;
        if (msg == null || msg.mediaObject == null || !msg.mediaObject.checkArgs()
                || byteLength(msg.title) > MAX_TITLE_BYTES
                || byteLength(msg.description) > MAX_DESCRIPTION_BYTES
                || (msg.thumbData != null && msg.thumbData.length > MAX_THUMB_BYTES)) {
            Log.w(TAG, "share refused: message breaks WeChat's limits");
            return false;
        }
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = req.transaction;
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        return answer(responseExtras(resp));
    }

    private static int byteLength(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    private Bundle responseExtras(BaseResp resp) {
        Bundle b = new Bundle();
        b.putString(EXTRA_APPID, appId);
        b.putInt(EXTRA_TYPE, resp.getType());
        b.putInt(EXTRA_ERRCODE, resp.errCode);
        b.putString(EXTRA_ERRSTR, resp.errStr);
        b.putString(EXTRA_TRANSACTION, resp.transaction);
        return b;
    }

    private boolean answer(Bundle extras) {
        String pkg = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);
        try {
            // The answer starts right away, before sendReq returns; WeChat answers only after the
            // user has acted in its own app.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no " + pkg + ".wxapi.WXEntryActivity to answer", e);
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        String forApp = intent.getStringExtra(EXTRA_APPID);
        if (forApp != null && !forApp.equals(appId)) {
            return false;
        }
        BaseResp resp;
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case 1:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
                break;
            case 2:
                resp = new SendMessageToWX.Resp();
                break;
            // Only sign-in and share responses are rebuilt; pay responses and requests from
            // WeChat, which the SDK passes to the handler, give false here.
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
        resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
