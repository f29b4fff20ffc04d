package com.cylalor.authcontrolmobilehl.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.camera.CameraSource;
import com.cylalor.authcontrolmobilehl.camera.CameraSourcePreview;
import com.cylalor.authcontrolmobilehl.camera.GraphicOverlay;

import java.io.IOException;

/**
 * Activity for the multi-tracker app.  This app detects barcodes and displays
 * the value with the rear facing camera. During detection overlay graphics are
 * drawn to indicate the position, size, and ID of each barcode.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity {

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request code for the camera permission.
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    // Helper objects for detecting taps and pinches.
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    // Initializes the UI and creates the detector pipeline.
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.barcode_capture);

        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        boolean autoCapture = getIntent().getBooleanExtra("AutoCapture", false);

        // With AutoCapture, the first new barcode is returned without a tap. BarcodeTracker calls
        // back through this static field and then clears it.
        if (autoCapture) BarcodeTracker.pendingActivity = this;

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Without the permission, the camera is built later in onRequestPermissionsResult, from
        // the same intent extras.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCamera(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        Toast.makeText(MainActivity.getAppContext(), R.string.barcode_instruction, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a Toast message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When no rationale is due, either on the first request or after the user chose not to be
        // asked again, the request is made at once. Otherwise a toast is shown and the request
        // waits for a tap on the top layout.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };
        findViewById(R.id.topLayout).setOnClickListener(listener);
        Toast.makeText(MainActivity.getAppContext(), R.string.permission_camerarational, Toast.LENGTH_SHORT).show();



    }

    /**
     * Creates and starts the camera.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     *
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(graphicOverlay);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver registers nothing. It only returns the sticky
            // low-storage broadcast if one is currently present.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storageerror, Toast.LENGTH_LONG).show();
            }
        }

        // Creates and starts the camera.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the barcode detector to detect small barcodes
        // at long distances.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector);
        builder.setFacing(0);
        builder.setRequestedPreviewSize(1600, 1024);
        builder.setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setFocusMode(
                    autoFocus ? "continuous-picture" : null);
        }

        builder.setFlashMode(useFlash ? "torch" : null);
        // Building does not start the preview; startPreviewIfReady does that from onResume.
        cameraSource = builder.build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the one after the permission dialog closes. That is when
        // a camera built after a late grant first starts.
        startPreviewIfReady();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            // Stopping keeps cameraSource so the next resume can restart it. Release happens only
            // in onDestroy.
            preview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
        // An auto-capture activity closed before any barcode is no longer waiting for one.
        if (BarcodeTracker.pendingActivity == this) {
            BarcodeTracker.pendingActivity = null;
        }
    }

    /**
     * Callback for responding to a request to take a barcode
     */
    public void returnBarcode(Barcode barcode) {
        // Result code 0 is Activity.RESULT_CANCELED, so callers must check for the Barcode extra
        // rather than expect RESULT_OK.
        Intent resultData = new Intent();
        resultData.putExtra("Barcode", barcode);
        setResult(0, resultData);
        finish();
    }
    /**
     * onTap returns the tapped barcode result to the calling Activity.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     */
    private boolean findBarcodeAt(float rawX, float rawY) {
        // Maps the tap from screen coordinates to the overlay's scale: subtract the overlay's
        // screen offset, then divide by its scale factor. Example: raw x 500, overlay at x 100 and
        // width factor 2.0 give x 200.
        int[] location = new int[2];
        graphicOverlay.getLocationOnScreen(location);

        float x = (rawX - location[0])/graphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1])/graphicOverlay.getHeightScaleFactor();
        float minDistance = Float.MAX_VALUE;
        Barcode barcode=null;
        // A barcode whose box contains the tap wins at once. Otherwise the one with the nearest
        // center is chosen, so any tap returns a barcode whenever at least one is shown.
        for (BarcodeGraphic graphic : graphicOverlay.getGraphics()) {
            Barcode item = graphic.getBarcode();
            if (item.getBoundingBox().contains((int)x, (int)y)) {
                barcode = item;
                break;
            }
            float dx = x - item.getBoundingBox().centerX();
            float dy = y - item.getBoundingBox().centerY();
            float distance = (dx*dx) + (dy*dy); // just need to be able to compare to find the smallest one.
            if (distance < minDistance) {
                minDistance = distance;
                barcode = item;
            }
        }
        if (barcode != null) {
            Intent resultData = new Intent();
            resultData.putExtra("Barcode", barcode);
            setResult(0, resultData);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Callback for the result from requesting camera permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other request codes go to the superclass so that fragments still receive their results.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array means the request was interrupted, and it is handled the same as a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            startCamera(getIntent().getBooleanExtra("AutoFocus", false),  getIntent().getBooleanExtra("UseFlash", false) );
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // After denial the activity ends without setting a result or the Barcode extra.
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.permission_cameraok, listener)
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors must see every event. Storing the results in locals stops || from
        // skipping the second detector.
        boolean b = scaleDetector.onTouchEvent(e);

        boolean c = gestureDetector.onTouchEvent(e);

        return b || c || super.onTouchEvent(e);
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startPreviewIfReady() {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(getApplicationContext());
        // A non-zero status shows the returned dialog, but the camera start below is still
        // attempted.
        if (code != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS).show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);

            } catch (IOException e) {
                // After a failed start the source is released and dropped, so later resumes skip
                // it until the activity is created again.
                cameraSource.release();
                cameraSource = null;
            }
        }

    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap that matches no barcode falls through to the default handler.
            return findBarcodeAt(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         *         as handled. If an event was not handled, the detector
         *         will continue to accumulate movement until an event is
         *         handled. This can be useful if an application, for example,
         *         only wants to update scaling factors if the change is
         *         greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep accumulating, so onScaleEnd gets the factor
            // for the whole gesture.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         *         this gesture. For example, if a gesture is beginning
         *         with a focal point outside of a region where it makes
         *         sense, onScaleBegin() may return false to ignore the
         *         rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         * <p/>
         * <p/>
         *
         * @param detector The detector reporting the event - use this to
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once, at the end of the gesture, using the factor accumulated since
            // onScaleBegin. A camera that failed to start has no source to zoom.
            if (cameraSource != null) {
                cameraSource.zoom(detector.getScaleFactor());
            }
        }
    }
}
