package com.dortabex.cashier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortabex.Stubs;
import com.dortabex.service.DBService;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.util.WxJsSDK;
import com.dortabex.wgj.R;
import com.dortabex.wgj.WebActivity;
import com.dortabex.wgj.model.Constants;
import com.dortabex.wgj.support.activitys.PrinterActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CashierActivityTest {
    Application app;
    DBService db;
    CashierActivity c;
    Intent req;

    @Before
    public void setUp() {
        // Must run before anything touches I, so that its host fields point at the StubServer.
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        // The quotes are part of the value because shop() pastes the coordinate straight into the
        // JSON text.
        shop("'31.2,121.4'");
        // Loads shop 1's data from the server. Waiting for commodities means every test starts
        // with a filled local table.
        new DBClient().getDB(app, d -> (db = d).syncData(1));
        Stubs.until(() -> db.rawQuery("select * from commodity where sid=1", null).getCount() > 0);
    }

    SharedPreferences.Editor prefs() {
        // The same preferences file that I.getShop reads.
        return app.getSharedPreferences("com.dortabex.wgj.shop", 0).edit();
    }

    void shop(String coordinate) {
        prefs().putString("shops", "[{sid:1,uid:3,role:2,shopname:'丽人美发沙龙',real_name:'李娜',printer:'P1',coordinate:" + coordinate + "}]").commit();
    }

    void open() {
        // Enters the cashier the way a page does, through the JavaScript bridge. The started
        // intent is then used to build CashierActivity here.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", "app://boss/index.html")).setup().get();
        ((WxJsSDK) shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("wxJsSDK")).startBill();
        Intent bill = shadowOf(web).getNextStartedActivity();
        // Cleared so later checks for a started activity don't pick up anything started while the
        // web page opened.
        shadowOf(web).clearNextStartedActivities();
        c = Robolectric.buildActivity(CashierActivity.class, bill).setup().get();
    }

    <T extends Activity> T sub(Class<T> k) {
        // Pops the pending startActivityForResult, checks its target screen and keeps its intent
        // in req for back().
        assertEquals(k.getName(), (req = shadowOf(c).getNextStartedActivityForResult().intent).getComponent().getClassName());
        shadowOf(c).clearNextStartedActivities();
        // The sub-screen is built from the exact intent the cashier sent, so it gets the same
        // extras.
        return Robolectric.buildActivity(k, req).setup().get();
    }

    void back(Activity s) {
        // Hands the sub-screen's result to the cashier just as onActivityResult would.
        shadowOf(c).receiveResult(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    CashierCommodityActivity picker(String sellType) {
        // Sell-type buttons are found by their visible label.
        v(sellType).performClick();
        return sub(CashierCommodityActivity.class);
    }

    void member(String phone) {
        c.clickSearchMember(null);
        c.searchView.setQuery(phone, false);
        // Search rows read "<name> - <phone>", so a row can be picked by its phone text.
        pick(c.searchList.getListView(), phone);
        // Choosing a member starts a server request; this waits until the loading view hides.
        Stubs.until(() -> c.loading.getVisibility() == View.GONE);
    }

    View v(String text) {
        ArrayList<View> l = new ArrayList<>();
        c.getWindow().getDecorView().findViewsWithText(l, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first view holding the text is used, so the label should be unique on screen.
        return l.get(0);
    }

    void keys(String typed) {
        // Each character maps to the key id cashier_btn_<char>, with '.' mapped to
        // cashier_btn_dot. For example, "1.2" presses 1, dot, 2.
        for (char k : typed.toCharArray()) c.findViewById(c.getResources().getIdentifier("cashier_btn_" + (k == '.' ? "dot" : k), "id", c.getPackageName())).performClick();
    }

    static void idle() {
        // Runs queued main-thread work, including anything posted up to 100 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View row(ListView l, String text) {
        // Idles first so the list has laid out its rows.
        idle();
        ArrayList<View> found = new ArrayList<>();
        l.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        while (v.getParent() != l) v = (View) v.getParent();
        return v;
    }

    static void pick(ListView l, String text) {
        View r = row(l, text);
        // indexOfChild counts only rows on screen, so the first visible position is added to get
        // the adapter position.
        l.performItemClick(r, l.indexOfChild(r) + l.getFirstVisiblePosition(), 0);
        idle();
    }

    static void tick(View row) {
        row.findViewById(R.id.cashier_commodity_item_checkBox).performClick();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String msg() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void fill(String... texts) {
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        // Fields are the form's children, in order. A null leaves that field as it is.
        for (int i = 0; i < texts.length; i++) if (texts[i] != null) ((EditText) form.getChildAt(i)).setText(texts[i]);
        press(BUTTON_POSITIVE);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test // 1. opening: bill from the cached shop; storage warning; a shop without coordinate is prompted
    public void opening() {
        open();
        assertSame(Constants.getInstance().bill, c.bill);
        assertEquals("1 丽人美发沙龙 P1 3 李娜", c.bill.shop.sid + " " + c.bill.shop.shopname + " " + c.bill.shop.printer + " " + c.bill.creator.uid + " " + c.bill.creator.real_name);
        assertNull(dialog());
        // While a MemberStorage entry exists, opening the cashier shows the recharge prompt.
        prefs().putString("MemberStorage", "{level:2}").commit();
        open();
        assertEquals("会员空间不足，请先充值", msg());
        press(BUTTON_POSITIVE);
        assertEquals("wgj://Boss/VIP", shadowOf(c).getNextStartedActivity().getStringExtra("url"));
        // Either button of the prompt closes the cashier.
        assertTrue(c.isFinishing());
        open();
        press(BUTTON_NEGATIVE);
        assertTrue(c.isFinishing());
        prefs().remove("MemberStorage").commit();
        // A null coordinate makes the cashier ask for the shop's details.
        shop("null");
        open();
        assertEquals("为了给您带来更好的体验.花一分钟完善所在门店的简单信息.", msg());
        prefs().putString("shops", "[{sid:1,uid:1,role:1,shopname:'丽人美发沙龙',real_name:'王丽'}]").commit();
        open();
        assertEquals("丽人美发沙龙", c.bill.creator.real_name); // a boss bills under the shop's name
    }

    @Test // 2. members by phone prefix (at most 6); the chosen one's name, and money cards among the pay types
    public void memberSearch() {
        // Adds one more member with the same prefix, so a list of exactly 6 shows the cap is what
        // limits it.
        db.getWritableDatabase().execSQL("insert into users values (99, 1, 3, '多余', '13800000009')");
        open();
        v("查找会员").performClick();
        c.searchView.setQuery("1380000000", false);
        assertEquals(6, c.searchList.getListView().getAdapter().getCount());
        c.searchView.setQuery("13800000001", false);
        pick(c.searchList.getListView(), "陈静 - 13800000001");
        Stubs.until(() -> c.loading.getVisibility() == View.GONE);
        assertEquals("陈静", text(c.member_name));
        assertEquals(11, c.bill.member.uid);
        c.payTypeBtn.performClick();
        // Item 4 comes right after the four base pay types. It is the member's money card with its
        // balance.
        assertTrue(dialog().getListView().getAdapter().getItem(4).toString().matches("金卡/\\D*520.00"));
        shadowOf(dialog()).clickOnItem(4);
        assertTrue(c.bill.payType.mpid == 1 && text(c.payTypeBtn).startsWith("金卡/"));
    }

    @Test // 3. amount keys: digits and one dot, two decimals, length capped, del, long press clears
    public void amountKeys() {
        open();
        // The second dot is ignored and the third decimal dropped, so "1.2.34" gives 1.23.
        keys("1.2.34");
        assertEquals("1.23", text(c.price));
        assertEquals("1.23", c.bill.pay_fees.toString());
        c.findViewById(R.id.cashier_btn_del).performClick();
        assertEquals("1.2", text(c.price));
        c.findViewById(R.id.cashier_btn_del).performLongClick();
        assertEquals("0.00", text(c.price));
        // The length cap stops input at seven characters: "12345.67" becomes 12345.6.
        keys("12345.67");
        assertEquals("12345.6", text(c.price));
    }

    @Test // 4. 项目 picker: filtered list, nothing checked, edited price → bucket and total; a new commodity via Api/Commodity
    public void commodityPicker() {
        open();
        CashierCommodityActivity p = picker("项目");
        row(p.listView, "洗剪吹");
        // The filter text narrows the list down to a single row.
        p.input.setText("烫");
        assertEquals(1, p.listView.getAdapter().getCount());
        p.findViewById(R.id.cashier_commodity_add_fab).performClick();
        assertEquals("请至少选择一项", getTextOfLatestToast());
        View r = row(p.listView, "烫发");
        tick(r);
        EditText price = r.findViewById(R.id.cashier_commodity_item_price);
        // A lone dot must not be taken as a price.
        price.setText("."); // no price yet
        price.setText("300");
        p.input.setText(""); // the tick outlives the filter, and shows
        assertTrue(((CheckBox) row(p.listView, "烫发").findViewById(R.id.cashier_commodity_item_checkBox)).isChecked());
        p.findViewById(R.id.cashier_commodity_add_fab).performClick();
        back(p);
        assertEquals("烫发", c.bill.items.get(0).commodity);
        assertTrue(text(c.cashier_price).endsWith("300.00"));
        CashierCommodityActivity q = picker("产品");
        row(q.listView, "护发精油");
        q.findViewById(R.id.cashier_commodity_fab).performClick();
        fill("发膜八号", null, "66");
        Stubs.until(() -> q.loading.getVisibility() == View.GONE);
        row(q.listView, "发膜八号");
        // The new product is also stored locally with sell_type_id 2, which is the index of 产品 in
        // SellType.
        assertEquals(1, db.rawQuery("select * from commodity where sid=1 and sell_type_id=2 and commodity='发膜八号' and unit_price='66'", null).getCount());
        q.findViewById(R.id.cashier_commodity_fab).performClick();
        // A lone dot as the price still lets the commodity be added.
        fill("发膜九号", null, "."); // no price yet
        Stubs.until(() -> q.loading.getVisibility() == View.GONE);
        row(q.listView, "发膜九号");
        q.findViewById(R.id.bar_page_back).performClick();
        assertTrue(q.isFinishing());
        // A new picker lists it too, so it was stored and not only shown.
        row(picker("产品").listView, "发膜九号");
    }

    @Test // 4. 购买/开卡/赠劵 need a member; 购买's count is editable; 赠劵 lists the shop's vouchers from the server
    public void memberSellTypes() {
        open();
        // Each member-only sell type shows the same refusal while no member is chosen. 赠劵 has no
        // sub-menu to pick from.
        for (String[] s : new String[][]{{"赠劵", ""}, {"次卡", "购买"}, {"会员卡", "开卡"}}) {
            v(s[0]).performClick();
            if (!s[1].isEmpty()) pick((s[0].equals("次卡") ? c.numberCard : c.membershipCard).getListView(), s[1]);
            assertTrue(dialog().isShowing());
            assertEquals("此项业务只允许会员购买，点右上角查找或添加会员！", msg());
            dialog().dismiss();
        }
        // None of those refusals opened a picker.
        assertNull(shadowOf(c).getNextStartedActivity());
        member("13800000001");
        v("次卡").performClick();
        pick(c.numberCard.getListView(), "购买");
        CashierCommodityActivity p = sub(CashierCommodityActivity.class);
        View r = row(p.listView, "头皮护理10次卡");
        ((EditText) r.findViewById(R.id.cashier_commodity_item_frequency)).setText("12");
        tick(r);
        p.findViewById(R.id.cashier_commodity_add_fab).performClick();
        back(p);
        assertEquals(12, c.bill.items.get(0).frequency);
        assertTrue(text(row(c.cashier_bucket_list, "头皮护理").findViewById(R.id.cashier_bucket_list_price)).endsWith("980.00/12"));
        CashierCommodityActivity q = picker("赠劵");
        Stubs.until(() -> q.loading.getVisibility() == View.GONE);
        row(q.listView, "50元代金劵");
        row(q.listView, "20元代金劵");
    }

    @Test // 5. 充值 on the member's money card; 使用 of a number card, whose + stops at its count
    public void rechargeAndUse() {
        open();
        member("13800000001");
        v("会员卡").performClick();
        pick(c.membershipCard.getListView(), "充值");
        CashierRechargeActivity r = sub(CashierRechargeActivity.class);
        View card = row(r.listView, "金卡 余额");
        // Only the member's money card is listed.
        assertEquals(1, r.listView.getAdapter().getCount());
        EditText amount = card.findViewById(R.id.cashier_commodity_item_price);
        tick(card);
        assertEquals("填写充值金额先！", getTextOfLatestToast());
        // Empty, zero and lone-dot amounts are all refused, each with its own toast.
        amount.setText("0");
        tick(card);
        assertEquals("填写合理充值金额先！", getTextOfLatestToast());
        amount.setText(".");
        tick(card);
        assertEquals("填写充值金额先！", getTextOfLatestToast());
        amount.setText("100");
        tick(card);
        back(r);
        assertEquals("金卡 充值", c.bill.items.get(0).commodity);
        assertTrue(text(c.cashier_price).endsWith("100.00"));
        v("次卡").performClick();
        pick(c.numberCard.getListView(), "使用");
        CashierNCActivity n = sub(CashierNCActivity.class);
        tick(row(n.listView, "头皮护理10次卡 剩余：6 次"));
        back(n);
        View use = row(c.cashier_bucket_list, "头皮护理10次卡");
        // Eight presses on a card with 6 uses left stop the amount at 6 and add no second row.
        for (int i = 0; i < 8; i++) use.findViewById(R.id.cashier_bucket_list_add).performClick();
        assertEquals(1, c.bill.items.size());
        assertEquals(6, c.bill.items.get(0).amount);
    }

    @Test // 6. bucket + / − / remove recompute the total; real pay capped; card over balance; zero amount asks
    public void bucketAndPay() {
        open();
        member("13800000002");
        CashierCommodityActivity p = picker("项目");
        tick(row(p.listView, "洗剪吹"));
        tick(row(p.listView, "烫发"));
        p.findViewById(R.id.cashier_commodity_add_fab).performClick();
        back(p);
        // 洗剪吹 is 38 and 烫发 is 288, so the total is 38 + 288 = 326. One more 洗剪吹 gives 364, and
        // clearing it leaves 288.
        assertTrue(text(c.cashier_price).endsWith("326.00"));
        row(c.cashier_bucket_list, "洗剪吹").findViewById(R.id.cashier_bucket_list_add).performClick();
        assertTrue(text(c.cashier_price).endsWith("364.00"));
        row(c.cashier_bucket_list, "洗剪吹").findViewById(R.id.cashier_bucket_list_remove).performClick();
        assertTrue(text(c.cashier_price).endsWith("326.00"));
        row(c.cashier_bucket_list, "洗剪吹").findViewById(R.id.cashier_bucket_list_clear).performClick();
        assertTrue(text(c.cashier_price).endsWith("288.00"));
        // Typing 300 when 288 is due is capped back to 288, with a toast.
        keys("300");
        assertTrue(text(c.price).matches("288\\.00"));
        assertEquals("实收不能超过应收！", getTextOfLatestToast());
        c.payTypeBtn.performClick();
        // The member's card can't cover 288, so OK is refused and the cashier stays open.
        shadowOf(dialog()).clickOnItem(4);
        v("确定").performClick();
        assertEquals("会员卡余额不足！", getTextOfLatestToast());
        assertFalse(c.isFinishing());
        row(c.cashier_bucket_list, "烫发").findViewById(R.id.cashier_bucket_list_clear).performClick();
        assertTrue(text(c.cashier_price).matches("\\D*0.00"));
        // With a zero total, OK asks for confirmation. Even the negative button goes on to the
        // employee screen.
        v("确定").performClick();
        assertEquals("确定本单不收钱么？", msg());
        press(BUTTON_NEGATIVE);
        assertEquals(CashierEmployeeActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // 7. coupon QR → Api/Verification → the server's text; only a voucher joins the savers
    public void couponScan() {
        open();
        // The same voucher code is scanned twice; the second scan is reported as already used.
        for (String[] k : new String[][]{{"DJ10000001", "核销成功：代金劵 50元代金劵"}, {"YH10000001", "核销成功：优惠劵 满100减20"}, {"DJ10000001", "已经核销过了"}}) {
            v("扫码核销").performClick();
            // The scanner's answer arrives in the "str" extra.
            shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("str", k[0]));
            Stubs.until(() -> c.loading.getVisibility() == View.GONE);
            assertEquals(k[1], getTextOfLatestToast());
        }
        // Only the voucher (DJ) joins the savers; the YH coupon does not.
        assertEquals(1, c.bill.savers.size());
        assertEquals("50元代金劵", c.bill.savers.get(0).saver);
    }

    @Test // 8. OK → shop employees; checked join the bill; failed post restores buttons; print opens the printer; 完成 returns
    public void employees() throws Exception {
        open();
        CashierCommodityActivity p = picker("项目");
        tick(row(p.listView, "洗剪吹"));
        p.findViewById(R.id.cashier_commodity_add_fab).performClick();
        back(p);
        keys("38");
        v("确定").performClick();
        Intent i = shadowOf(c).getNextStartedActivity();
        shadowOf(c).clearNextStartedActivities();
        CashierEmployeeActivity e = Robolectric.buildActivity(CashierEmployeeActivity.class, i).setup().get();
        Stubs.until(() -> e.listView.getAdapter() != null);
        row(e.listView, "王丽");
        row(e.listView, "张伟");
        pick(e.listView, "李娜");
        String host = I.API_HOST;
        // Points the post at a closed local port so it fails. The host is restored in finally so
        // later steps reach the StubServer again.
        I.API_HOST = "http://127.0.0.1:1/";
        try {
            e.btn_ok.performClick();
            // The print button hides while posting. After the failure, OK comes back.
            assertEquals(View.GONE, e.btn_print_ok.getVisibility());
            Stubs.until(() -> e.btn_ok.getVisibility() == View.VISIBLE);
        } finally {
            I.API_HOST = host;
        }
        assertEquals("网不好，记不了帐！", getTextOfLatestToast());
        assertEquals(View.VISIBLE, e.btn_print_ok.getVisibility());
        e.btn_print_ok.performClick();
        Stubs.until(() -> shadowOf(e).peekNextStartedActivityForResult() != null);
        Intent print = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(PrinterActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("李娜", e.bill.employees.get(0).real_name);
        JSONObject receipt = new JSONObject(print.getStringExtra("data"));
        assertEquals("P1", receipt.getString("printer"));
        // The bill number is a positive integer with no leading zero.
        assertTrue(receipt.getJSONArray("header").getString(0).matches("单号:[1-9]\\d*"));
        assertTrue(receipt.getJSONArray("body").getString(0).matches("洗剪吹 x1  38\\.00"));
        assertEquals("实收：38", receipt.getJSONArray("footer").getString(1));
        // A second employee screen from the same intent. With its items cleared the server
        // refuses, and the buttons come back.
        CashierEmployeeActivity g = Robolectric.buildActivity(CashierEmployeeActivity.class, i).setup().get();
        g.bill.items.clear(); // refused by the server: the buttons come back
        g.btn_print_ok.performClick();
        Stubs.until(() -> g.loading.getVisibility() == View.GONE);
        assertEquals("不能开空票据", getTextOfLatestToast());
        assertEquals(View.VISIBLE, g.btn_ok.getVisibility());
        // No employee is ticked here; OK still posts and finishes.
        CashierEmployeeActivity f = Robolectric.buildActivity(CashierEmployeeActivity.class, i).setup().get();
        Stubs.until(() -> f.listView.getAdapter() != null);
        f.btn_ok.performClick();
        Stubs.until(f::isFinishing);
    }

    @Test // 9. add customer: checked name and phone; Api/User makes the bill's member; a refusal offers a retry
    public void addCustomer() {
        open();
        c.findViewById(R.id.cashier_add_customer).performClick();
        // This number fails the phone check, so the form is rejected before any request.
        fill("王测", "25900000000");
        assertEquals("姓名手机号码内容不合格", msg());
        press(BUTTON_POSITIVE);
        // A random 159 number, 8 digits taken from nanoTime, so reruns against the same server
        // don't hit an existing member.
        String phone = String.format("159%08d", System.nanoTime() % 100000000);
        fill("王测", phone);
        Stubs.until(() -> c.bill.member.uid > 0);
        assertEquals("王测", text(c.member_name));
        assertEquals(phone, Constants.getInstance().bill.member.phone_number);
        c.findViewById(R.id.cashier_add_customer).performClick();
        // The same phone again is refused by the server; answering yes reopens the add form.
        fill("王测", phone);
        Stubs.until(() -> dialog().isShowing());
        assertEquals("该手机号已是本店会员\n是否重新添加？", msg());
        press(BUTTON_POSITIVE);
        assertEquals("添加会员", shadowOf(dialog()).getTitle().toString());
    }
}
