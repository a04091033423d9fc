/*
 * Shows a full-screen camera preview with the caller's hint text along the bottom, decodes preview
 * frames as QR codes, and returns the first decoded text. onResume opens the camera and onPause
 * releases it, while the surface callbacks track whether the preview surface exists. startPreview
 * needs both, so whichever of openCamera and surfaceCreated runs second starts the preview.
 */
package com.dortabex.scanqr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * 扫二维码
 * 打开时带 desc(提示文字)，扫到后以 RESULT_OK 返回，内容放在 str
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * True between surfaceCreated and surfaceDestroyed, because the camera can only preview into a
     * surface that exists.
     */
    private boolean hasSurface = false;
    /**
     * Limits the permission request to once per activity instance, so a refusal leads to the toast
     * and finish rather than another request.
     */
    private boolean askedPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        layout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView desc = new TextView(this);
        desc.setText(getIntent().getStringExtra("desc"));
        desc.setTextColor(0xFFFFFFFF);
        desc.setBackgroundColor(0x80000000);
        desc.setGravity(Gravity.CENTER);
        desc.setPadding(20, 20, 20, 20);
        layout.addView(desc, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(layout);
        holder = preview.getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            // Camera.open() takes the first back-facing camera. It throws when the camera is busy
            // or not permitted and returns null when there is none, and both cases end up as a
            // null field.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            // 没有摄像头权限时先申请，回来后 onResume 会再打开一次
            if (Build.VERSION.SDK_INT >= 23 && !askedPermission
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                askedPermission = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            } else {
                Toast.makeText(this, "打不开摄像头", Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        // 页面竖屏时后置摄像头要转 90 度
        camera.setDisplayOrientation((450 - getWindowManager().getDefaultDisplay().getRotation() * 90) % 360);
        Camera.Parameters p = camera.getParameters();
        List<String> focusModes = p.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
        }
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !hasSurface) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        // Falls back to the field when no camera is passed; once closeCamera has run, no frame is
        // decoded.
        if (c == null) c = camera;
        if (c == null || data == null) return;
        Camera.Size size = c.getParameters().getPreviewSize();
        // Skips frames too short for the luminance plane; a 640x480 preview needs at least 307200
        // bytes.
        if (data.length < size.width * size.height) return;
        // NV21 的前 width*height 字节就是亮度
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            // ReaderException is the common parent of ZXing's not-found, checksum and format
            // errors.
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // 这一帧没扫到，等下一帧
        }
        // Detaching first keeps later frames from decoding again and setting a second result while
        // the activity finishes.
        c.setPreviewCallback(null);
        Intent i = new Intent();
        i.putExtra("str", result.getText());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        // Only the preview stops here. onPause releases the camera, and surfaceCreated restarts
        // the preview on a new surface.
        if (camera != null) camera.stopPreview();
    }
}
