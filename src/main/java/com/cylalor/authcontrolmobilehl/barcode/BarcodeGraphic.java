package com.cylalor.authcontrolmobilehl.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cylalor.authcontrolmobilehl.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Graphic instance for rendering barcode position, size, and ID within an associated graphic
 *
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
    };

    /**
     * Shared by all instances, so each new graphic takes the next color in turn.
     */
    private static int colorIndex = 0;

    private Paint strokePaint;
    private Paint textPaint;
    private volatile Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        // The index is incremented before use, so the colors run CYAN, GREEN, BLUE and then
        // repeat.
        colorIndex = (colorIndex + 1) % COLORS.length;
        int color = COLORS[ colorIndex ];
        strokePaint = new Paint();
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);

// Set up the paint with which to draw the text.
        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTextSize(36.0f);
    }

    public void setId(int id) {
    }

    public Barcode getBarcode() {
        return barcode;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void setBarcode(Barcode barcode) {
        this.barcode = barcode;
        // postInvalidate may be called from any thread, so this setter need not run on the UI
        // thread.
        postInvalidate();
    }

    /**
     * Draws the barcode annotations for position, size, and raw value on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // The volatile field is read once, so a concurrent setBarcode cannot swap the barcode in
        // the middle of a draw.
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Each edge goes through the overlay's scaling, the same scaling that findBarcodeAt
        // divides out when matching taps.
        rect.left = scaleX(rect.left);
        rect.top = scaleY(rect.top);
        rect.right = scaleX(rect.right);
        rect.bottom = scaleY(rect.bottom);
        canvas.drawRect(rect, strokePaint);

        // Draws a label at the bottom of the barcode indicate the barcode value that was detected.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }
}
