/*
 * Lets the cashier pick commodities of one sell type for one shop and returns the picks to the
 * caller as JSON. The sell type and shop come from the launching intent. Ordinary types are listed
 * from the local SQLite commodity table, while sell type 5 is fetched from the server, and typing
 * in the search box re-runs the same source with a name filter. Row editors write price and count
 * into shared Commodity objects, checkboxes collect those objects in checkeds, and clickAdd saves
 * the edits locally, serializes the checked items and finishes. New items are registered on the
 * server first, then cached locally and shown at the top of the list.
 */
package com.dortabex.cashier;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortabex.service.DBService;
import com.dortabex.util.D;
import com.dortabex.util.DBClient;
import com.dortabex.util.I;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;
import com.dortabex.wgj.cashier.listener.CommodityListener;
import com.dortabex.wgj.model.Bill;
import com.dortabex.wgj.WebActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CashierCommodityActivity extends WgjActivity {
    protected ListView listView;
    protected View loading;
    protected EditText input;
    /**
     * Shop id from the intent extras, 0 if absent; it scopes the local queries and the server
     * requests.
     */
    protected Integer sid;
    /**
     * Index into I.SellType and I.SellTypeName; 1 shows the count field, and 5 switches to server
     * queries and hides the price field.
     */
    protected Integer sell_type_id;
    /**
     * Rows shown by ControlAdapter; addProjectAsync replaces this list with a new one, so read it
     * through the field rather than keeping the old reference.
     */
    protected List<Bill.Commodity> commodities = new ArrayList<>();
    /**
     * Set asynchronously by the DBClient callback in onCreate, so it stays null until that
     * callback runs.
     */
    protected DBService db;
    protected ControlAdapter adapter;
    /**
     * Selected items, held as the same objects that appear in commodities, so edits made in the
     * rows reach the items that clickAdd returns.
     */
    protected List<Bill.Commodity> checkeds = new ArrayList<>();
    protected FloatingActionButton addFab;
    public Panel panel = new Panel();
    private String TAG = "CashierCommodityActivity";
    protected TextWatcher textChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke re-queries: type 5 goes to the server, other types go to the local
            // table, filtered by a LIKE %text% match when the box is not empty.
            if (sell_type_id == 5) {
                //代金劵查询方法
                SaverQuery(s.toString());
            } else {
                Cursor d;
                if (s.toString().equals("")) {
                    d = db.rawQuery("select * from commodity where sid=? and sell_type_id=?", new String[]{sid + "", sell_type_id + ""});
                } else {
                    d = db.rawQuery("select * from commodity where sid=? and sell_type_id=? and commodity like ?", new String[]{sid + "", sell_type_id + "", "%" + s + "%"});
                }
                Log.i(TAG, "get NUM:" + d.getCount());
                flushData(d);
                d.close();
            }
        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private DBClient dbClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier_commodity);
        listView = (ListView) findViewById(R.id.cashier_commodity_list);
        loading = findViewById(R.id.cashier_commodity_loading);
        input = (EditText) findViewById(R.id.cashier_commodity_text);
        addFab = (FloatingActionButton) findViewById(R.id.cashier_commodity_fab);
        input.addTextChangedListener(textChange);
        activityBackBtn();
        Bundle data = getIntent().getExtras();
        String sellTypeName = data.getString("sellType", "项目");

        sid = data.getInt("sid", 0);
        sell_type_id = 0;
        // Matches the name against I.SellType; the last match wins, and an unknown name leaves
        // sell_type_id at 0.
        for (int i = 0; i < I.SellType.length; i++) {
            if (I.SellType[i].equals(sellTypeName)) {
                sell_type_id = i;
            }
        }
        //数据库获取
        dbClient = new DBClient();
        // The first list load happens inside the callback because db is only available there; for
        // type 5 the cursor is opened and closed but nothing is listed from it.
        dbClient.getDB(this, new DBClient.DBhandler() {
            @Override
            public void getDB(DBService dbService) {
                db = dbService;
                Cursor d = db.rawQuery("select * from commodity where sid=? and sell_type_id=?", new String[]{sid + "", sell_type_id + ""});
                if (sell_type_id != 5)
                    flushData(d);
                d.close();
            }
        });
        // Type 5 requests with an empty keyword, giving the path Api/SaverQuery//<sid>.
        if (sell_type_id == 5) SaverQuery("");
        this.setTitle(I.SellTypeName[sell_type_id]);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddProject();
            }
        });
        CommodityListener listener = new CommodityListener(this);
        listener.bindClickEvent(listener, new int[]{R.id.bar_page_back});
        listener.bindClickEventGroup(listener, new int[]{R.id.cashier_commodity_fab}, "left_button");
        listener.bindClickEventGroup(listener, new int[]{R.id.cashier_commodity_add_fab}, "right_button");
    }

    // 底部两个按钮：左边添加新商品，右边把选中的加入账单
    public class Panel {
        public void onLeftButton() {
            AddProject();
        }

        public void onRightButton() {
            // clickAdd does not use its view argument, so null is passed.
            clickAdd(null);
        }
    }

    @Override
    protected void onDestroy() {
        dbClient.closeDB(this);
        super.onDestroy();
    }

    private void AddProject() {
        if (sell_type_id == 5) {
            // Type 5 items are created through the in-app web page rather than through this
            // dialog.
            Intent i = new Intent(this, WebActivity.class);
            i.putExtra("url", "wgj://Card/create");
            startActivity(i);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("添加" + I.SellTypeName[sell_type_id]);
            final  LinearLayout container=new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            final EditText et = new EditText(this);
            et.setHint("输入" + I.SellTypeName[sell_type_id] + " 名称");
            et.setSingleLine();
            final EditText et_price = new EditText(this);
            et_price.setHint("输入价格");
            et_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            final EditText et_num = new EditText(this);
            et_num.setHint("输入次数");
            et_num.setInputType(InputType.TYPE_CLASS_NUMBER);
            //如果是普通商品或服务直接给他为1.
            if (sell_type_id != 1) {
                et_num.setText("1");
                et_num.setVisibility(View.GONE);
            }
            container.addView(et);
            container.addView(et_num);
          container.addView(et_price);
            builder.setView(container).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The three fields are read only after the user confirms.
                    addProjectAsync(et, et_price, et_num);
                }
            }).setNegativeButton("算了", null);
            AlertDialog dialog = builder
                    .create();
            dialog.show();
        }
    }

    private void addProjectAsync(final EditText et, final EditText et_price, final EditText et_num) {
        // An empty name is ignored and nothing is sent.
        if (!et.getText().toString().equals("")) {
            // The loading view is shown and search input disabled until either callback restores
            // them.
            loading.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            // Only the shop, sell type and name are posted; price and count are kept locally once
            // the server assigns an id.
            RequestParams post = new RequestParams();
            post.add("sid", sid + "");
            post.add("sell_type_id", sell_type_id + "");
            final String text = et.getText().toString();
            post.add("commodity", text);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(I.API_HOST + "Api/Commodity", post, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    loading.setVisibility(View.GONE);
                    input.setEnabled(true);
                    Gson gson = new Gson();
                    D.AjaxResponse r = gson.fromJson(new String(responseBody), D.AjaxResponse.class);
                    if (r.status) {
                        // The server's data field is the new snid, possibly quoted, so "\"42\""
                        // becomes 42; a non-numeric value throws a NumberFormatException here.
                        Integer snid = new Integer(r.data.replaceAll("\"", ""));
                        ContentValues data = new ContentValues();
                        data.put("snid", snid);
                        data.put("sid", sid);
                        data.put("sell_type_id", sell_type_id);
                        data.put("commodity", text);
                        data.put("unit_price", et_price.getText().toString());
                        // The raw field text is stored, so an empty price is saved as empty text;
                        // flushData later reads an empty price as 0.00.
                        data.put("frequency", et_num.getText().toString());
                        db.insert("commodity", data);
                        Bill.Commodity c = new Bill.Commodity();
                        c.snid = snid;
                        c.sid = sid;
                        c.sell_type_id = sell_type_id;
                        c.commodity = text;
                        String fr = et_num.getText().toString();
                        // For the in-memory item a blank count defaults to 1, and a blank or
                        // lone-point price defaults to 0, so "." gives 0.
                        if (fr.equals("")) fr = "1";
                        c.frequency = new Integer( fr);
                        String eprice = et_price.getText().toString();
                        if (eprice.equals("") || eprice.equals(".")) eprice = "0";
                        c.unit_price = new BigDecimal(eprice);
                        // Builds a new list with the new item first and the old items after it,
                        // then swaps it into the field; the old items were already copied, so
                        // clearing the old list loses nothing.
                        List<Bill.Commodity> commoditys = new ArrayList<>();
                        commoditys.add(c);
                        for (Bill.Commodity com : commodities) {
                            commoditys.add(com);
                        }
                        commodities.clear();
                        commodities = commoditys;
                        // The adapter reads the commodities field on each call, so it sees the
                        // replacement list.
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), r.info, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    loading.setVisibility(View.GONE);
                    input.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "网不好，加不了！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void clickAdd(View view) {

        // Nothing is returned until at least one item is checked.
        if (checkeds.size() == 0) {
            Toast.makeText(this, "请至少选择一项", Toast.LENGTH_SHORT).show();
        } else {
            List<Bill.Commodity> checks = new ArrayList<>();
            for (Bill.Commodity c : checkeds) {
                checks.add(c);
                // Each returned item starts with an amount of 1 and carries this screen's sell
                // type.
                c.amount = 1;
                c.sell_type_id = sell_type_id;
                //保存数据库
                ContentValues save = new ContentValues();
                save.put("frequency", c.frequency);
                save.put("unit_price", c.unit_price.toString());
                // Price and count edits made in the rows are written to the local table by snid
                // before returning.
                db.update("commodity", save, "snid=" + c.snid, null);
            }
            // The caller receives the checked items as a JSON array in the commodity extra, with
            // RESULT_OK.
            String s = new Gson().toJson(checks);
            Log.i(TAG, "checked:" + s);
            Intent data = new Intent();
            data.putExtra("commodity", s);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void flushData(Cursor d) {
        // Rebuilds the list from the cursor; a null, empty or lone-point price becomes 0.00 so
        // BigDecimal parsing succeeds.
        commodities.clear();
        while (d.moveToNext()) {
            Bill.Commodity i = new Bill.Commodity();
            i.snid = d.getInt(d.getColumnIndex("snid"));
            i.commodity = d.getString(d.getColumnIndex("commodity"));
            String price = d.getString(d.getColumnIndex("unit_price"));
            if (price == null || price.equals("") || price.equals(".")) price = "0.00";
            i.unit_price = new BigDecimal(price);
            i.frequency = d.getInt(d.getColumnIndex("frequency"));
            // Reusing the checked object keeps its edited price and count, and keeps
            // checkeds.contains true for that row after a new search.
            for (Bill.Commodity k : checkeds) if (k.snid == i.snid) i = k; // 已选的沿用原项
            commodities.add(i);
        }
        // The adapter is created on the first load and only notified afterwards.
        if (adapter == null) {
            adapter = new ControlAdapter();

            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void SaverQuery(String k) {
        loading.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // Automatic URL encoding is turned off because the keyword is already encoded with
        // Uri.encode, so it is not encoded a second time.
        client.setURLEncodingEnabled(false);
        // The path has the form Api/SaverQuery/<keyword>/<sid>; an empty keyword leaves an empty
        // segment.
        client.get(I.API_HOST + "Api/SaverQuery/" + Uri.encode(k) + "/" + sid, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                loading.setVisibility(View.GONE);
                D.AjaxResponse ar = new Gson().fromJson(new String(bytes), D.AjaxResponse.class);
                if (ar.status) {
                    // data holds a JSON array of Commodity objects, which is parsed straight into
                    // the list.
                    Bill.Commodity[] items = new Gson().fromJson(ar.data, Bill.Commodity[].class);
                    flushDataUseArr(items);
                } else {
                    // A false status shows the same message as a network failure.
                    Toast.makeText(getApplicationContext(), "网不好，拉取不到可用的代金劵！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                loading.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "网不好，拉取不到可用的代金劵！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void flushDataUseArr(Bill.Commodity[] items) {
        commodities.clear();
        for (Bill.Commodity item : items) {
            // Reuses checked objects in the same way as flushData, so selections survive a new
            // server search.
            for (Bill.Commodity k : checkeds) if (k.snid == item.snid) item = k; // 已选的沿用原项
            commodities.add(item);
        }
        if (adapter == null) {
            adapter = new ControlAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing a focused field fires its TextWatcher with empty text: FrequencyChange then sets
     * the count to 1, while mMoneyRegular skips empty text and the old price stays.
     */
    private View.OnFocusChangeListener onFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                ((EditText) v).setText("");
            }
        }
    };

    protected class ControlAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Toggles the empty-list placeholder as a side effect each time the list asks for the
            // count.
            if (commodities.size() == 0) {
                findViewById(R.id.cashier_commodity_null).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.cashier_commodity_null).setVisibility(View.GONE);
            }
            return commodities.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // A new row is inflated on every call, so each row gets fresh watchers tied to its
            // position.
            View view = getLayoutInflater().inflate(R.layout.list_cashier_commodity_item, null);
            final Bill.Commodity c = commodities.get(position);
            ((TextView) view.findViewById(R.id.cashier_commodity_item_text)).setText(c.commodity);
            EditText frequency = (EditText) view.findViewById(R.id.cashier_commodity_item_frequency);//次数
            if (sell_type_id != 1) {
                frequency.setVisibility(View.GONE);
            } else {
                // The text is set before the watchers are attached, so filling the row does not
                // write back into the item; the count field is shown only for type 1.
                frequency.setText(c.frequency + "");
                frequency.setOnFocusChangeListener(onFocus);
                frequency.addTextChangedListener(new FrequencyChange(position));
            }
            EditText unit_price = (EditText) view.findViewById(R.id.cashier_commodity_item_price);//价格
            if (sell_type_id == 5) {
                unit_price.setVisibility(View.GONE);
            } else {
                unit_price.setText(c.unit_price + "");
                unit_price.setOnFocusChangeListener(onFocus);
                unit_price.addTextChangedListener(new mMoneyRegular(unit_price, position));
            }
            ((CheckBox) view.findViewById(R.id.cashier_commodity_item_checkBox)).setChecked(checkeds.contains(c));
            view.findViewById(R.id.cashier_commodity_item_checkBox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        // Guards against adding the same object twice; unchecking removes it by
                        // index if it is present.
                        if (!checkeds.contains(c)) {
                            checkeds.add(c);
                        }
                    } else {
                        int k = checkeds.indexOf(c);
                        if (k > -1) {
                            checkeds.remove(k);
                        }
                    }
                }
            });
            return view;
        }
    }

    /**
     * Writes edits of a row's count field back to the item at that row's position; empty text
     * counts as 1.
     */
    private class FrequencyChange implements TextWatcher {
        private int p;

        public FrequencyChange(int position) {
            p = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Position p was captured when the row was built and matches commodities because the
            // rows are rebuilt whenever that list changes.
            Bill.Commodity c = commodities.get(p);
            String str = s.toString();
            if (str.equals("")) str = "1";
            c.frequency = new Integer(str);
            commodities.set(p, c);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Keeps a row's price at no more than two decimals and writes it back to the item.
     */
    private class mMoneyRegular implements TextWatcher {
        private EditText e;
        private int p;

        public mMoneyRegular(EditText editText, int position) {
            e = editText;
            p = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text and a lone point are skipped, so the item keeps its previous price while
            // the user types.
            if (!s.toString().equals("") && !s.toString().equals(".")) {
                Log.i(TAG, " get point: " + s.toString().indexOf("."));
                DecimalFormat df = new DecimalFormat("0.00");
                // Rewrites the field only when more than two digits follow a point that is not the
                // first character: for 3.456 the length is 5 and the point is at 1, and 5-1=4 > 3,
                // so it becomes 3.46. That setText re-enters this watcher with 3.46, where 4-1=3
                // fails the test, so it stops. An integer such as 123 has indexOf -1 and is
                // excluded by the last test.
                if (s.toString().length() > 1 && s.toString().length() - s.toString().indexOf(".") > 3 && s.toString().indexOf(".") > 0) {
                    e.setText(df.format(new BigDecimal(s.toString())));
                }
                Bill.Commodity c = commodities.get(p);
                // The stored price is the text formatted to two places, so .5 is stored as 0.50.
                c.unit_price = new BigDecimal(df.format(new BigDecimal(s.toString())));
                commodities.set(p, c);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
