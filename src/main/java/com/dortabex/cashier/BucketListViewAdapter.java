/*
 * Backs the cashier's bucket list with the activity's current bill items, one row per commodity,
 * and edits that list in place. Each row shows the formatted unit price, the name and the amount.
 * Its clear, add and remove buttons change items directly through activity.bill and then call
 * activity.autoPlusMoney, so the total is recalculated from the updated list. Rows are inflated
 * fresh on each getView call.
 */
package com.dortabex.cashier;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortabex.wgj.model.Bill;
import com.dortabex.util.I;
import com.dortabex.wgj.R;

import java.text.DecimalFormat;
import java.util.Locale;

public class BucketListViewAdapter extends BaseAdapter {
    private CashierActivity activity;
    public BucketListViewAdapter(CashierActivity a) {
        activity = a;
    }
    @Override
    public int getCount() {
        return activity.bill.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the commodity, so callers must read activity.bill.items
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        Bill.Commodity i = activity.bill.items.get(position);
        View view = createItem(i, position);
        view.findViewById(R.id.cashier_bucket_list_clear).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes by the position captured when the row was built;
                        // notifyDataSetChanged then rebuilds the rows, so the remaining rows
                        // capture their new positions before the next click.
                        activity.bill.items.remove(position);
                        Log.i("BucketListAdapter", "onclick remove item:" + position + "list.length" + activity.bill.items.size());
                        activity.bucketListViewAdapter.notifyDataSetChanged();
                        activity.autoPlusMoney();

                    }
                }
        );
        return view;
    }

    private View createItem(final Bill.Commodity i, final int index) {
        // An out-of-range sell type falls back to 0, so the later branches treat the item as the
        // default type.
        if (i.sell_type_id > I.SellType.length) {
            i.sell_type_id = 0;
        }
        View item = activity.getLayoutInflater().inflate(R.layout.list_cashier_bucket, null);
        TextView price = (TextView) item.findViewById(R.id.cashier_bucket_list_price);//商品价格
        TextView t = (TextView) item.findViewById(R.id.cashier_bucket_list_title);//商品名称
        String titleStr = DecimalFormat.getCurrencyInstance(Locale.CHINA).format(i.unit_price);
        // Types 1 and 6 carry a count, so the price reads per that count: a unit price of 30 with
        // frequency 10 shows as the CNY-formatted 30 followed by /10.
        if (i.sell_type_id == 1 || i.sell_type_id == 6) {
            titleStr += "/" + i.frequency;
        }


        price.setText(titleStr);
        titleStr = i.commodity;
        t.setText(titleStr);

        ((TextView) item.findViewById(R.id.cashier_bucket_list_number)).setText(i.amount + "");
        item.findViewById(R.id.cashier_bucket_list_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView num = ((TextView) item.findViewById(R.id.cashier_bucket_list_number));
                // The current amount is read back from the row's TextView rather than from the
                // item.
                Integer n = new Integer(num.getText().toString());
                //判断是否超过可消费次数
                if (i.sell_type_id == 6) {
                    // For type 6 the amount is capped at frequency: with frequency 3 and a shown
                    // count of 3, a tap does nothing and the total is not recalculated.
                    if (n + 1 <= i.frequency) {
                        Bill.Commodity bi = activity.bill.items.get(index);
                        bi.amount = n + 1;
                        activity.bill.items.set(index, bi);
                        num.setText("" + (n + 1));
                        activity.autoPlusMoney();
                    }
                } else {
                    Bill.Commodity bi = activity.bill.items.get(index);
                    bi.amount = n + 1;
                    activity.bill.items.set(index, bi);
                    num.setText("" + (n + 1));
                    activity.autoPlusMoney();
                }
            }
        });
        item.findViewById(R.id.cashier_bucket_list_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView num = ((TextView) item.findViewById(R.id.cashier_bucket_list_number));
                Integer n = new Integer(num.getText().toString());
                // The amount stops at 1; at 1 it is written back unchanged and the total is still
                // recalculated.
                if (n > 1) n--;
                Bill.Commodity bi = activity.bill.items.get(index);
                bi.amount = n;
                activity.bill.items.set(index, bi);
                num.setText("" + (n));
                //结算
                activity.autoPlusMoney();
            }
        });
        return item;
    }
}
