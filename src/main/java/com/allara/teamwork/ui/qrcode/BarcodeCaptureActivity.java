package com.allara.teamwork.ui.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import unnamed.BarcodeResult;
import unnamed.PermissionHelper;

/**
 * Scans a code with the camera. The camera's preview frames are decoded until one holds a code;
 * the activity then returns result code 0 with the code under "Barcode". With "VerifyDomain", a
 * code whose URL is not on that domain returns result code 0 without a code, and a code on it comes
 * back with the domain it was checked against.
 */
public class BarcodeCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_VERIFY_DOMAIN = "VerifyDomain";
    public static final String EXTRA_BARCODE = "Barcode";

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private String verifyDomain;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Size previewSize;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyDomain = getIntent().getStringExtra(EXTRA_VERIFY_DOMAIN);

        setContentView(R.layout.activity_barcode_capture);
        setActivityTitle(getString(R.string.title_scan_code));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SurfaceView preview = (SurfaceView) findViewById(R.id.barcode_preview);
        preview.getHolder().addCallback(this);

        if (!PermissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
            PermissionHelper.requestPermissions(this, PermissionHelper.getCameraPermissions(), REQUEST_CAMERA_PERMISSION, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (PermissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
                startCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        stopCamera();
    }

    /**
     * Starts once the preview surface exists and the camera may be used.
     */
    private void startCamera() {
        if (camera != null || surfaceHolder == null || isFinishing()
                || !PermissionHelper.hasPermissions(this, PermissionHelper.getCameraPermissions())) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null && sizes.size() > 0) {
                parameters.setPreviewSize(sizes.get(0).width, sizes.get(0).height);
                camera.setParameters(parameters);
            }
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Each preview frame (NV21: the luminance plane first) is searched for a code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || previewSize == null || isFinishing()) {
            return;
        }
        int width = previewSize.width;
        int height = previewSize.height;
        if (data.length < width * height) {
            return;
        }
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        onCodeFound(result.getText());
    }

    private void onCodeFound(String contents) {
        stopCamera();
        Intent data = new Intent();
        if (isOnVerifyDomain(contents)) {
            data.putExtra(EXTRA_BARCODE, new BarcodeResult(contents));
            data.putExtra(EXTRA_VERIFY_DOMAIN, verifyDomain);
        }
        setResult(0, data);
        finish();
    }

    /**
     * Without a verify domain every code is accepted. With one, the code must be a URL whose host
     * is that domain or one of its subdomains.
     */
    private boolean isOnVerifyDomain(String contents) {
        if (TextUtils.isEmpty(verifyDomain)) {
            return true;
        }
        String host = Uri.parse(contents).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        String domain = verifyDomain.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
