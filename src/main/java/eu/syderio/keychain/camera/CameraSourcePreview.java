/*
 * Two events can arrive in either order: the owner's start request and the creation of the
 * surface. Each sets its own flag and then calls startIfReady, which starts the camera source on
 * the surface holder only once both flags hold and a source is set. The request flag is cleared
 * after a successful start, so a later surface re-creation does not restart the source by itself.
 */
package eu.syderio.keychain.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import eu.syderio.general.L;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView that fills this view. A start requested before
 * the surface exists is carried out once the surface is created.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Runs on the UI thread; the IOException is logged here because the callback
                // cannot throw it.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    L.logw(CameraSourcePreview.class, "Could not start camera source: %s", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared; the camera source is not stopped here.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after start returns; if start throws, the request stays pending and the
            // next surface creation tries again.
            startRequested = false;
        }
    }

    public void stop() {
        startRequested = false;
        // stop cancels a pending request too, so a surface created afterwards starts nothing.
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // The reference is dropped, so nothing can start until start is called with a source
            // again.
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The coordinates are relative to this view, so the surface spans its full width and
        // height.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
