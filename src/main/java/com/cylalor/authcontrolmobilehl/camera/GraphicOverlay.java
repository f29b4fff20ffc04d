/*
 * Draws graphics positioned in preview frame coordinates over the camera preview, scaled to this
 * view's size. Detector callbacks add and remove graphics from another thread while onDraw runs on
 * the UI thread, so both sides go through the one lock, and changes ask for a redraw through
 * postInvalidate. CameraSourcePreview supplies the frame size once the camera has started, and
 * until then the scale factors are 1.
 */
package com.cylalor.authcontrolmobilehl.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * View which renders a set of graphics on top of the camera preview.  Graphics are given in the
 * coordinates of the preview frames and are scaled to the size of this view when drawn.
 *
 * Graphics are added and removed from the detector's background thread, so every access to the
 * graphics and the preview size goes through one lock.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Shared by the graphic set, the preview size and the facing, so readers never see a
     * half-updated size.
     */
    private final Object lock = new Object();

    /**
     * A set, so that adding a graphic that is already shown keeps a single copy. BarcodeTracker adds
     * its graphic again on every frame. Insertion order is kept, so graphics are drawn in the order
     * they were first added.
     */
    private final Set<T> graphics = new LinkedHashSet<>();

    // Size of the preview frames, as the detector sees them. Zero until the camera has started.
    private int previewWidth;
    private int previewHeight;

    // Facing of the camera the frames come from, as given by CameraSourcePreview.
    private int facing = CameraSource.CAMERA_FACING_BACK;

    /**
     * Base class for an item drawn on the overlay.  Subclasses draw in view coordinates and use
     * scaleX and scaleY to convert from preview frame coordinates.
     */
    public abstract static class Graphic {
        /**
         * The overlay the graphic was created for. Its scale factors are read at draw time, so a
         * later preview size change is picked up.
         */
        private GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic on the overlay's canvas. Called on the UI thread, with the overlay's
         * lock held.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Converts a horizontal distance or position from preview frame coordinates to view
         * coordinates. Example: with 480 pixel wide frames on a 960 pixel wide overlay, 100
         * becomes 200.
         */
        public float scaleX(float horizontal) {
            return horizontal * overlay.getWidthScaleFactor();
        }

        /**
         * Converts a vertical distance or position from preview frame coordinates to view
         * coordinates.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.getHeightScaleFactor();
        }

        /**
         * Asks the overlay to redraw. May be called from any thread.
         */
        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a graphic to the overlay. Adding one that is already there changes nothing.
     */
    public void add(T graphic) {
        // Adding something that is already there keeps the graphic in its first drawing position.
        synchronized (lock) {
            graphics.add(graphic);
        }
        // Called outside the lock. It only queues a redraw, so it is safe to call from the
        // detector thread.
        postInvalidate();
    }

    /**
     * Removes a graphic from the overlay. Removing one that is not there changes nothing.
     */
    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Returns a copy of the graphics currently shown, so callers may iterate it while the detector
     * thread keeps adding and removing.
     */
    public List<T> getGraphics() {
        synchronized (lock) {
            // Copied under the lock, so callers cannot see the set change while they iterate.
            return new ArrayList<>(graphics);
        }
    }

    /**
     * Ratio of this view's width to the preview frame width, or 1 while the preview size is not
     * known yet.
     */
    public float getWidthScaleFactor() {
        synchronized (lock) {
            // Example: a 1080 pixel wide view over 720 pixel wide frames gives 1.5. The view's
            // current width is read on each call, so layout changes take effect on the next draw.
            return previewWidth == 0 ? 1.0f : (float) getWidth() / previewWidth;
        }
    }

    /**
     * Ratio of this view's height to the preview frame height, or 1 while the preview size is not
     * known yet.
     */
    public float getHeightScaleFactor() {
        synchronized (lock) {
            return previewHeight == 0 ? 1.0f : (float) getHeight() / previewHeight;
        }
    }

    /**
     * Sets the size of the frames the graphics' coordinates refer to and the facing of the camera
     * they come from. Called by CameraSourcePreview once the camera has started.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            // Width and height are set together under the lock, so a draw never scales with one
            // new and one old value.
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Draws every graphic, in the order they were added.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the lock for the whole loop makes add and remove from the detector thread wait
        // until the frame is drawn. The loop would otherwise fail if the set changed during it.
        synchronized (lock) {
            for (T graphic : graphics) {
                // Runs with the lock held, so draw must not call back into add or remove from
                // another thread and wait on it.
                graphic.draw(canvas);
            }
        }
    }
}
