package com.dortabex.wgj.support.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dortabex.Stubs;
import com.dortabex.wgj.R;
import com.dortabex.wgj.model.Bill;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
    private static final String RECEIPT = "{printer:'P58',header:[],body:[],savers:[],footer:[]}";

    private PrinterActivity start(String data) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrinterActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(PrinterActivity.class, i).setup().get();
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.printer_alert_text)).getText().toString();
    }

    private static BluetoothDevice device(String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + (10 + name.length()));
        shadowOf(d).setName(name);
        return d;
    }

    private static void broadcast(String action, BluetoothDevice d) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Cashier's bill (and a header time with colons): receipt() on the bonded default printer, printed bytes read
    // from the socket, finish → result, the page's end closes the socket.
    @Test
    public void printsCashierBillOnBondedPrinter() throws Exception {
        Bill bill = new Bill();
        bill.bid = 7;
        bill.shop.shopname = "美美店";
        bill.member.real_name = "张三";
        bill.creator.real_name = "李四";
        Bill.Commodity c = new Bill.Commodity();
        c.commodity = "洗剪吹";
        c.amount = 2;
        c.unit_price = new BigDecimal("30.00");
        bill.items.add(c);
        for (String code : new String[]{"DJ10000001", "DJ10000002"}) {
            Bill.Saver s = new Bill.Saver();
            s.saverType = "代金劵";
            s.saver = code;
            bill.savers.add(s);
        }
        bill.payType.card_name = "现金";
        bill.pay_fees = new BigDecimal("50.00");
        BluetoothDevice printer = device("Printer001");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
            }
        });
        JSONObject receipt = new JSONObject(bill.receipt());
        receipt.getJSONArray("header").put("时间:09:30");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PrinterActivity.class).putExtra("data", receipt.toString());
        ActivityController<PrinterActivity> page = Robolectric.buildActivity(PrinterActivity.class, i).setup();
        PrinterActivity a = page.get();
        Stubs.until(() -> text(a).equals("打印指令已发送！"));
        String out = new String(printed.toByteArray(), "GBK");
        for (String part : new String[]{"\u001b@\u001ba\u0001\u001d!\u0011\u001bE\u0001美美店\n", "单号：7\n会员：张三\n收银：李四\n时间：09:30\n", "洗剪吹 x2  60.00\n",
                "代金劵1：DJ10000001\n代金劵2：DJ10000002\n", "支付方式：现金\n\n实收：50.00\n\n", "\n顾客签字：______________________\n"})
            assertTrue(out, out.contains(part));
        a.findViewById(R.id.printer_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("bluetoothPrint", shadowOf(a).getResultIntent().getStringExtra("name"));
        assertTrue(a.isFinishing());
        page.destroy();
        assertFalse(socket.isConnected());
    }

    // No adapter; Bluetooth off → enable request, refused; bad data → error result without a crash.
    @Test
    public void bluetoothMissingOffOrRefusedAndBadData() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("这个设备不支持蓝牙！\n无法使用蓝牙打印机功能！", text(start(RECEIPT)));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PrinterActivity a = start(RECEIPT);
        assertEquals("正在为您开启蓝牙！", text(a));
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, req.intent.getAction());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertTrue(text(a).startsWith("开启蓝牙被拒绝！"));
        a = start("not json");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
        assertTrue(a.isFinishing());
    }

    // Not bonded: discovery; none found → check text, scan again, found by name → paired with 0000, failed connect, buy.
    @Test
    public void discoversPrinterByName() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrinterActivity a = start(RECEIPT);
        assertEquals("正在搜索蓝牙打印机：P58", text(a));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, device("Other"));
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals("请检查蓝牙打印机是否开机\n请检查打印机名称是否为：P58", text(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.printer_buy).getVisibility());
        a.findViewById(R.id.printer_scan_again).performClick();
        assertEquals("正在搜索蓝牙打印机：P58", text(a));
        BluetoothDevice p58 = device("P58");
        BluetoothSocket socket = p58.createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).blockConnect();
        broadcast(BluetoothDevice.ACTION_FOUND, p58);
        assertEquals("正在连接蓝牙打印机。\n密码为：0000", text(a));
        socket.close();
        Stubs.until(() -> text(a).startsWith("连接失败！"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.printer_connect_again).getVisibility());
        a.findViewById(R.id.printer_buy).performClick();
        assertEquals("onNeedPrinter", shadowOf(a).getResultIntent().getStringExtra("name"));
    }
}
