/*
 * Stand-in for the phone's camera under Robolectric: android.hardware.Camera (through Robolectric's
 * ShadowCamera) whose preview frames show a given text, such as a gate's PUK, as a QR code drawn
 * with ZXing's encoder, and for the window system that creates a SurfaceView's surface when the
 * view is attached (Robolectric never does), so CameraSourcePreview can start the camera.
 *
 * Use: @Config(shadows = {CameraStandIn.class, CameraStandIn.Surfaces.class}), then
 * CameraStandIn.show(puk) before the scan starts. Frames come on the main looper every 1/fps s
 * of the looper's clock while the preview runs, sized and timed by the camera parameters the app set.
 */
package eu.syderio.standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    private static volatile String text;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Puts a back camera (id 0) into the phone and points it at text as a QR code; null shows a
     * plain scene without a code.
     */
    public static void show(String text) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CameraStandIn.text = text;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(nextFrame);
        handler.post(nextFrame);
    }

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing() || isReleased()) return;
            invokePreviewCallback(frame());
            int[] fpsRange = new int[2];
            getParameters().getPreviewFpsRange(fpsRange);
            handler.postDelayed(this, 1000L * 1000 / Math.max(fpsRange[1], 1000));
        }
    };

    /**
     * One NV21 frame of the preview size: a light grey scene with the QR code black in the middle,
     * three quarters of the shorter side wide.
     */
    private byte[] frame() {
        Camera.Size size = getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 200);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix qr;
            try {
                qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h) * 3 / 4, Math.min(w, h) * 3 / 4);
            } catch (WriterException e) {
                throw new IllegalArgumentException(e);
            }
            int left = (w - qr.getWidth()) / 2, top = (h - qr.getHeight()) / 2;
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++)
                    if (qr.get(x, y)) nv21[(top + y) * w + left + x] = 16;
        }
        return nv21;
    }

    /**
     * The window system's part: a SurfaceView's surface is created when the view is attached.
     */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        @Implementation
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks()))
                callback.surfaceCreated(getFakeSurfaceHolder());
        }
    }
}
