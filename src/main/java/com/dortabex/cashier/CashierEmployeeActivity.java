package com.dortabex.cashier;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortabex.wgj.support.activitys.PrinterActivity;
import com.dortabex.service.DBService;
import com.dortabex.util.API;
import com.dortabex.util.D;
import com.dortabex.util.DBClient;
import com.dortabex.util.DisplayUtil;
import com.dortabex.util.I;
import com.dortabex.util.WgjActivity;
import com.dortabex.wgj.R;
import com.dortabex.wgj.model.Bill;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * Screen for choosing which employees earn commission on this bill. It then posts the bill to the
 * server and can go on to print the receipt.
 */
public class CashierEmployeeActivity extends WgjActivity {
    protected Bill bill;
    protected ListView listView;
    protected Button btn_ok;
    protected Button btn_print_ok;
    protected ProgressBar loading;
    protected ProgressBar loadingData;
    protected DBService db;
    protected List<Bill.Employee> employees = new ArrayList<>();
    private String TAG = CashierEmployeeActivity.class.getSimpleName();

    public class RBill {
        public int bid;
    }

    private DBClient dbClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cashier_employee);

        activityBackBtn();

        listView = findViewById(R.id.cashier_employee_list);
        btn_ok = findViewById(R.id.cashier_employee_ok);
        btn_print_ok = findViewById(R.id.cashier_employee_print_ok);
        loading = findViewById(R.id.cashier_employee_loading);
        loadingData = findViewById(R.id.cashier_employee_loading_data);

        btn_ok.setOnClickListener(new onClickOK(false));
        btn_print_ok.setOnClickListener(new onClickOK(true));

        setTitle("指定本单有提成的员工");

        Bundle data = getIntent().getExtras();

        // A missing "bill" extra falls back to "{}". The employee request below still reads
        // bill.shop.sid, so the extra must carry a shop.
        bill = new Gson().fromJson(data.getString("bill", "{}"), Bill.class);

        //数据库连接
        dbClient = new DBClient();
        // The database service arrives through a callback, so db stays null until the client
        // delivers it. onDestroy closes this client.
        dbClient.getDB(this, new DBClient.DBhandler() {
            @Override
            public void getDB(DBService service) {
                db = service;
            }
        });
        //创建Control列表
        API.GET("Api/Employees/" + bill.shop.sid, new API.APIResponse() {
            @Override
            public void onData(boolean ok, D.AjaxResponse ret) {
                loadingData.setVisibility(View.GONE);
                if (ok && ret.status) {
                    // The adapter is set only after the employees load, so list positions line up
                    // with indices in employees.
                    Bill.Employee[] employeess = new Gson().fromJson(ret.data, Bill.Employee[].class);
                    for (Bill.Employee employee : employeess) {
                        employees.add(employee);
                    }
                    listView.setAdapter(new ControlAdapter());
                } else {
                    Toast.makeText(getApplicationContext(), "网不好", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        dbClient.closeDB(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result from the printer screen closes this one, whatever its code. The bill was
        // already saved before printing started.
        onBackPressed();
    }

    protected class onClickOK implements View.OnClickListener {
        boolean doPrint;

        public onClickOK(boolean isPrint) {
            doPrint = isPrint;
        }

        @Override
        public void onClick(View v) {
            // Each checked id is a list position, because getItemId returns the position and
            // hasStableIds is true. That id indexes employees directly.
            long[] ids = listView.getCheckedItemIds();
            // The bill's list is cleared first, so a resubmit after a failure doesn't add the same
            // employees twice.
            bill.employees.clear();
            for (long id : ids) {
                bill.employees.add(employees.get((int) id));
            }

            //提交服务器数据
            RequestParams post = new RequestParams();
            String billStr = new Gson().toJson(bill);
            post.put("bill", billStr);
            //保存账单，并开始打印
            btn_print_ok.setVisibility(View.GONE);
            btn_ok.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            Log.i(TAG, I.API_HOST + "Api/Bill");
            Log.i(TAG, billStr);
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.post(I.API_HOST + "Api/Bill", post, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG, "bill:" + new String(responseBody));
                    D.AjaxResponse ar = new Gson().fromJson(new String(responseBody), D.AjaxResponse.class);
                    loading.setVisibility(View.GONE);
                    if (ar.status) {
                        // The server's bid is stored on the bill before the receipt is built, so
                        // the printed receipt carries it.
                        RBill rb = new Gson().fromJson(ar.data, RBill.class);
                        bill.bid = rb.bid;
                        Intent intentActivity = new Intent(getApplicationContext(), PrinterActivity.class);
                        intentActivity.putExtra("data", bill.receipt());
                        if (doPrint) {
                            // The result returns to onActivityResult, which then leaves this
                            // screen.
                            startActivityForResult(intentActivity, I.PRINT_OK);
                        } else {
                            onBackPressed();
                        }
                    } else {
                        btn_ok.setVisibility(View.VISIBLE);
                        btn_print_ok.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), ar.info, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        Log.i(TAG, "bill Error:" + new String(responseBody));
                    }
                    if (headers != null) {
                        for (Header h : headers) {
                            Log.i(TAG, "err-header ->" + h.getName() + ":" + h.getValue());
                        }
                    }
                    loading.setVisibility(View.GONE);
                    btn_ok.setVisibility(View.VISIBLE);
                    btn_print_ok.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), "网不好，记不了帐！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private class ControlAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counting also shows the empty-list text as a side effect when no employees came
            // back.
            if (employees.size() == 0)
                findViewById(R.id.cashier_employee_null_text).setVisibility(View.VISIBLE);
            return employees.size();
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
        public View getView(int position, View v, ViewGroup parent) {
            // A new row is inflated on every call, ignoring the recycled view.
            v = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
            ((CheckedTextView) v).setText(employees.get(position).real_name);
            ((CheckedTextView) v).setMinHeight(DisplayUtil.px2dip(getApplicationContext(), 450));
            return v;
        }

        /**
         * getCheckedItemIds depends on stable ids; with false it returns no ids and no employee
         * would be attached.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

}
