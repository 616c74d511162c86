/*
 * Scans barcodes with the device camera and returns the first one read to the caller as the Intent
 * data Uri with result code 90. An empty Uri is returned instead when the camera permission is
 * denied or the camera fails to start. Views are built once the permission is held; after that,
 * each onResume builds a new detector and camera source, and onPause releases the source. The
 * camera itself starts from a SurfaceHolder callback, so it runs only while the preview surface
 * exists.
 */
package com.zallazo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class ScannedBarcodeActivity extends AppCompatActivity {

    SurfaceView surfaceView;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    TextView txtBarcodeValue;
    /**
     * Request code matched in onRequestPermissionsResult, so other permission results are ignored.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Last barcode value read; it becomes the result Uri.
     */
    String intentData = "";
    /**
     * status turns true once the views exist. pendingResume records an onResume that came before
     * that and has not been followed by a pause. initViews then starts the detectors itself; after
     * a pause, such as the permission dialog's, the next onResume starts them.
     */
    boolean status = false, pendingResume = false;
    private SurfaceHolder.Callback surfaceCallback;
    /**
     * Set and cleared by the surface callback; it lets a rebuilt camera source start on a surface
     * that already exists.
     */
    private boolean surfaceAlive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the permission, no views are built until the user grants it in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initViews();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }

    }

    private void initViews() {
        status = true;
        setContentView(R.layout.activity_scan_qr_code);
        txtBarcodeValue = findViewById(R.id.txtBarcodeValue);
        surfaceView = findViewById(R.id.surfaceView);
        txtBarcodeValue.setVisibility(View.INVISIBLE);
        if (pendingResume) {
            initialiseDetectorsAndSources();
        }
    }

    private void initialiseDetectorsAndSources() {

        Toast.makeText(getApplicationContext(), "Barcode scanner started", Toast.LENGTH_SHORT).show();

        // Accepts every barcode format the detector knows.
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // Built afresh on each resume once the views exist, after onPause released the previous
        // one; the preview size is only requested, and autofocus is asked for.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        // The camera can only start once the surface exists, and it is stopped when the surface
        // goes away. The callback is added once and works on the current camera source, so a
        // source built while the surface is still there starts at once.
        if (surfaceCallback != null) {
            if (surfaceAlive) {
                surfaceCallback.surfaceCreated(surfaceView.getHolder());
            }
        } else {
            surfaceCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    surfaceAlive = true;
                    try {
                        // The permission is checked again here because it can be revoked while the
                        // activity is paused.
                        if (ActivityCompat.checkSelfPermission(ScannedBarcodeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                            cameraSource.start(surfaceView.getHolder());
                        } else {
                            ActivityCompat.requestPermissions(ScannedBarcodeActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    } catch (IOException e) {
                        Log.e("ScannedBarcode", "IOException " + e.getMessage());
                        e.printStackTrace();
                        // Without a camera nothing can be scanned: an empty Uri tells the caller so.
                        Intent svIntent = new Intent();
                        svIntent.setData(Uri.parse(""));
                        setResult(90, svIntent);
                        finish();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    surfaceAlive = false;
                    // Only stops the preview; the source is released in onPause.
                    cameraSource.stop();
                }
            };
            surfaceView.getHolder().addCallback(surfaceCallback);
        }


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // receiveDetections runs on the detector's thread, so the result is posted to the
                // text view to run on the main thread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0) {

                    txtBarcodeValue.post(new Runnable() {
                        @Override
                        public void run() {
                            txtBarcodeValue.removeCallbacks(null);
                            txtBarcodeValue.setText(intentData);
                            // Only the first barcode in the frame is used, and its displayValue is
                            // parsed as the result Uri.
                            intentData = barcodes.valueAt(0).displayValue;
                            Intent svIntent = new Intent();
                            svIntent.setData(Uri.parse(intentData));
                            setResult(90, svIntent);
                            finish();
                        }
                    });

                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults means the request was cancelled, which is handled like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initViews();
            } else {
                Intent svIntent = new Intent();
                svIntent.setData(Uri.parse(""));
                setResult(90, svIntent);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A resume that came before the views is over; the next onResume starts the detectors.
        pendingResume = false;
        try {
            // cameraSource is still null when the pause comes before any detector was built, as
            // with the permission dialog; the catch keeps that from ending onPause.
            cameraSource.release();
        } catch (Exception e) {
            Log.e("ScannerBarcode", "Exception " + e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the views exist, the resume is only recorded, and initViews then starts the
        // detectors.
        if (status) {
            initialiseDetectorsAndSources();
        } else {
            pendingResume = true;
        }
    }


}
