/*
 * Shows the camera preview on a surface and feeds its frames to a detector on one background
 * thread. The Builder fills in a private instance, and start() opens the camera with the requested
 * facing, applies the nearest supported size and frame rate and any supported focus and flash
 * mode, sets the rotation, and gives the camera four preview buffers. The camera's callback thread
 * stores each new frame in FrameProcessor under its lock, and the processing thread takes it, runs
 * the detector and hands the buffer back. stop() ends that thread before it releases the camera,
 * and release() also frees the detector.
 */
package com.cylalor.authcontrolmobilehl.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and hands its frames to a detector.  Frames are processed on a single
 * background thread, which always takes the most recent frame: frames arriving while the detector
 * is busy replace the one waiting, so the detector never falls behind the camera.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    /**
     * These equal the Camera.CameraInfo values, so findCameraId can compare them with
     * CameraInfo.facing directly and the overlay can be given them unchanged.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // Preview buffers given to the camera: one being processed, one waiting, and two for the
    // camera to fill.
    private static final int BUFFER_COUNT = 4;

    /**
     * Used only by applyRotation, to reach the window manager.
     */
    private Context context;
    /**
     * Receives every processed frame. It is set to null by release(), which is how a second
     * release() knows to skip it.
     */
    private Detector<?> detector;

    private int facing = CAMERA_FACING_BACK;
    // Zero means not requested: the camera's own default is kept.
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    /**
     * Frames per second. closestFpsRange multiplies it by 1000 to match the camera's units, and
     * zero or less keeps the camera's default.
     */
    private float requestedFps;
    // Null means not requested.
    private String focusMode;
    private String flashMode;

    // Set while the preview runs, between start() and stop().
    private Camera camera;
    /**
     * Read back from the parameters after setParameters, so it holds the size the camera actually
     * uses and not the requested one.
     */
    private Camera.Size previewSize;
    private FrameProcessor processor;
    /**
     * Non-null while frames are being processed. stop() tests it to decide whether there is a
     * thread to end.
     */
    private Thread processingThread;

    /**
     * Builds a camera source. Settings not given keep the camera's defaults.
     */
    public static class Builder {
        /**
         * Every setter writes into this one instance, and build() returns it, so each build() call
         * gives back the same object.
         */
        private CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        /**
         * CAMERA_FACING_BACK (the default) or CAMERA_FACING_FRONT.
         */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /**
         * The supported preview size closest to this one is used. Sizes are given in landscape.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /**
         * The supported frame rate range closest to this rate is used.
         */
        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, such as "continuous-picture". Ignored if null or not
         * supported by the camera.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, such as "torch". Ignored if null or not supported by
         * the camera.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Private, so instances come only from the Builder.
     */
    private CameraSource() {
    }

    /**
     * Opens the camera, starts the preview on the given surface and starts feeding frames to the
     * detector. Does nothing if already started.
     *
     * @throws IOException if there is no camera with the requested facing or the surface cannot
     *                     be used. The camera may be open by then: stop() or release() closes it.
     */
    public void start(SurfaceHolder holder) throws IOException {
        // camera is the marker of a started source, so a second start() before stop() keeps the
        // running preview as it is.
        if (camera != null) {
            return;
        }

        // Throws before anything is opened, so when no camera has the requested facing, camera
        // stays null.
        int cameraId = findCameraId();
        // Assigned at once. If a later step throws, camera stays non-null, and further start()
        // calls return at the guard until stop() clears it.
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        // Both sides must be positive. A size that is only half requested leaves the camera's
        // default size in place.
        if (requestedPreviewWidth > 0 && requestedPreviewHeight > 0) {
            // Null only when the camera lists no sizes, and then the default size is kept.
            Camera.Size size = closestPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
        }
        if (requestedFps > 0) {
            int[] range = closestFpsRange(parameters.getSupportedPreviewFpsRange());
            if (range != null) {
                parameters.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                        range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        }
        // isSupported also accepts a null list, which the platform returns for a camera that has
        // no flash, and then the mode is skipped.
        if (isSupported(focusMode, parameters.getSupportedFocusModes())) {
            parameters.setFocusMode(focusMode);
        }
        if (isSupported(flashMode, parameters.getSupportedFlashModes())) {
            parameters.setFlashMode(flashMode);
        }
        // NV21 must match the format FrameProcessor declares to the Frame and the bits per pixel
        // used below to size the buffers.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Must run before setParameters, because it writes the rotation into these parameters and
        // sets the display orientation on the open camera.
        int rotation = applyRotation(cameraId, parameters);
        camera.setParameters(parameters);
        // Read after setParameters, so the buffer size and the frames match what the camera
        // actually uses.
        previewSize = parameters.getPreviewSize();

        // The processor captures this camera and the final size and rotation, so each start()
        // needs a new one.
        processor = new FrameProcessor(camera, previewSize.width, previewSize.height, rotation);
        // NV21 uses 12 bits per pixel. Example: a 640x480 preview gives 640 * 480 * 12 / 8 =
        // 460800 bytes per buffer.
        int bufferSize = previewSize.width * previewSize.height
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // With this callback the camera writes frames only into buffers given by
        // addCallbackBuffer, and it skips frames while it has none free.
        camera.setPreviewCallbackWithBuffer(processor);
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        camera.setPreviewDisplay(holder);

        // Started before the preview, so the thread is already waiting when the first frame
        // arrives.
        processingThread = new Thread(processor, "CameraSource frames");
        processingThread.start();
        camera.startPreview();
    }

    /**
     * Stops the preview and frame processing and closes the camera. The detector is kept, so
     * start() may be called again.
     */
    public void stop() {
        // The processing thread ends before the camera is released, since it hands buffers back
        // to the camera.
        if (processingThread != null) {
            // Wakes the thread if it is waiting. If the detector is running, the thread finishes
            // that frame first and then sees active is false.
            processor.setActive(false);
            try {
                // Waits until the thread has left run(), so no buffer is handed back to a camera
                // that has been released.
                processingThread.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller, and the camera is still closed
                // below.
                Thread.currentThread().interrupt();
            }
            processingThread = null;
            processor = null;
        }
        if (camera != null) {
            camera.stopPreview();
            // Cleared before release(), so no further frames reach the old processor.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be started again. Calling it
     * twice is harmless: BarcodeCaptureActivity and CameraSourcePreview may both release it.
     */
    public void release() {
        stop();
        // Runs after stop(), so the processing thread has ended and cannot be inside receiveFrame
        // when the detector is released.
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }

    /**
     * Multiplies the camera's zoom ratio by the given pinch factor, using the nearest zoom level
     * the camera has. Example: at ratio 1.5, a factor of 2 picks the level closest to ratio 3.
     * Does nothing when the camera is not started or cannot zoom.
     */
    public void zoom(float scale) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        // Ratios are in hundredths, one for each zoom level from 0 to getMaxZoom().
        List<Integer> ratios = parameters.getZoomRatios();
        // getZoom() is the current level and indexes the ratio list. Example: at level 4 with
        // ratio 150 and scale 2, the target is 300.
        float target = ratios.get(parameters.getZoom()) * scale;
        int zoom = 0;
        // Starts from level 0 and replaces it only when a level is strictly closer, so on a tie
        // the lower level wins. A scale below 1 zooms out the same way.
        for (int i = 1; i <= parameters.getMaxZoom(); i++) {
            if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(zoom) - target)) {
                zoom = i;
            }
        }
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    /**
     * Size of the preview frames, in the camera's landscape orientation. Null until started.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Returns the lowest camera id with the requested facing.
     */
    private int findCameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        throw new IOException("No camera with facing " + facing);
    }

    /**
     * Distance is the sum of the width and height differences, and on a tie the size listed first
     * wins. Example: for 1280x720, 1280x960 scores 240 and 1024x768 scores 304, so 1280x960 is
     * picked. Returns null for an empty list.
     */
    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size closest = null;
        int closestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedPreviewWidth)
                    + Math.abs(size.height - requestedPreviewHeight);
            if (diff < closestDiff) {
                closest = size;
                closestDiff = diff;
            }
        }
        return closest;
    }

    /**
     * Picks the range whose ends are together nearest the requested rate. Ranges are in frames
     * per thousand seconds. Example: for 15 fps, (15000, 15000) beats (10000, 30000).
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        // The cast drops any fraction: 29.97 fps becomes 29970.
        int fps = (int) (requestedFps * 1000.0f);
        int[] closest = null;
        int closestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            // As with sizes, a strict comparison keeps the first range listed when two tie.
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < closestDiff) {
                closest = range;
                closestDiff = diff;
            }
        }
        return closest;
    }

    /**
     * True only when a mode was requested and the camera lists it, so a null mode or a null list
     * leaves the parameter unchanged.
     */
    private static boolean isSupported(String mode, List<String> supported) {
        return mode != null && supported != null && supported.contains(mode);
    }

    /**
     * Turns the preview to match the display and returns the rotation of the frames relative to
     * it, as a Frame.ROTATION_ constant for the detector.
     */
    private int applyRotation(int cameraId, Camera.Parameters parameters) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int displayDegrees = windowManager.getDefaultDisplay().getRotation() * 90;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Example: a back camera mounted at 90 degrees on a display at 0 gives frameDegrees 90,
        // and the detector gets 1. A front camera at 270 on a display at 0 gives frameDegrees 270
        // and a preview turned by 90.
        int frameDegrees;
        int previewDegrees;
        if (info.facing == CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so it turns the other way.
            frameDegrees = (info.orientation + displayDegrees) % 360;
            previewDegrees = (360 - frameDegrees) % 360;
        } else {
            // Adding 360 keeps the value non-negative: a camera at 90 on a display at 270 gives
            // (90 - 270 + 360) % 360 = 180.
            frameDegrees = (info.orientation - displayDegrees + 360) % 360;
            previewDegrees = frameDegrees;
        }
        camera.setDisplayOrientation(previewDegrees);
        parameters.setRotation(frameDegrees);
        // Frame.ROTATION_0 to ROTATION_270 are 0 to 3.
        return frameDegrees / 90;
    }

    /**
     * Receives preview frames from the camera and runs the detector on the latest one, on its own
     * thread.
     */
    private class FrameProcessor implements Runnable, Camera.PreviewCallback {
        /**
         * Guards active and the pending fields, which the camera callback thread and the
         * processing thread share.
         */
        private final Object lock = new Object();
        /**
         * Kept so run() can hand buffers back without reading the outer field, which stop() sets
         * to null.
         */
        private final Camera camera;
        private final int width;
        private final int height;
        private final int rotation;
        /**
         * Frame timestamps count from the creation of this processor, that is from start().
         */
        private final long startTimeMillis = SystemClock.elapsedRealtime();

        /**
         * Starts true, so run() waits for frames as soon as it begins.
         */
        private boolean active = true;
        // The frame waiting to be processed, or null.
        private byte[] pendingData;
        /**
         * Goes up on every frame that arrives, dropped ones included, so the ids the detector sees
         * can skip. Example: frames 7 and 8 arrive during one detector call, and the next frame
         * processed has id 8.
         */
        private int pendingId;
        private long pendingTimeMillis;

        FrameProcessor(Camera camera, int width, int height, int rotation) {
            this.camera = camera;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        /**
         * Called by the camera on the thread that opened it. A frame still waiting is dropped and
         * its buffer given back to the camera.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                if (pendingData != null) {
                    // The dropped frame's buffer goes straight back to the camera. Buffers keep
                    // moving this way: at most one waits here and one is in the detector, and the
                    // others stay with the camera.
                    camera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingId++;
                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                // Wakes run() if it is waiting for a frame.
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Frame frame;
                synchronized (lock) {
                    // Waits in a loop, so a wake-up with no frame and still active just waits
                    // again.
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread in the same way as setActive(false).
                            return;
                        }
                    }
                    // Tested after the wait, so once stopped, the thread quits even if a frame is
                    // still waiting.
                    if (!active) {
                        return;
                    }
                    // The buffer is taken and the slot cleared, so the next callback cannot hand
                    // this buffer back to the camera while the detector is using it.
                    data = pendingData;
                    pendingData = null;
                    // Built inside the lock, so the id and timestamp belong to this data and not
                    // to a frame that arrives afterwards.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .setId(pendingId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                }

                // The detector runs outside the lock, so new frames keep arriving meanwhile.
                try {
                    detector.receiveFrame(frame);
                } finally {
                    // In finally, so the buffer goes back to the camera even when the detector
                    // throws. The exception then ends the thread.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
