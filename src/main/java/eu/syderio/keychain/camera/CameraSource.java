package eu.syderio.keychain.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Opens the camera facing the requested way, shows its preview on a surface and hands the newest
 * preview frame (NV21) to the detector on a worker thread; frames that arrive while the detector
 * is busy are dropped.
 */
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;

    private Camera camera;
    private Camera.Size previewSize;
    private Thread processingThread;
    private final Object frameLock = new Object();
    private byte[] pendingFrame;
    private boolean active;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * Null keeps the camera's default focus mode.
         */
        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera and starts the preview and the detection; does nothing when already
     * started. Throws IOException when no camera faces the requested way or the surface is refused.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) return this;

        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) id = i;
        }
        if (id < 0) throw new IOException("No camera with facing " + facing);

        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();

        // Closest supported size and fps range to the requested ones; the range is in 1/1000 fps.
        previewSize = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                    < Math.abs(previewSize.width - requestedWidth) + Math.abs(previewSize.height - requestedHeight))
                previewSize = size;
        }
        int fps = (int) (requestedFps * 1000);
        int[] fpsRange = parameters.getSupportedPreviewFpsRange().get(0);
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (Math.abs(fps - range[0]) + Math.abs(fps - range[1]) < Math.abs(fps - fpsRange[0]) + Math.abs(fps - fpsRange[1]))
                fpsRange = range;
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A focus mode the camera does not offer is left out, as setParameters would refuse it.
        if (focusMode != null && parameters.getSupportedFocusModes().contains(focusMode))
            parameters.setFocusMode(focusMode);
        camera.setParameters(parameters);

        // Turns the preview upright for the current screen rotation.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360);

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                synchronized (frameLock) {
                    pendingFrame = data;
                    frameLock.notifyAll();
                }
            }
        });
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();

        active = true;
        processingThread = new Thread(frameProcessor, "CameraSource");
        processingThread.start();
        return this;
    }

    /**
     * Stops the detection and the preview and closes the camera; start can open it again.
     */
    public synchronized void stop() {
        synchronized (frameLock) {
            active = false;
            pendingFrame = null;
            frameLock.notifyAll();
        }
        if (processingThread != null) {
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            processingThread = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    /**
     * The camera's flash mode, or null while the camera is closed or has no flash.
     */
    public synchronized String getFlashMode() {
        return camera != null ? camera.getParameters().getFlashMode() : null;
    }

    public synchronized void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private final Runnable frameProcessor = new Runnable() {
        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (frameLock) {
                    while (active && pendingFrame == null) {
                        try {
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) return;
                    data = pendingFrame;
                    pendingFrame = null;
                }
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                        .build());
            }
        }
    };
}
