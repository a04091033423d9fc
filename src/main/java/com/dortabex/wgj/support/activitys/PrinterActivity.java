/*
 * Turns a JSON receipt from the launching intent into GBK-encoded text and prints it on a
 * Bluetooth device whose name equals printerName. onCreate registers the discovery receiver and
 * builds printData once. onStart checks the adapter and may ask the user to turn Bluetooth on;
 * onActivityResult then continues the search. The search tries bonded devices first and falls back
 * to discovery, which reports to the receiver. connectPrinter hands the device to
 * PrinterConnection, whose state messages reach the handler, and STATE_READY there triggers
 * sendPrintData.
 */
package com.dortabex.wgj.support.activitys;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.dortabex.wgj.R;
import com.dortabex.util.I;
import com.dortabex.wgj.support.activitys.printer.PrinterConnection;
import com.dortabex.wgj.support.activitys.printer.ReceiptFormatter;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrinterActivity extends Activity {
    private String logTag = "PrinterActivity";
    private TextView alertText;
    private ImageView statusIcon;
    private ProgressBar progressBar;
    private Button scanAgainButton, printAgainButton, buyButton, scanCancelButton, connectAgainButton, finishButton;
    private PrinterConnection printerConnection;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice printerDevice;
    /**
     * The printerName default is used when the intent gives no name or an empty one. printData is
     * built once in parseIntentData and resent unchanged on each reprint.
     */
    private String shopName = "", printerName = "Printer001", printData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer);
        setFinishOnTouchOutside(false);
        alertText = findViewById(R.id.printer_alert_text);
        statusIcon = findViewById(R.id.printer_icon);
        progressBar = findViewById(R.id.printer_progressBar);
        scanAgainButton = findViewById(R.id.printer_scan_again);
        printAgainButton = findViewById(R.id.printer_again);
        buyButton = findViewById(R.id.printer_buy);
        connectAgainButton = findViewById(R.id.printer_connect_again);
        scanCancelButton = findViewById(R.id.printer_scan_cancel);
        finishButton = findViewById(R.id.printer_finish);
        // Instance field initializers run before onCreate, so handler is already built here. The
        // connection reports its state back through it.
        printerConnection = new PrinterConnection(this, handler);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered for two actions: found devices and the end of discovery.
        this.registerReceiver(receiver, filter);
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(receiver, filter1);
        alertText.setText("正在为您检测蓝牙！");
        parseIntentData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every return to the foreground, so the Bluetooth check and the search start
        // over each time.
        initBluetooth();
    }

    private void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth. The flow stops here with only the
        // cancel icon and message shown.
        if (bluetoothAdapter == null) {
            progressBar.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.ic_cancel_24dp);
            statusIcon.setVisibility(View.VISIBLE);
            alertText.setText("这个设备不支持蓝牙！\n无法使用蓝牙打印机功能！");
        } else {
            enableBluetooth();
        }
    }

    private void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            alertText.setText("正在为您开启蓝牙！");
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // This uses request code 0. The answer arrives in onActivityResult, which resumes with
            // findBondedPrinter on RESULT_OK.
            startActivityForResult(i, 0);
        } else {
            findBondedPrinter();
        }
    }

    private void findBondedPrinter() {
        alertText.setText("正在为您查找已经匹配的打印机！");
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        // The loop does not break, so every bonded device with a matching name calls
        // connectPrinter, and printerDevice keeps the last match.
        for (BluetoothDevice d : devices) {
            Log.i(logTag, "got device: " + d.getName());
            if (printerName.equals(d.getName())) {
                printerDevice = d;
                connectPrinter(false);
            }
        }
        // Discovery runs only when no bonded device matched. Results come back to the receiver
        // below.
        if (printerDevice == null) {
            scanCancelButton.setVisibility(View.VISIBLE);
            alertText.setText("正在搜索蓝牙打印机：" + printerName);
            bluetoothAdapter.startDiscovery();
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(logTag, "get receive:" + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(logTag, "找到一个:" + device.getName() + " addr:" + device.getAddress());
                // Only unbonded devices are taken here, because bonded ones were already checked.
                // Passing true adds the pairing-code hint to the message.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (printerName.equals(device.getName())) {
                        Log.i(logTag, "find a device :" + device.getName());
                        printerDevice = device;
                        connectPrinter(true);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // If a device was found, the connection handler drives the UI instead. Otherwise
                // the user is offered a rescan or the purchase option.
                if (printerDevice == null) {
                    progressBar.setVisibility(View.GONE);
                    scanCancelButton.setVisibility(View.GONE);
                    buyButton.setVisibility(View.VISIBLE);
                    scanAgainButton.setVisibility(View.VISIBLE);
                    alertText.setText("请检查蓝牙打印机是否开机\n请检查打印机名称是否为：" + printerName);
                }
            }
        }
    };

    /**
     * The public handlers taking a View have the shape Android uses for click callbacks. This one
     * hides the clicked view itself once the scan restarts.
     */
    public void searchPrinterAgain(View v) {
        statusIcon.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        scanCancelButton.setVisibility(View.VISIBLE);

        alertText.setText("正在搜索蓝牙打印机：" + printerName);
        bluetoothAdapter.startDiscovery();
        v.setVisibility(View.GONE);
    }

    /**
     * The parameter is a boxed Boolean, so a null would throw when it is unboxed in the if. The
     * callers shown pass only literals.
     */
    private void connectPrinter(Boolean isPassword) {
        statusIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        scanCancelButton.setVisibility(View.GONE);
        String text = "正在连接蓝牙打印机。";
        if (isPassword) {
            text += "\n密码为：0000";
        }
        alertText.setText(text);

        // The outcome is not returned here. It arrives as a MSG_STATE message in the handler.
        printerConnection.connect(printerDevice);
    }

    public void connectPrinterAgain(View v) {
        connectAgainButton.setVisibility(View.GONE);
        connectPrinter(false);
    }

    /**
     * The expected JSON has "printer", "shopname", "header" and "savers" as arrays of "key:value"
     * strings, "body" as plain lines, and "footer" as plain lines. Any missing array makes
     * getJSONArray throw, which ends the activity through the catch.
     */
    private void parseIntentData() {
        String str = getIntent().getStringExtra("data");
        try {
            JSONObject p = new JSONObject(str);
            printerName = p.optString("printer", printerName);
            if (printerName.equals("")) printerName = "Printer001";
            shopName = p.optString("shopname", "-");
            LinkedHashMap<String, String> hm = new LinkedHashMap<>();
            JSONArray header = p.getJSONArray("header");
            for (int i = 0; i < header.length(); i++) {
                // Limit 2 keeps later colons in the value: "Time:12:30" gives key "Time" and value
                // "12:30". An entry with no colon yields one element, so s[1] throws and the catch
                // runs. LinkedHashMap keeps input order, and a repeated key keeps its first
                // position but takes the last value.
                String[] s = header.getString(i).split(":", 2);
                hm.put(s[0], s[1]);
            }
            printData = "\n\n" + ReceiptFormatter.formatKeyValues(hm) + "_____________________________\n\n";
            LinkedHashMap<String, List<String>> m = new LinkedHashMap<>();
            List<String> items = new LinkedList<>();
            JSONArray body = p.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                items.add(body.getString(i));
            }
            // The body lines form a single group under an empty key.
            m.put("", items);
            printData += ReceiptFormatter.formatItemLists(m);
            printData += "_____________________________\n\n";
            // The header map is reused for the savers section. Clearing it keeps header entries
            // out of that section.
            hm.clear();
            JSONArray saver = p.getJSONArray("savers");
            for (int i = 0; i < saver.length(); i++) {
                String[] s = saver.getString(i).split(":", 2);
                hm.put(s[0], s[1]);
            }
            printData += ReceiptFormatter.formatKeyValues(hm);
            // The separator follows the savers section only when it has entries.
            if (saver.length() > 0) printData += "_____________________________\n\n";
            JSONArray footer = p.getJSONArray("footer");
            for (int i = 0; i < footer.length(); i++) {
                printData += footer.getString(i) + "\n\n";
            }
            printData += "\n顾客签字：______________________\n\n\n\n";
        } catch (Exception e) {
            // On any parse failure the raw string and stack trace go to Bugsnag and the activity
            // closes. It never reaches printing.
            I.broadcast(this, "bluetoothPrint", 9, "参数数据类型/格式异常", null);
            e.printStackTrace();
            Bugsnag.notify("打印数据解析异常：" + e.getMessage(), str, e.getStackTrace(), null);
            finish();
        }
    }

    /**
     * The order is: initialize the printer, send commands, write the shop name, send a command,
     * write the body, then send closing commands. The shop name is written on its own between
     * command calls.
     */
    public void sendPrintData(View view) {
        printAgainButton.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        alertText.setText("正在发送打印指令！...");
        printerConnection.initPrinter();
        printerConnection.sendCommand(5);
        printerConnection.sendCommand(15);
        try {
            // GBK encoding is used so the Chinese text reaches the printer as multi-byte GBK. A
            // failure writing the shop name is ignored, and the body still prints.
            byte[] b = (shopName + "\n").getBytes("GBK");
            printerConnection.write(b);
        } catch (Exception e) {
        }
        printerConnection.sendCommand(0);
        try {
            Log.i(logTag, "send data is: " + printData);
            byte[] b = printData.getBytes("GBK");
            printerConnection.write(b);
            printerConnection.sendCommand(0);
            printerConnection.sendCommand(17);
            printerConnection.sendCommand(17);
            printerConnection.sendCommand(17);
            // The UI switches to the success state only if encoding and writing the body finish
            // without an exception.
            statusIcon.setImageResource(R.drawable.ic_check_circle_24dp);
            statusIcon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            alertText.setText("打印指令已发送！");
            printAgainButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);
            scanCancelButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    public void printOK(View v) {
        I.broadcast(this, "bluetoothPrint", 0, "OK", null);
        // onBackPressed closes the activity after the result is reported.
        this.onBackPressed();
    }

    public void searchPrinterCancel(View v) {
        Log.i("searchPrinterCancel", "searchPrinterCancel");
        this.onBackPressed();
    }

    public void buyPrinter(View v) {
        I.broadcast(this, "onNeedPrinter", 0, "OK", null);
        this.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "RequestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        // The request code is not checked; this class starts only one request, code 0.
        if (resultCode == RESULT_OK) {
            findBondedPrinter();
        } else {
            progressBar.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.ic_cancel_24dp);
            statusIcon.setVisibility(View.VISIBLE);
            alertText.setText("开启蓝牙被拒绝！\n为了便于您的使用；\n请授予【美业微管家】打开和管理蓝牙的权力！");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (bluetoothAdapter != null) {
            // The adapter stays null when the device has no Bluetooth. Discovery is stopped so it
            // does not keep running after the activity is gone.
            bluetoothAdapter.cancelDiscovery();
        }
        // The connection is closed before the receivers are removed.
        printerConnection.close();
        try {
            unregisterReceiver(receiver);
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread. That is why handleMessage can touch views directly.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case PrinterConnection.MSG_STATE: {
                    switch (m.arg1) {
                        // On failure the reconnect and purchase buttons are shown. Reconnecting
                        // reuses printerDevice without searching again.
                        case PrinterConnection.STATE_FAILED: {
                            progressBar.setVisibility(View.GONE);
                            buyButton.setVisibility(View.VISIBLE);
                            statusIcon.setVisibility(View.VISIBLE);
                            statusIcon.setImageResource(R.drawable.ic_cancel_24dp);
                            alertText.setText("连接失败！\n请确认小票机在身边，且处于开机状态！");
                            connectAgainButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        case PrinterConnection.STATE_READY: {
                            // Readiness starts printing at once. printAgainButton is passed only
                            // to fill the View parameter, which sendPrintData does not read. Other
                            // states are ignored.
                            sendPrintData(printAgainButton);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    };
}
