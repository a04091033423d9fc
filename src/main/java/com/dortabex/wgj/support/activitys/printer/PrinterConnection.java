/*
 * Connects to a Bluetooth receipt printer over the serial port profile and sends ESC/POS bytes to
 * it. connect runs the blocking socket setup on its own thread and reports the result to the given
 * Handler. write, initPrinter and sendCommand run on the caller's thread and use the stream
 * published by the latest connect that succeeded. The attempt counter, shared under this object's
 * lock with close, lets only the newest connect publish its socket.
 */
package com.dortabex.wgj.support.activitys.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙小票机连接：通过 SPP(RFCOMM) 连接打印机，并发送 ESC/POS 指令。
 * 连接结果通过 Handler 通知：what=1，arg1=1 连接失败（或写入失败），arg1=3 可以打印。
 */
public class PrinterConnection {
    /**
     * Sent as the Message what; the STATE value travels in arg1.
     */
    public static final int MSG_STATE = 1;
    public static final int STATE_FAILED = 1;
    public static final int STATE_READY = 3;

    // 串口服务(SPP)标准 UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

    // ESC/POS 指令表，下标即 sendCommand 的编号
    private static final byte[][] COMMANDS = new byte[18][];

    static {
        // 0：恢复正常字号、取消加粗、左对齐，然后打印并走纸一行（GS ! 0, ESC E 0, ESC a 0, LF）
        COMMANDS[0] = new byte[]{GS, 0x21, 0x00, ESC, 0x45, 0x00, ESC, 0x61, 0x00, LF};
        // 5：居中对齐（ESC a 1）
        COMMANDS[5] = new byte[]{ESC, 0x61, 0x01};
        // 15：倍宽倍高并加粗，用于店名（GS ! 0x11, ESC E 1）
        COMMANDS[15] = new byte[]{GS, 0x21, 0x11, ESC, 0x45, 0x01};
        // 17：打印并走纸 3 行，留出撕纸位置（ESC d 3）
        COMMANDS[17] = new byte[]{ESC, 0x64, 0x03};
    }

    // 初始化打印机（ESC @）
    private static final byte[] INIT = {ESC, 0x40};

    private final String logTag = "PrinterConnection";
    private final Context context;
    private final Handler handler;
    /**
     * Published by the connect thread under the lock, but read by write without it; volatile makes
     * the new values visible.
     */
    private volatile BluetoothSocket socket;
    private volatile OutputStream outputStream;
    // 每次 connect/close 加一；连上时已不是最新一次的连接作废并关闭
    private int attempt;

    public PrinterConnection(Context context, Handler handler) {
        // Keeping the application context means the background thread does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    /**
     * 在后台线程连接打印机，结果通过 handler 通知。
     */
    public void connect(final BluetoothDevice device) {
        // close bumps attempt, so any connect still in flight finds itself out of date when it
        // finishes.
        close();
        // For example, a first connect takes attempt 1 and a second connect takes attempt 2; when
        // the first thread finishes, 1 != 2, so it closes its socket silently.
        final int myAttempt = attempt;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 搜索蓝牙会拖慢连接，连接前先停止搜索
                try {
                    ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().cancelDiscovery();
                } catch (Exception e) {
                    // A failure to stop discovery is only logged; the connection still goes ahead.
                    Log.w(logTag, "cancelDiscovery failed: " + e.getMessage());
                }
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // This blocks until the link is up or throws, which is why it runs off the
                    // caller's thread.
                    s.connect();
                    OutputStream out = s.getOutputStream();
                    // This uses the same monitor as the synchronized close, so the check and the
                    // publish cannot interleave with a close.
                    synchronized (PrinterConnection.this) {
                        if (myAttempt != attempt) {
                            s.close();
                            // A superseded attempt sends no message, so the handler only hears
                            // about the current one.
                            return;
                        }
                        socket = s;
                        outputStream = out;
                    }
                    notifyState(STATE_READY);
                } catch (Exception e) {
                    Log.e(logTag, "connect printer failed", e);
                    // s is still null when socket creation itself threw.
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    notifyState(STATE_FAILED);
                }
            }
        }, "PrinterConnect").start();
    }

    // 初始化打印机，清除之前的打印设置
    public void initPrinter() {
        // Resets the printer's settings; send this after STATE_READY and before any formatting
        // commands.
        write(INIT);
    }

    // 按编号发送 ESC/POS 指令，编号见 COMMANDS
    public void sendCommand(int n) {
        // Only indices 0, 5, 15 and 17 hold bytes.
        write(COMMANDS[n]);
    }

    // 向打印机写入数据
    public void write(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(logTag, "write to printer failed", e);
            // Write errors use the same STATE_FAILED as connect errors, so the handler cannot tell
            // them apart.
            notifyState(STATE_FAILED);
        }
    }

    // 断开打印机；页面关闭时调用
    public synchronized void close() {
        attempt++;
        BluetoothSocket s = socket;
        socket = null;
        // Fields are cleared before the socket closes, so later writes see no stream from this
        // connection.
        outputStream = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void notifyState(int state) {
        // The message is delivered on the handler's own looper thread, not on the connect thread.
        handler.obtainMessage(MSG_STATE, state, 0).sendToTarget();
    }
}
