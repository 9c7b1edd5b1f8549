/*
 * Checks QrScanFragment with scanned text supplied through CameraStandIn. A text that is not a PUK
 * leaves the manual button unchanged, and the torch menu item toggles the camera's flash mode. The
 * manual button leads to PukManualFragment and back. A valid PUK turns the button into Next, which
 * hands the code on to ChangePinFragment. A second test opens the page where no CameraSource gets
 * created and checks that the torch item still answers. The camera helper reads the page's private
 * mCameraSource field by reflection, so it depends on that field name.
 */
package eu.syderio.keychain;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import eu.syderio.keychain.camera.CameraSource;
import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.PukManualFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the gate's PUK read from its QR code, with the torch and the manual entry button. */
public class QrScanJobTest extends AppRun {

    @Test
    public void readsThePukFromTheQrCodeAfterTorchAndManualEntry() throws Exception {
        // The flash feature is declared before the activity starts, so the page is built on a
        // device that reports a flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Shown before the page opens, so the first frames the scanner sees carry a web link
        // rather than a PUK.
        CameraStandIn.show("https://example.com/not-a-puk");
        walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        // the bundle SearchDeviceFragment hands on for the gate the user tapped
        Bundle gate = new Bundle();
        gate.putString("device_address", "00:07:80:2D:FD:A1");
        gate.putString("device_name", "Garage");
        gate.putInt("model_number_code", 2);
        gate.putString("source", SearchDeviceFragment.class.getName());
        activity.getFragmentHelper().nextPage(QrScanFragment.class, gate);
        waitForPage(QrScanFragment.class);
        // Lets the scanner run on the shown link for two seconds before checking that nothing was
        // accepted.
        idle(2000);
        // a QR code that is no PUK keeps the scan going
        TextView manual = activity.findViewById(R.id.tvManual);
        assertEquals(activity.getString(R.string.btn_ENTER_MANUALLY), manual.getText().toString());

        // Each performIdentifierAction toggles the live CameraSource: the first call sets torch
        // mode and the second sets it back to off.
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_flash, 0));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getFlashMode());
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_flash, 0));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getFlashMode());

        click(R.id.tvManual);
        waitForPage(PukManualFragment.class);
        assertEquals("00:07:80:2D:FD:A1", page().getArguments().getString("device_address"));
        // Back from the manual page returns to the scanner, which must still pick up the next code
        // shown.
        activity.backPress();
        waitForPage(QrScanFragment.class);

        // A 14-character code is accepted as a PUK, unlike the link shown earlier.
        CameraStandIn.show("1234567890ABCD");
        // Detection happens off the test's call, so the test polls until the button text changes
        // to Next.
        waitFor(() -> activity.getString(R.string.btn_NEXT).equals(((TextView) activity.findViewById(R.id.tvManual)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivDetectedOverlay).getVisibility());
        click(R.id.tvManual);
        waitForPage(ChangePinFragment.class);
        Bundle handed = page().getArguments();
        assertEquals("1234567890ABCD", handed.getString("puk_code"));
        assertEquals("00:07:80:2D:FD:A1", handed.getString("device_address"));
        // A scanned PUK hands on puk_mode 1, while the typed path in PukManualJobTest gives 2.
        assertEquals(1, handed.getInt("puk_mode"));
    }

    /** A camera that fails to start leaves the torch item in the menu, and its tap changes nothing. */
    @Test
    public void aCameraThatFailsToStartLeavesTheTorchHarmless() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        Bundle gate = new Bundle();
        gate.putString("device_address", "00:07:80:2D:FD:A1");
        // Only the address is given: no name, model or source.
        activity.getFragmentHelper().nextPage(QrScanFragment.class, gate);
        waitForPage(QrScanFragment.class);
        idle(2000);
        // No CameraSource exists, so the torch tap below has no camera to act on and must still
        // return true.
        assertNull(camera());
        assertTrue(activity.getToolbar().getMenu().performIdentifierAction(R.id.action_flash, 0));
        // Runs the looper briefly so any work the tap posted is executed inside the test.
        idle(100);
    }

    private CameraSource camera() {
        // Returns null when the camera never started, which the second test relies on.
        return ReflectionHelpers.getField(page(), "mCameraSource");
    }
}
