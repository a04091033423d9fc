/*
 * Lets the cashier enter a top-up amount for one of the member's pockets and returns it as a sale
 * line. onCreate parses the "cards" and "user" extras before setting the adapter that reads mp.
 * Each row has its own price field, watched by mMoneyRegular, which cuts input to two decimals.
 * The row's checkbox hands that field to OKClick. OKClick either rejects the amount with a toast
 * and unchecks the box, or returns a one-element Commodity array as JSON under "commodity" with
 * RESULT_OK and finishes.
 */
package com.dortabex.cashier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dortabex.wgj.model.Bill;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CashierRechargeActivity extends WgjActivity {

    protected Bill.MemberPocket[] mp;
    protected Bill.BillMember bm;
    protected ListView listView;
    protected Integer sid;
    protected FloatingActionButton addFab;
    private String TAG = CashierRechargeActivity.class.getSimpleName();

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

        mp = new Gson().fromJson(data.getString("cards"), Bill.MemberPocket[].class);
        bm = new Gson().fromJson(data.getString("user"), Bill.BillMember.class);

        setTitle(bm.real_name + " 的卡包");

        listView.setAdapter(new ControlAdapter());
    }

    /**
     * Holds the row's own price field, so a click reads the amount typed in that row and no other.
     */
    private class OKClick implements View.OnClickListener {
        private EditText price;
        private int index;

        public OKClick(EditText price, int index) {
            this.price = price;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            Bill.Commodity c = new Bill.Commodity();
            //此处仅用于金卡
            c.frequency = 1;
            String s = price.getText().toString();
            // Empty text and a lone "." are caught first because new BigDecimal rejects both with
            // an exception.
            if (s.equals("") || s.equals(".")) {
                // The click has already toggled the box to checked, so it is unchecked again to
                // show that nothing was chosen.
                Toast.makeText(getApplicationContext(), "填写充值金额先！", Toast.LENGTH_SHORT).show();
                ((CheckBox) v).setChecked(false);
            } else {
                c.unit_price = new BigDecimal(s);
                // compareTo returns -1, 0 or 1, so this rejects zero and negative amounts. For
                // example, "0.00" compares as 0 and is refused.
                if (c.unit_price.compareTo(BigDecimal.ZERO) != 1) {
                    Toast.makeText(getApplicationContext(), "填写合理充值金额先！", Toast.LENGTH_SHORT).show();
                    ((CheckBox) v).setChecked(false);
                } else {
                    c.amount = 1;
                    // One unit at the typed price, with frequency 1 and a fixed sell type. The
                    // name gets the top-up suffix, and snid links the line to the pocket's mpid.
                    c.sell_type_id = 4;
                    c.commodity = mp[index].card_name + " 充值";
                    c.snid = mp[index].mpid;
                    s = new Gson().toJson(new Bill.Commodity[]{c});
                    Intent data = new Intent();
                    data.putExtra("commodity", s);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    /**
     * Keeps a price field to at most two decimal places by rewriting its text whenever more digits
     * follow the point.
     */
    private class mMoneyRegular implements TextWatcher {

        private EditText editText;

        public mMoneyRegular(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i(TAG, " get point: " + s.toString().indexOf("."));
            // Acts only when the text has a point after at least one digit and three or more
            // characters after it. For example, "1.239" gives 5 - 1 = 4 > 3.
            if (s.toString().length() > 1 && s.toString().length() - s.toString().indexOf(".") > 3 && s.toString().indexOf(".") > 0) {
                DecimalFormat df = new DecimalFormat("0.00");
                // Formats to two places, so "1.239" becomes "1.24". setText fires this watcher
                // again, but for "1.24" 4 - 1 = 3 is not > 3, so it stops there.
                editText.setText(df.format(new BigDecimal(s.toString())));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    protected class ControlAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (mp.length == 0) {
                findViewById(R.id.cashier_commodity_null).setVisibility(View.VISIBLE);
            }
            return mp.length;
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
        @SuppressLint("ViewHolder")
        public View getView(int i, View v, ViewGroup parent) {
            v = getLayoutInflater().inflate(R.layout.list_cashier_commodity_item, null);
            v.findViewById(R.id.cashier_commodity_item_frequency).setVisibility(View.GONE);
            EditText price = v.findViewById(R.id.cashier_commodity_item_price);
            price.setHint("充值金额");
            // Each freshly inflated row gets its own watcher bound to its own field. Rows are
            // never reused, so watchers do not pile up on one field.
            price.addTextChangedListener(new mMoneyRegular(price));
            ((TextView) v.findViewById(R.id.cashier_commodity_item_text)).setText(mp[i].card_name + " 余额：" + DecimalFormat.getCurrencyInstance().format(mp[i].money_balance));
            View ok = v.findViewById(R.id.cashier_commodity_item_checkBox);
            ok.setOnClickListener(new OKClick(price, i));
            return v;
        }
    }
}
