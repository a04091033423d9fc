/*
 * Holds the app's shared settings and small helpers used across its screens. Server hosts are read
 * from system properties once, when the class loads, so those properties must be set before first
 * use to take effect. getShop decodes the cached shop list from the com.dortabex.wgj.shop
 * preferences and picks the entry at index current. gotoReg and roleRouter build on it to route
 * the user, broadcast hands a result back to the calling Activity, and POST wraps API.POST with a
 * bill's shop and creator.
 */
package com.dortabex.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.dortabex.wgj.EmployeeActivity;
import com.dortabex.wgj.MainActivity;
import com.dortabex.wgj.WebActivity;
import com.dortabex.wgj.model.Bill;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 全局常量与常用方法
 */
public class I {
    public static final String WX_APP_ID = "wx5d0e7a9c1f2b3d4e";
    public static final String WX_APP_SECRET = "8c296310fa2b0baef876fa0820954ff6";
    public static final String MI_PUSH_APPID = "2882303761517470000";
    public static final String MI_PUSH_APPKEY = "5671747000000";

    // 外部服务器地址，可用系统属性改指向
    public static String API_HOST = System.getProperty("wgj.api", "https://api.cashier.example/");
    public static String WX_HOST = System.getProperty("wgj.weixin", "https://api.weixin.qq.com/");
    public static String QINIU_HOST = System.getProperty("wgj.qiniu", "https://upload.qiniup.com");
    public static String IMAGES_HOST = System.getProperty("wgj.images", "http://images.example/");
    public static String WX_MP = System.getProperty("wgj.mp", "http://mp.weixin.qq.com/");

    // startActivityForResult 的请求码
    public static final int GETLOCATION_OK = 1001;
    public static final int CHOOSE_COMMODITY = 1003;
    public static final int SCAN_QR_OK = 1006;
    public static final int PRINT_OK = 1007;
    public static final int MAIN_SCAN_QR_OK = 1008;
    public static final int CASHIER_COMPLETED = 1009;

    // 收银的销售类型，下标即 sell_type_id
    public static final String[] SellType = {"项目", "购买", "产品", "开卡", "充值", "赠劵", "使用"};
    /**
     * Read in step with SellType by index: index 1 (购买) and index 6 (使用) both show 次卡.
     */
    public static final String[] SellTypeName = {"项目", "次卡", "产品", "会员卡", "充值", "代金劵", "次卡"};
    public static final String[] BasePayType = {"现金", "微信", "支付宝", "银行卡"};

    /**
     * POST is where errId is chosen: -1 on a transport failure, 1 when the server answers status
     * false, 0 otherwise.
     */
    public interface APIRes {
        // errId: 0 成功, 1 服务器拒绝, -1 网络不通
        void onRes(int errId, String errMsg, String content);
    }

    public static D.shop getShop(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.dortabex.wgj.shop", Context.MODE_PRIVATE);
        // Missing preferences decode as an empty array, so a user with no cached shops falls
        // through to the blank shop below.
        D.shop[] shops = new Gson().fromJson(sp.getString("shops", "[]"), D.shop[].class);
        int current = sp.getInt("current", 0);
        D.shop none = new D.shop();
        none.coordinate = ""; // 没有门店：不提示完善门店信息
        // The blank shop keeps role 0, sid 0 and uid 0, and callers use role 0 to mean "no shop".
        // For example, with two cached shops and current 2, the blank shop is returned.
        return current < shops.length ? shops[current] : none;
    }

    // 没有门店的用户去注册
    public static void gotoReg(Activity activity) {
        Intent i = new Intent(activity, WebActivity.class);
        // When reached from roleRouter with no shop, the uid in the URL is 0.
        i.putExtra("url", "wgj://Business/regTable/" + getShop(activity).uid);
        activity.startActivity(i);
    }

    // 按当前门店的身份进入老板版或员工版
    public static void roleRouter(Activity activity) {
        if (getShop(activity).role == 0) { gotoReg(activity); return; } // 没有门店
        // Role 1 opens the boss screen, and any other non-zero role opens the staff screen.
        // Preferences are read again here, so the same shop is only seen if nothing wrote them in
        // between.
        Intent i = new Intent(activity, getShop(activity).role == 1 ? MainActivity.class : EmployeeActivity.class);
        // Clearing the task means Back cannot return to the screen that routed here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }

    // 把结果交还给打开此页的 Activity；code 非 0 为失败
    public static void broadcast(Activity activity, String name, int code, String msg, JSONObject data) {
        Intent i = new Intent();
        i.putExtra("name", name);
        i.putExtra("msg", msg);
        // A null data leaves keys null, so the loop body never runs and only name and msg are put.
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            String k = keys.next();
            Object v = data.opt(k);
            if (v instanceof Double) i.putExtra(k, (Double) v);
            else if (v instanceof Float) i.putExtra(k, (Float) v);
            else if (v instanceof Integer) i.putExtra(k, (Integer) v);
            else i.putExtra(k, String.valueOf(v));
        }
        // The result code is RESULT_OK even on failure; the caller tells a failure apart only by
        // the null Intent.
        activity.setResult(Activity.RESULT_OK, code == 0 ? i : null);
    }

    // 带上账单的门店与收银员提交
    public static void POST(String api, Bill bill, RequestParams params, final APIRes res) {
        // These two keys are added into the caller's params object. bill.shop and bill.creator
        // must be set.
        params.put("sid", bill.shop.sid);
        params.put("uid", bill.creator.uid);
        API.POST(api, params, new API.APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                // When the transport fails there is no server reply, so content is null and the
                // message is fixed.
                if (!status) res.onRes(-1, "网不好", null);
                else res.onRes(ar.status ? 0 : 1, ar.info, ar.data);
            }
        });
    }

    public static void Toast(Context context, String text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void Danger(Context context, String text, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context).setTitle("警告").setMessage(text).setPositiveButton("知道啦！~", ok).create().show();
    }

    public static boolean inArray(int n, int[] arr) {
        // This is a linear scan; an empty array returns false.
        for (int i : arr) if (i == n) return true;
        return false;
    }

    public static String money(BigDecimal m) {
        // Formats with the China currency pattern, for example 12.5 becomes ¥12.50.
        return DecimalFormat.getCurrencyInstance(Locale.CHINA).format(m);
    }
}
