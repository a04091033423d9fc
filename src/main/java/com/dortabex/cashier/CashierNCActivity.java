/*
 * Shows the member's pockets from the intent extras and returns the one the cashier picks.
 * onCreate parses the "cards" JSON into mp and the "user" JSON into bm before it sets the adapter,
 * because ControlAdapter reads mp. Each row shows a pocket's name and frequency_balance. Clicking
 * a row's checkbox sends the result through OKClick: a one-element Commodity array as JSON under
 * "commodity", with RESULT_OK, and then the activity finishes.
 */
package com.dortabex.cashier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dortabex.wgj.model.Bill;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;

import java.math.BigDecimal;

public class CashierNCActivity extends WgjActivity {
    protected Bill.MemberPocket[] mp;
    protected Bill.BillMember bm;
    protected ListView listView;
    protected Integer sid;
    protected FloatingActionButton addFab;
    private String TAG = CashierNCActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cashier_commodity);

        listView = findViewById(R.id.cashier_commodity_list);
        addFab = findViewById(R.id.cashier_commodity_fab);
        addFab.setVisibility(View.GONE);
        findViewById(R.id.linearLayout7).setVisibility(View.GONE);
        findViewById(R.id.cashier_commodity_add_fab).setVisibility(View.GONE);
        activityBackBtn();

        Bundle data = getIntent().getExtras();

        // Must run before the adapter is set at the end of onCreate, since getCount and getView
        // index into mp.
        mp = new Gson().fromJson(data.getString("cards"), Bill.MemberPocket[].class);
        bm = new Gson().fromJson(data.getString("user"), Bill.BillMember.class);

        setTitle(bm.real_name + " 的卡包");

        listView.setAdapter(new ControlAdapter());
    }

    /**
     * Turns the pocket at a fixed list position into a sale line and ends the activity with it as
     * the result.
     */
    private class OKClick implements View.OnClickListener {
        private int index;

        public OKClick(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Bill.Commodity c = new Bill.Commodity();
            //此处仅用于次卡
            c.frequency = mp[index].frequency_balance;
            // The line carries no charge: price zero, one unit, a fixed sell type. The pocket's
            // remaining count goes into frequency.
            c.unit_price = new BigDecimal("0");
            c.amount = 1;
            c.sell_type_id = 6;
            c.commodity = mp[index].card_name;
            // The pocket's mpid goes into snid so the receiving screen can tie the line back to
            // that pocket.
            c.snid = mp[index].mpid;
            String s = new Gson().toJson(new Bill.Commodity[]{c});
            Intent data = new Intent();
            data.putExtra("commodity", s);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    protected class ControlAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Shows the empty-list placeholder when there are no pockets. Nothing here hides it
            // again.
            if (mp.length == 0) {
                findViewById(R.id.cashier_commodity_null).setVisibility(View.VISIBLE);
            }
            return mp.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the pocket. Callers needing data must index mp.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int i, View v, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores the recycled view, which is why the
            // ViewHolder lint is suppressed. Each row therefore gets its own listener.
            v = getLayoutInflater().inflate(R.layout.list_cashier_commodity_item, null);
            // The count and price inputs are hidden because this screen takes no input: the result
            // uses the pocket's stored balance and a zero price.
            v.findViewById(R.id.cashier_commodity_item_frequency).setVisibility(View.GONE);
            v.findViewById(R.id.cashier_commodity_item_price).setVisibility(View.GONE);
            ((TextView) v.findViewById(R.id.cashier_commodity_item_text)).setText(mp[i].card_name + " 剩余：" + mp[i].frequency_balance + " 次");
            View ok = v.findViewById(R.id.cashier_commodity_item_checkBox);
            ok.setOnClickListener(new OKClick(i));
            return v;
        }
    }
}
