/*
 * Exercises QR provisioning end to end under Robolectric. MainActivity's QR button starts
 * BarcodeCaptureActivity for a result. The test fakes a camera, a preview surface and the
 * detector's output, then feeds the returned barcode back to MainActivity. qr() builds each
 * barcode with its payload in Base64 and two corner points forming a box, and detect() pushes the
 * barcodes into every processor the detector holds, found through reflection. The static pending
 * capture is cleared before each test, and later tests cover a missing camera, a denied permission
 * and a camera that fails on resume.
 */
package com.cylalor.authcontrolmobilehl;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Base64;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cylalor.authcontrolmobilehl.barcode.BarcodeCaptureActivity;
import com.cylalor.authcontrolmobilehl.camera.GraphicOverlay;
import com.cylalor.authcontrolmobilehl.fragment.OtcFragment;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrProvisioningTest extends AppTestBase {
    /**
     * Site, user and code follow the fixed path prefix that the app accepts.
     */
    private static final String QR = "https://smc.vendor-a.example/smc/complete/" + SITE + "/" + USER + "/" + CODE;

    @Before // a capture screen left from an earlier test would still be waiting
    public void noWaitingCapture() throws Exception {
        // A static field outlives a test within one JVM, so it is reset through reflection.
        ReflectionHelpers.setStaticField(Class.forName("com.cylalor.authcontrolmobilehl.barcode.BarcodeTracker"), "pendingActivity", null);
    }

    @Test
    public void scannedQrCodeProvisions() throws Exception {
        server.addSite(SITE, false, false, true, true);
        MainActivity app = startApp();
        Intent scan = tapQrButton(app);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // With AutoCapture, the first detected barcode is returned at once.
        assertTrue(scan.getBooleanExtra("AutoCapture", false));

        BarcodeCaptureActivity capture = startCapture(scan);
        // Camera 0, the back-facing one added in startCapture, is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With AutoCapture, one barcode in the box from x 0 to 100 is enough to finish the screen.
        detect(capture, qr(QR, 0, 100));
        assertTrue(capture.isFinishing());

        // Hands the capture's result code and intent back to MainActivity, as the platform would.
        shadowOf(app).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle(1);
        assertEquals(string(R.string.provisioning_success), toast());
        assertTrue(screen(app) instanceof OtcFragment);
        assertEquals(PUSH_TOKEN, server.getLastProvisionPushId());
    }

    /** Without AutoCapture the tapped barcode is returned; unscaled, the tap would fall in the left one. */
    @Test
    public void tapReturnsTheBarcodeUnderTheFinger() throws Exception {
        Intent scan = tapQrButton(startApp()).putExtra("AutoCapture", false);
        BarcodeCaptureActivity capture = startCapture(scan);
        // Two boxes side by side: "left" spans x 0 to 300 and "right" spans 300 to 400; without
        // AutoCapture nothing is returned yet.
        detect(capture, qr("left", 0, 300), qr("right", 300, 400));
        assertFalse(capture.isFinishing());

        GraphicOverlay<?> overlay = capture.findViewById(R.id.graphicOverlay);
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        // Preview coordinates 350,150 are scaled to view pixels and offset by the overlay's
        // position on screen, so the tap lands in the right box.
        float x = at[0] + 350 * overlay.getWidthScaleFactor(), y = at[1] + 150 * overlay.getHeightScaleFactor();
        long now = SystemClock.uptimeMillis();
        capture.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point form a single tap.
        capture.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1);
        assertTrue(capture.isFinishing());
        Barcode chosen = shadowOf(capture).getResultIntent().getParcelableExtra("Barcode");
        // rawValue holds the payload in Base64, so decoding it gives back the text.
        assertEquals("right", new String(Base64.decode(chosen.rawValue, Base64.DEFAULT)));
    }

    /** Bad payloads are refused without asking the server; %20 (QR) and %5C (provisioning) decode in the user name. */
    @Test
    public void qrPayloads() {
        server.addSite(SITE, false, false, true, true);
        // A user name containing a backslash and a space, registered so the escaped payload below
        // can succeed.
        server.addUser("dom\\john smith", CODE);
        MainActivity app = startApp();
        String smc = "https://smc.vendor-a.example/smc/complete/" + SITE + "/";
        // Refused payloads: not a URL, a different host, and an extra path segment after the code.
        for (String payload : new String[]{"hello", smc.replace("vendor-a", "other") + USER + "/" + CODE, QR + "/extra"}) {
            // Result code 0 is passed and the payload is still checked, so the barcode extra is
            // read whatever the result code.
            shadowOf(app).receiveResult(tapQrButton(app), 0, new Intent().putExtra("Barcode", qr(payload, 0, 100)));
            assertTrue(payload, toast().startsWith(string(R.string.not_provisionedbadqrcode)));
        }
        // None of the refused payloads reached the server.
        assertNull(server.getLastProvisionPushId());
        shadowOf(app).receiveResult(tapQrButton(app), 0,
                new Intent().putExtra("Barcode", qr(smc + "dom%5Cjohn%20smith/" + CODE, 0, 100)));
        assertEquals(string(R.string.provisioning_success), toast());
    }

    /** Without a camera nothing starts; permission asked and denied: the dialog, then no result (no QR code). */
    @Test
    public void missingCameraAndDeniedPermission() {
        MainActivity app = startApp();
        // Without the camera feature, the button only shows a toast and starts nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        app.findViewById(R.id.buttonQRCode).performClick();
        assertEquals(string(R.string.barcode_nocamera), toast());
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        // tapQrButton turns the camera feature back on.
        Intent scan = tapQrButton(app);
        // The permission has not been granted, so setup asks for it.
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(capture).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers the request as denied, which shows the dialog.
        capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button finishes the capture screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1);
        assertTrue(capture.isFinishing());
        shadowOf(app).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The result holds no barcode, so MainActivity reports that there is no QR code.
        assertEquals(string(R.string.barcode_noqrcode), toast());
    }

    /** No camera to start on resume: the source is dropped, and a pinch then zooms nothing. */
    @Test
    public void pinchAfterCameraFailedToStart() {
        Intent scan = tapQrButton(startApp());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Unlike startCapture, no camera info is added here, so the camera cannot start.
        ActivityController<BarcodeCaptureActivity> controller = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
        BarcodeCaptureActivity capture = controller.get();
        createSurface(capture);
        // Resuming again tries to start the source, and the failure leaves it null.
        controller.pause().resume();
        assertNull(ReflectionHelpers.getField(capture, "cameraSource"));
        ScaleGestureDetector pinch = ReflectionHelpers.getField(capture, "scaleDetector");
        // A scale factor of 2 followed by scale end would zoom; with no source, the handler must
        // do nothing and must not finish the screen.
        shadowOf(pinch).setScaleFactor(2f);
        shadowOf(pinch).getListener().onScaleEnd(pinch);
        assertFalse(capture.isFinishing());
    }

    private static Intent tapQrButton(MainActivity app) {
        // The feature is set on every call, so an earlier call that turned it off does not carry
        // over.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        app.findViewById(R.id.buttonQRCode).performClick();
        // The intent of the activity that the click started for a result.
        return shadowOf(app).getNextStartedActivityForResult().intent;
    }

    /** The capture screen, camera allowed and present, once its preview surface exists. */
    private static BarcodeCaptureActivity startCapture(Intent scan) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing 0: back
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // The preview surface is created only after setup, as happens once the view is on screen.
        createSurface(capture);
        return capture;
    }

    private static void createSurface(BarcodeCaptureActivity capture) {
        // The preview's first child is the SurfaceView whose fake holder collects the callbacks.
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(R.id.preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Calls surfaceCreated on every registered callback, as the platform does when the
            // surface appears.
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** Hands the barcodes to the processor on the activity's detector, as the detector does per frame. */
    @SuppressWarnings("unchecked")
    private static void detect(BarcodeCaptureActivity capture, Barcode... barcodes) throws Exception {
        // The detector is reached through the camera source's fields.
        Object detector = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraSource"), "detector");
        SparseArray<Barcode> items = new SparseArray<>();
        // The detections are keyed 0 to n-1.
        for (int i = 0; i < barcodes.length; i++) items.put(i, barcodes[i]);
        // Every Detector field of the Processor type is found through reflection and given the
        // detections.
        for (Field field : Detector.class.getDeclaredFields()) {
            if (field.getType() != Detector.Processor.class) continue;
            field.setAccessible(true);
            ((Detector.Processor<Barcode>) field.get(detector))
                    .receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        }
    }

    private static Barcode qr(String payload, int left, int right) {
        Barcode barcode = new Barcode();
        // The same Base64 text goes into rawValue and displayValue; NO_WRAP keeps it on one line.
        barcode.rawValue = barcode.displayValue = Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP);
        // The two corners span x from left to right and y from 100 to 200; the tap test depends on
        // this box.
        barcode.cornerPoints = new Point[]{new Point(left, 100), new Point(right, 200)};
        return barcode;
    }
}
