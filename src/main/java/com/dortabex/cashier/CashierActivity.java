/*
 * Runs the cashier screen: it builds one Bill for the current shop, lets the operator find a
 * member by phone-number prefix in the local users table, fills the bucket with items returned by
 * child screens, picks a payment method, takes the amount from a numeric pad, and hands the bill
 * as JSON to CashierEmployeeActivity. The Bill is also stored in the Constants singleton, so other
 * code holding that instance sees the same object. payTypeList, memberPockets and bill.items are
 * the shared state that each flow rebuilds. A member's cards arrive from an HTTP call after the
 * member is picked, and child-screen results come back through onActivityResult, keyed by request
 * code.
 */
package com.dortabex.cashier;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortabex.scanqr.CaptureActivity;
import com.dortabex.service.DBService;
import com.dortabex.util.API;
import com.dortabex.util.D;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.wgj.R;
import com.dortabex.wgj.cashier.listener.CashierListener;
import com.dortabex.wgj.model.Bill;
import com.dortabex.wgj.model.Constants;
import com.dortabex.wgj.WebActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashierActivity extends Activity {
    /**
     * The single bill for this screen. initBaseData creates it and also stores it in Constants,
     * and every click handler mutates it in place.
     */
    public Bill bill;
    public BucketListViewAdapter bucketListViewAdapter;
    public ListView cashier_bucket_list;
    protected TextView price, cashier_price;
    protected ProgressBar loading;
    public SearchView searchView;
    /**
     * Three popups: member search results anchored under the search view, and the membership-card
     * and count-card menus, which are re-anchored to the tapped button each time they open.
     */
    protected ListPopupWindow searchList, membershipCard, numberCard;
    protected TextView member_name;
    protected Button payTypeBtn;
    /**
     * Display strings for the search popup, built in the same order as the rows of the user
     * cursor, so a popup position equals a cursor position.
     */
    protected List<String> userList = new ArrayList<>();
    /**
     * Choices offered in the payment dialog. It always starts with the base pay types, and
     * stored-value member cards (sell_type_id 3) may be appended after them.
     */
    protected List<Bill.MemberPocket> payTypeList = new ArrayList<>();
    /**
     * All cards the selected member owns, as fetched by ajaxGetUserMoneyCard. It is filtered by
     * sell_type_id when opening the recharge or count-card screens.
     */
    protected List<Bill.MemberPocket> memberPockets = new ArrayList<>();
    public List<Bill.BillMember> members = new ArrayList<>();
    public String[] purchaseLabels = {"购买", "使用"}, cardLabels = {"开卡", "充值"};
    public CashierPanel cashierPanel = new CashierPanel();

    protected DBService db;
    private DBClient dbClient;
    /**
     * Cursor from the latest phone search. It stays open after the popup is shown because
     * searchListListener reads the clicked row from it, and it is closed when replaced or in
     * onDestroy.
     */
    private Cursor user;

    private String TAG = "CashierActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call below, and checkUsedLimit runs
        // first so its blocking dialogs appear over the freshly set layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier);
        checkUsedLimit();
        searchView = (SearchView) findViewById(R.id.searchView);
        searchList = new ListPopupWindow(this);
        membershipCard = new ListPopupWindow(this);
        numberCard = new ListPopupWindow(this);
        price = (TextView) findViewById(R.id.cashier_realPay);
        cashier_price = (TextView) findViewById(R.id.cashier_price);
        // A long press on delete clears the whole amount, while a normal tap removes one character
        // through clickBtnDel.
        findViewById(R.id.cashier_btn_del).setOnLongClickListener(longClickDel);


        cashier_bucket_list = (ListView) findViewById(R.id.cashier_bucket_list);
        member_name = (TextView) findViewById(R.id.cashier_text_user_name);
        loading = (ProgressBar) findViewById(R.id.cashier_loading_user_money_card);
        payTypeBtn = (Button) findViewById(R.id.cashier_pay_type);
        // Must come after payTypeBtn is found, because initBasePayType writes the button's label.
        // It must also come before setPageMemberName, which reads the bill created here.
        initBaseData();

        setPageMemberName(bill.member);
        bucketListViewAdapter = new BucketListViewAdapter(this);
        cashier_bucket_list.setAdapter(bucketListViewAdapter);
        List<String> memberMenu = new ArrayList<>();
        memberMenu.add("开卡");
        memberMenu.add("充值");
        // Both menus use the same row layout. membershipListener and numberCardListener compare
        // the tapped row's text against these exact strings, so the labels and the listener checks
        // must stay identical.
        membershipCard.setAdapter(new ArrayAdapter<>(this, R.layout.list_sell_type_popup, memberMenu));
        membershipCard.setOnItemClickListener(membershipListener);

        List<String> numberCardMenu = new ArrayList<>();
        numberCardMenu.add("购买");
        numberCardMenu.add("使用");
        numberCard.setAdapter(new ArrayAdapter<>(this, R.layout.list_sell_type_popup, numberCardMenu));
        numberCard.setOnItemClickListener(numberCardListener);

        searchList.setOnItemClickListener(searchListListener);

        // Anchoring the result popup to the search view places the matching members directly under
        // the typed phone number.
        searchList.setAnchorView(searchView);
        initSearchView();
        CashierListener listener = new CashierListener(this);
        listener.bindClickEvent(listener, new int[]{R.id.cashier_add_customer});
        // The digit and dot buttons are bound as one group named "input" on CashierListener, and
        // the add-customer button is bound on its own.
        listener.bindClickEventGroup(listener, new int[]{R.id.cashier_btn_0, R.id.cashier_btn_1, R.id.cashier_btn_2, R.id.cashier_btn_3, R.id.cashier_btn_4,
                R.id.cashier_btn_5, R.id.cashier_btn_6, R.id.cashier_btn_7, R.id.cashier_btn_8, R.id.cashier_btn_9, R.id.cashier_btn_dot}, "input");
    }

    /**
     * Reads the shop's member storage level and the current shop. Level 2 shows a non-cancellable
     * dialog that either opens the upgrade page in WebActivity or backs out. A shop with no
     * coordinate gets a second dialog that either opens shop setup or finishes. Both dialogs can
     * appear together.
     */
    private void checkUsedLimit() {
        SharedPreferences shopPreference = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE);
        // "{}" as the default makes Gson return an object with default fields when nothing has
        // been stored yet, so the level check below has something to read.
        D.MemberStorage shopMemberStorage = new Gson().fromJson(shopPreference.getString("MemberStorage", "{}"), D.MemberStorage.class);
        if (shopMemberStorage.level == 2) {
            new AlertDialog.Builder(this).setTitle("警告").setMessage("会员空间不足，请先充值").setPositiveButton("好的", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("url", "wgj://Boss/VIP");
                    startActivity(intent);
                    finish();
                }
            }).setNegativeButton("再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onBackPressed();
                }
            }).setCancelable(false).create().show();
        }
        D.shop shop = I.getShop(this);
        if (shop.coordinate == null) {
            new AlertDialog.Builder(this).setMessage("为了给您带来更好的体验.花一分钟完善所在门店的简单信息.").setTitle("温馨提示").setCancelable(false).setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).setPositiveButton("好的！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                    intent.putExtra("url", "wgj://Boss/InitShop");
                    startActivity(intent);
                    finish();
                }
            }).show();
        }
    }

    private void initBaseData() {
        // Assigns the new bill both to this activity and to the Constants singleton so other
        // screens work on the same instance.
        bill = Constants.getInstance().bill = new Bill();
        dbClient = new DBClient();
        // The DB service arrives through a callback, so db stays null until the handler runs; the
        // phone search relies on it having been set.
        dbClient.getDB(this, new DBClient.DBhandler() {
            @Override
            public void getDB(DBService dbService) {
                db = dbService;
            }
        });
        initBasePayType();
        //get current shop
        SharedPreferences shopPreference = getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE);
        // "current" indexes into the stored "shops" JSON array. For example, current = 1 reads the
        // second shop, and an index outside the array throws JSONException, which is caught below.
        int current = shopPreference.getInt("current", 0);
        try {
            JSONArray shops = new JSONArray(getSharedPreferences("com.dortabex.wgj.shop", MODE_PRIVATE).getString("shops", "[]"));
            JSONObject shop = shops.getJSONObject(current);
            bill.shop.sid = shop.optInt("sid", 0);
            bill.shop.shopname = shop.optString("shopname", "");
            bill.shop.printer = shop.optString("printer", "");
            bill.creator.uid = shop.getInt("uid");
            // For role 1 the creator is shown by the shop name, and for any other role (defaulting
            // to 2) by the stored real_name.
            bill.creator.real_name = shop.optInt("role", 2) == 1 ? bill.shop.shopname : shop.optString("real_name", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the payment choices from the base types alone, with mpid and sell_type_id 0 so they
     * show no balance and skip the balance check. It then selects the first entry, which assumes
     * the base list is non-empty.
     */
    private void initBasePayType() {
        payTypeBtn.setText("支付方式：现金");
        payTypeList.clear();
        for (int i = 0; i < I.BasePayType.length; i++) {
            Bill.MemberPocket memberPocket = new Bill.MemberPocket();
            memberPocket.card_name = I.BasePayType[i];
            memberPocket.mpid = 0;
            memberPocket.sell_type_id = 0;
            payTypeList.add(memberPocket);
        }
        // Cash, the first base type, becomes the default payment for every rebuild, matching the
        // button text set above.
        bill.payType = payTypeList.get(0);
    }

    private void initSearchView() {

        searchView.setQueryHint("输入会员手机号码");
        searchView.setInputType(InputType.TYPE_CLASS_PHONE);
        searchView.setOnQueryTextListener(queryTextListener);

        // The search view's inner text field is looked up by its framework id name, so its size
        // and colors can be changed to suit the dark header.
        AutoCompleteTextView search_text = (AutoCompleteTextView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        search_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        search_text.setTextColor(Color.WHITE);
        search_text.setHintTextColor(Color.LTGRAY);
        changeIcon("search_button", R.drawable.ic_search_24dp);
        changeIcon("search_close_btn", R.drawable.ic_close_24dp);
        changeIcon("search_mag_icon", R.drawable.ic_search_24dp);
    }

    private void changeIcon(String iconName, Integer icon) {
        // Resolves a framework view id such as "android:id/search_button" by name at runtime and
        // swaps in the app's own drawable.
        int searchIconId = getResources().getIdentifier("android:id/" + iconName, null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        searchIcon.setImageResource(icon);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the last search cursor before releasing the DB client that produced it.
        if (user != null) user.close();
        dbClient.closeDB(this);
    }


    protected SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {

            // Clearing the query hides the search view again and brings back the right-hand box
            // that clickSearchMember had hidden.
            if (s.equals("")) {
                searchList.dismiss();
                searchView.setVisibility(View.GONE);
                findViewById(R.id.cashier_right_box).setVisibility(View.VISIBLE);
            } else {
                userList.clear();
                // The shop id is inlined because it is an int, and the typed text is bound as a
                // parameter. The query finds members (role 3) of the current shop whose phone
                // starts with the input, capped at 6 rows; for example "138" becomes the pattern
                // "138%".
                String sql = "select * from users where sid=" + bill.shop.sid + " and role=3 and phone_number like ? limit 6";
                Log.i(TAG, "query sql:" + sql);
                // Closing the previous cursor before replacing it keeps only one search cursor
                // open.
                if (user != null) user.close();
                user = db.rawQuery(sql, new String[]{s + "%"});
                Log.i(TAG, "get users num:" + user.getCount());
                if (user.moveToFirst()) {
                    do {
                        userList.add(user.getString(user.getColumnIndex("real_name")) + " - " + user.getString(user.getColumnIndex("phone_number")));
                    } while (user.moveToNext());
                    searchList.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.list_search_popup, userList));
                    searchList.show();
                } else {
                    searchList.dismiss();
                }
                // Returning true marks a non-empty query as handled; the empty case falls through
                // to false.
                return true;
            }
            return false;
        }
    };

    protected AdapterView.OnItemClickListener searchListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Log.i(TAG, "clicked ID:" + i);
            // Works because userList was filled row by row from this cursor, so popup position i
            // is cursor row i.
            user.moveToPosition(i);
            Log.i(TAG, "uid:" + user.getInt(user.getColumnIndex("uid")));
            bill.member.uid = user.getInt(user.getColumnIndex("uid"));
            bill.member.real_name = user.getString(user.getColumnIndex("real_name"));
            bill.member.phone_number = user.getString(user.getColumnIndex("phone_number"));
            setPageMemberName(bill.member);
            searchView.setQuery("", false);
            searchView.setIconified(true);
            userList.clear();
            searchList.dismiss();
            // Fetches the member's cards right after selection, which replaces the pay-type list
            // with base types plus any stored-value cards.
            ajaxGetUserMoneyCard(bill.member.uid);
        }
    };

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickSellType(View view) {
        Button btn = (Button) view;
        // The button's visible text becomes the sell type passed on to CashierCommodityActivity,
        // so the layout labels decide which commodities are offered.
        chooseCommodity(btn.getText().toString());
        Log.i(TAG, "sell type, id:" + view.getId() + "; tag:" + view.getTag() + "; text:" + btn.getText());
    }

    protected AdapterView.OnItemClickListener membershipListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            membershipCard.dismiss();
            TextView tv = (TextView) view;
            // Recharging needs a member; it opens CashierRechargeActivity with only this member's
            // stored-value cards (sell_type_id 3) and request code 1004. "开卡" goes to normal
            // commodity selection.
            if (tv.getText().toString().equals("充值")) {
                if (bill.member.uid == 0) {
                    blockAlert();
                    return;
                }
                List<Bill.MemberPocket> cards = new ArrayList<>();
                for (int j = 0; j < memberPockets.size(); j++) {
                    if (memberPockets.get(j).sell_type_id == 3) {
                        cards.add(memberPockets.get(j));
                    }
                }
                Intent intent = new Intent(getApplicationContext(), CashierRechargeActivity.class);
                intent.putExtra("cards", new Gson().toJson(cards));
                intent.putExtra("user", new Gson().toJson(bill.member));
                startActivityForResult(intent, 1004);
            } else {
                chooseCommodity(tv.getText().toString());
            }
            Log.i(TAG, "sell type, id:" + view.getId() + "; tag:" + view.getTag() + "; text:" + tv.getText());
        }
    };
    protected AdapterView.OnItemClickListener numberCardListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            numberCard.dismiss();
            TextView tv = (TextView) view;
            // Using a count card needs a member; it passes only the member's sell_type_id 1 cards
            // to CashierNCActivity with request code 1005. "购买" goes to normal commodity
            // selection.
            if (tv.getText().toString().equals("使用")) {
                if (bill.member.uid == 0) {
                    blockAlert();
                    return;
                }
                List<Bill.MemberPocket> cards = new ArrayList<>();
                for (int j = 0; j < memberPockets.size(); j++) {
                    if (memberPockets.get(j).sell_type_id == 1) {
                        cards.add(memberPockets.get(j));
                    }
                }
                Intent intent = new Intent(getApplicationContext(), CashierNCActivity.class);
                intent.putExtra("cards", new Gson().toJson(cards));
                intent.putExtra("user", new Gson().toJson(bill.member));
                startActivityForResult(intent, 1005);
            } else {
                chooseCommodity(tv.getText().toString());
            }
        }
    };

    public void clickMembershipCard(View view) {
        // The popup is 50 px wider than the tapped button, so longer menu text fits, and it is
        // re-anchored on each open.
        membershipCard.setWidth(view.getWidth() + 50);
        membershipCard.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        membershipCard.setAnchorView(view);
        membershipCard.show();
    }

    public void clickNumberCard(View view) {
        numberCard.setWidth(view.getWidth() + 50);
        numberCard.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        numberCard.setAnchorView(view);
        numberCard.show();
    }

    public void clickChoosePayType(final View view) {
        List<String> ptlist = new ArrayList<String>();
        for (int i = 0; i < payTypeList.size(); i++) {
            String title = payTypeList.get(i).card_name;
            // Member cards (sell_type_id above 0) show their balance in the default locale's
            // currency format; base types show only their name.
            if (payTypeList.get(i).sell_type_id > 0) {
                title += "/" + DecimalFormat.getCurrencyInstance().format(payTypeList.get(i).money_balance);
            }
            ptlist.add(title);
        }
        new AlertDialog.Builder(this).setTitle("选择支付方式").setAdapter(new ArrayAdapter<String>(this, R.layout.list_search_popup, ptlist), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Bill.MemberPocket mp = payTypeList.get(i);
                bill.payType = mp;
                String shortName = mp.card_name;
                // The button shows at most the first five characters of the card name plus the
                // balance. For example "Gold Member Card" with balance 50 becomes "Gold " followed
                // by "/" and the formatted 50.
                if (mp.card_name.length() > 5) {
                    shortName = mp.card_name.substring(0, 5);
                }
                shortName = shortName + (mp.sell_type_id > 0 ? "/" + DecimalFormat.getCurrencyInstance().format(mp.money_balance) : "");
                ((Button) view).setText(shortName);
            }
        }).create().show();
    }

    /**
     * Opens the QR scanner. Its result comes back under the scan request code and is sent for
     * verification in onActivityResult.
     */
    public void clickQrScan(View view) {
        Intent capture = new Intent(this, CaptureActivity.class);
        capture.putExtra("desc", "扫一扫\n核销代金劵、限时优惠劵");
        startActivityForResult(capture, I.SCAN_QR_OK);
    }

    public void clickBtn(View view) {
        String oldPrice = price.getText().toString();
        // Caps the display at 7 characters: "1234.5" (6) still takes a digit, but "1234.56" (7)
        // ignores further presses.
        if (oldPrice.length() > 6) {
            return;
        }
        if (oldPrice.contains(".") && ((Button) view).getText().toString().equals(".")) {
            return;
        }
        // The "0.00" placeholder is replaced rather than appended to, so pressing 7 shows "7", not
        // "0.007".
        if (oldPrice.equals("0.00")) {
            String sprice = ((Button) view).getText().toString();
            bill.pay_fees = new BigDecimal(sprice);
            price.setText(sprice);
        } else {
            // Appends the key, then trims to two decimals: "12.3" + "4" gives "12.34", and "12.34"
            // + "5" becomes "12.345", which is cut back to "12.34".
            String sprice = formatPrice(oldPrice + ((Button) view).getText().toString());
            bill.pay_fees = new BigDecimal(sprice);
            price.setText(sprice);
        }
    }

    private String formatPrice(String s) {
        // Splits on a literal dot. Strings without one, or with at most two decimals, come back
        // unchanged.
        String[] a = s.split("\\.");
        if (a.length > 1 && a[1].length() < 3) {
            s = a[0] + "." + a[1];
        } else if (a.length > 1 && a[1].length() > 2) {
            s = a[0] + "." + a[1].substring(0, 2);
        }
        return s;
    }

    public void clickBtnDel(View view) {
        String oldPrice = price.getText().toString();
        if (oldPrice.equals("") || oldPrice.equals("0.00")) {
            price.setText("0.00");
            bill.pay_fees = new BigDecimal("0.00");
        } else {
            // Removes the last character: "12.3" becomes "12.", which BigDecimal reads as 12, and
            // a single digit such as "5" falls back to "0.00".
            String sprice = oldPrice.substring(0, oldPrice.length() - 1).equals("") ? "0.00" : oldPrice.substring(0, oldPrice.length() - 1);
            bill.pay_fees = new BigDecimal(sprice);
            price.setText(sprice);
        }
    }

    private View.OnLongClickListener longClickDel = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            bill.pay_fees = new BigDecimal("0.00");
            price.setText("0.00");
            return true;
        }
    };


    /**
     * Parses the displayed amount. Paying by member card (sell_type_id above 0) is refused when
     * the balance minus the amount is negative; for example a balance of 50 against 60 gives -10.
     * A zero amount asks for confirmation before the bill is handed on.
     */
    public void clickBtnOK(View view) {
        bill.pay_fees = new BigDecimal(price.getText().toString());
        if (bill.payType.sell_type_id > 0) {
            if (bill.payType.money_balance.subtract(bill.pay_fees).compareTo(BigDecimal.ZERO) < 0) {
                Toast.makeText(this, "会员卡余额不足！", Toast.LENGTH_LONG).show();
                return;
            }
        }
        bill.pay_fees = new BigDecimal(price.getText().toString());
        if (bill.pay_fees.compareTo(BigDecimal.ZERO) == 0) {
            // "收钱！" has no listener and only closes the dialog so the amount can be edited; "不收钱！"
            // sends the zero bill on.
            new AlertDialog.Builder(view.getContext()).setMessage("确定本单不收钱么？").setPositiveButton("收钱！", null).setNegativeButton("不收钱！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(CashierActivity.this, CashierEmployeeActivity.class);
                    intent.putExtra("bill", new Gson().toJson(bill));
                    startActivity(intent);
                    finish();
                }
            }).setCancelable(false).create().show();
        } else {
            // The bill travels to the next screen as Gson JSON, and this screen finishes so a
            // second checkout cannot start from the same bill.
            Intent intent = new Intent(this, CashierEmployeeActivity.class);
            intent.putExtra("bill", new Gson().toJson(bill));
            startActivity(intent);
            finish();
        }
    }

    public void clickSearchMember(View view) {
        searchView.setVisibility(View.VISIBLE);
        findViewById(R.id.cashier_right_box).setVisibility(View.GONE);
        // Turning off iconified mode expands the search field at once, ready for typing.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
    }

    public void clickAddMember(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", "wgj://Member/Create");
        startActivity(intent);
    }

    private void blockAlert() {
        new AlertDialog.Builder(this).setMessage("此项业务只允许会员购买，点右上角查找或添加会员！").setPositiveButton("知道啦！~", null).setCancelable(true).create().show();
    }


    private void ajaxGetUserMoneyCard(int uid) {
        loading.setVisibility(View.VISIBLE);
        // Clears the previous member's cards and pay types before the request, so a slow or failed
        // call leaves only the base types.
        memberPockets.clear();
        initBasePayType();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(I.API_HOST + "Api/getMoneyCard/" + uid, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                loading.setVisibility(View.GONE);
                Log.i(TAG, "get reponse:" + new String(bytes));
                D.AjaxResponse ar = new Gson().fromJson(new String(bytes), D.AjaxResponse.class);
                if (ar.status) {
                    // Rebuilds the base list again on success, then records every card in
                    // memberPockets and also offers stored-value cards (sell_type_id 3) as payment
                    // methods.
                    initBasePayType();
                    Bill.MemberPocket[] memberPockets1 = new Gson().fromJson(ar.data, Bill.MemberPocket[].class);
                    for (Bill.MemberPocket mpk : memberPockets1) {
                        memberPockets.add(mpk);
                        if (mpk.sell_type_id == 3) payTypeList.add(mpk);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), ar.info, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "网不好，获取不到会员可用的卡！", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Sums unit_price × amount over the bucket, for example 12.50 × 2 + 3.00 × 1 = 28.00. It shows
     * the total as China-locale currency, sets it as the panel's payment cap, and preloads it as
     * pay_fees. An empty bucket resets the display and removes the cap.
     */
    public void autoPlusMoney() {
        if (bill.items.size() == 0) {
            price.setText("0.00");
            cashier_price.setText(DecimalFormat.getCurrencyInstance(Locale.CHINA).format(0));
            cashierPanel.maxPayFees = cashierPanel.NO_LIMIT;
        } else {
            BigDecimal total = new BigDecimal("0");
            for (int i = 0; i < bill.items.size(); i++) {
                total = total.add(bill.items.get(i).unit_price.multiply(new BigDecimal(bill.items.get(i).amount)));
            }
            cashier_price.setText(DecimalFormat.getCurrencyInstance(Locale.CHINA).format(total));
            cashierPanel.maxPayFees = total;
            bill.pay_fees = total;
        }
    }

    private void CommonAddItem(Intent data) {
        // A bucket holding exactly one card item (sell type 3 or 4) is emptied before anything
        // else is added, so card sales stay alone in a bill.
        if (bill.items.size() == 1 && (bill.items.get(0).sell_type_id == 4 || bill.items.get(0).sell_type_id == 3)) {
            bill.items.clear();
        }
        Bundle extras = data.getExtras();
        Bill.Commodity[] commodities = new Gson().fromJson(extras.getString("commodity", "{}"), Bill.Commodity[].class);
        // A batch starting with a sell type 3 or 4 item replaces the bucket and allows only base
        // pay types. Otherwise the member's stored-value cards are offered again alongside the
        // base types.
        if (commodities[0].sell_type_id == 3 || commodities[0].sell_type_id == 4) {
            bill.items.clear();
            initBasePayType();
        } else {
            initBasePayType();
            for (Bill.MemberPocket mp : memberPockets) {
                if (mp.sell_type_id == 3) payTypeList.add(mp);
            }
        }
        for (Bill.Commodity commodity : commodities) {
            bill.items.add(commodity);
        }
        bucketListViewAdapter.notifyDataSetChanged();
        // Recomputes the total after the adapter refresh, so the list and the amount stay in step.
        autoPlusMoney();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "got data :" + data + " requestCode:" + requestCode + ";resultCode:" + resultCode);
        // Commodity choices (from the sell-type buttons and menus) and count-card use (1005) both
        // merge items through CommonAddItem; scans and recharges (1004) are handled separately
        // below. Results without data or RESULT_OK are ignored.
        if (requestCode == I.CHOOSE_COMMODITY && resultCode == RESULT_OK && data != null) {
            CommonAddItem(data);
        } else if (requestCode == 1005 && resultCode == RESULT_OK && data != null) {
            CommonAddItem(data);
        } else if (requestCode == I.SCAN_QR_OK && resultCode == RESULT_OK && data != null) {
            loading.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams();
            // Turns the scanner's escaped single quotes back into plain quotes before posting the
            // code for verification at this shop.
            params.put("code", data.getStringExtra("str").replace("\\'", "'"));
            API.POST("Api/Verification/" + bill.shop.sid, params, new API.APIResponse() {
                @Override
                public void onData(boolean success, D.AjaxResponse response) {
                    loading.setVisibility(View.GONE);
                    Log.i(TAG, "Api/Verification" + response);
                    if (!success) {
                        Toast.makeText(getApplicationContext(), "网不好，核销不了！", Toast.LENGTH_SHORT).show();
                    } else if (!response.status) {
                        Toast.makeText(getApplicationContext(), response.info, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), response.info, Toast.LENGTH_SHORT).show();
                        Bill.Saver saver = new Gson().fromJson(response.data, Bill.Saver.class);
                        // Every successful verification shows the server message, but only a saver
                        // whose type is "代金劵" is kept on the bill.
                        if (saver.saverType.equals("代金劵")) bill.savers.add(saver);
                    }
                }
            });
        } else if (requestCode == 1004 && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            Bill.Commodity[] commodities = new Gson().fromJson(extras.getString("commodity", "{}"), Bill.Commodity[].class);
            // A recharge result replaces the whole bucket and resets to base pay types, so
            // recharging is never mixed with other items.
            bill.items.clear();
            for (Bill.Commodity commodity : commodities) {
                bill.items.add(commodity);
            }
            bucketListViewAdapter.notifyDataSetChanged();
            initBasePayType();
            autoPlusMoney();
        }
    }

    private void chooseCommodity(String sellType) {
        // These three sell types need a selected member (uid not 0); other types go straight to
        // commodity selection for this shop.
        if (sellType.equals("购买") || sellType.equals("开卡") || sellType.equals("赠劵")) {
            if (bill.member.uid == 0) {
                blockAlert();
                return;
            }
        }
        Intent intent = new Intent(this, CashierCommodityActivity.class);
        intent.putExtra("sellType", sellType);
        intent.putExtra("sid", bill.shop.sid);
        startActivityForResult(intent, I.CHOOSE_COMMODITY);
    }


    public void setPageMemberName(Bill.BillMember billMember) {
        member_name.setText(billMember.real_name);
    }

    // 收银面板：实收上限为应收合计，没有商品时不限
    public class CashierPanel {
        /**
         * 999999.99 serves as the cap when the bucket is empty, so any amount the keypad allows
         * stays under it.
         */
        final BigDecimal NO_LIMIT = new BigDecimal("999999.99");
        public BigDecimal maxPayFees = NO_LIMIT;

        /**
         * Resets member-dependent state: drops the member's cards and rebuilds base pay types. It
         * empties the bucket only when asked to.
         */
        public void refresh(boolean clearItems) {
            if (clearItems) bill.items.clear();
            memberPockets.clear();
            initBasePayType();
        }

        /**
         * Redraws the member name, the bucket list and the totals from the current bill, so it
         * should follow any direct change to bill.
         */
        public void render() {
            setPageMemberName(bill.member);
            bucketListViewAdapter.notifyDataSetChanged();
            autoPlusMoney();
        }

        public void onExceedMaxPayFees() {
            Toast.makeText(CashierActivity.this, "实收不能超过应收！", Toast.LENGTH_SHORT).show();
        }
    }
}
