/*
 * Lays a SurfaceView under any child views and starts a CameraSource on it only when a start has
 * been asked for and the surface exists, whichever comes last. start() stores the source and the
 * overlay and raises a flag, and the surface callback tracks whether the surface exists. Both call
 * startIfReady, which clears the flag, starts the camera and gives the overlay the preview size
 * turned to the screen orientation. stop() and release() pass through to the camera source.
 */
package com.cylalor.authcontrolmobilehl.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * View group holding the surface the camera preview is drawn on.  Starting is requested with
 * start() and happens as soon as the surface exists: at once if it already does, otherwise when
 * the surface is created.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    /**
     * Created in the constructor and never replaced. Its holder is both what the camera draws on
     * and where the surface callbacks come from.
     */
    private SurfaceView surfaceView;

    // Set by start() and cleared once the camera is started, so a start is attempted only once
    // per request.
    private boolean startRequested;
    // True between surfaceCreated and surfaceDestroyed.
    private boolean surfaceAvailable;

    /**
     * Kept after stop() so a later start can reuse it, and set to null by release(), so a second
     * release() does nothing.
     */
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        // The surface view is the first child. Children declared in XML, such as the graphic
        // overlay, are added after it and so are drawn on top of the preview.
        addView(surfaceView);
    }

    /**
     * Starts the camera source on this preview's surface, now if the surface exists, else when it
     * is created.  Once started, the overlay is given the preview size and the camera facing.
     *
     * @throws IOException if the camera could not be started now. A start delayed until the
     *                     surface exists logs its failure instead.
     */
    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        // Stored before the check, because if the surface does not exist yet, the start runs later
        // from surfaceCreated with these values.
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    /**
     * Stops the camera. The camera source is kept, so start() may be called again.
     */
    public void stop() {
        // Cleared first, so a surface created after stop() does not restart the camera.
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Stops the camera and releases the camera source along with its detector.
     */
    public void release() {
        // After this, a start needs a new camera source.
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Both conditions must hold: start() supplies the request and surfaceCreated supplies the
        // surface, and whichever comes second does the start.
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        // Cleared first, so that a failed start is not retried on the next surfaceCreated with a
        // source the caller has released.
        startRequested = false;
        // If this throws, the overlay is not updated and keeps its previous size and facing.
        cameraSource.start(surfaceView.getHolder());

        // Camera preview sizes are given in landscape. The detector sees frames rotated upright,
        // so in portrait the overlay gets the size the other way round. Example: a 1600x1024
        // preview gives an overlay size of 1024x1600 in portrait.
        Camera.Size size = cameraSource.getPreviewSize();
        // max and min give landscape order whatever order the camera reports, so the portrait swap
        // below is always correct.
        int width = Math.max(size.width, size.height);
        int height = Math.min(size.width, size.height);
        if (isPortrait()) {
            int swap = width;
            width = height;
            height = swap;
        }
        // Sets the scale of every graphic, which is frame size to view size.
        overlay.setCameraInfo(width, height, cameraSource.getCameraFacing());
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Gives every child, the surface view and any overlay declared inside this view, the whole
     * area of this view. The preview is stretched to fill it, and the overlay's scale factors
     * follow the same stretch.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Sizes are relative to this view, so children are placed from 0, 0.
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // EXACTLY forces each child to this view's full size, whatever size it asks for.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(0, 0, width, height);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Set before startIfReady, which needs it to go ahead with a pending start.
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // This callback cannot throw a checked exception, so a delayed start that fails is
                // only logged.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is cleared. The camera keeps running until stop() or release() is
            // called.
            surfaceAvailable = false;
        }
    }
}
