package com.cylalor.authcontrolmobilehl.barcode;

import b.a.a.b.m.d_2;
import b.a.a.b.m.e_2;

import com.cylalor.authcontrolmobilehl.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode.  The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
class BarcodeTrackerFactory implements d_2.b_2<b.a.a.b.m.f.a_2> {
    private GraphicOverlay<BarcodeGraphic> overlay;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay) {
        overlay = barcodeGraphicOverlay;
    }

    @Override
    public e_2<b.a.a.b.m.f.a_2> a(b.a.a.b.m.f.a_2 barcode) {
        BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic);
    }
}
