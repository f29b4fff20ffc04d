package com.cylalor.authcontrolmobilehl.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import com.cylalor.authcontrolmobilehl.camera.GraphicOverlay;

/**
 * Generic tracker which is used for tracking or reading a barcode (and can really be used for
 * any type of item).  This is used to receive newly detected items, add a graphical representation
 * to an overlay, update the graphics as the item changes, and remove the graphics when the item
 * goes away.
 */
class BarcodeTracker extends Tracker<Barcode> {

    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeGraphic graphic;

    /**
     * Static handoff set by BarcodeCaptureActivity when AutoCapture is on. It holds at most one
     * waiting activity.
     */
    public static BarcodeCaptureActivity pendingActivity;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        this.overlay = overlay;
        this.graphic = graphic;
    }

    /**
     * Start tracking the detected item instance within the item overlay.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        // Only the first new barcode is returned. After that the field is null and later barcodes
        // are only drawn.
        if (pendingActivity == null) return;
        pendingActivity.returnBarcode(item);
        // Cleared after the handoff so the same activity is never given a second barcode.
        pendingActivity = null;
    }

    /**
     * Update the position/characteristics of the item within the overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // The graphic is added again on every update, which restores it after a missed frame
        // removed it. The overlay must accept repeated adds of the same graphic.
        overlay.add(graphic);
        graphic.setBarcode(item);
    }

    /**
     * Hide the graphic when the corresponding object was not detected.  This can happen for
     * intermediate frames temporarily, for example if the object was momentarily blocked from
     * view.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.remove(graphic);
    }

    /**
     * Called when the item is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
