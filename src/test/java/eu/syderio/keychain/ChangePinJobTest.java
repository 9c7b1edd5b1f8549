/*
 * Opens ChangePinFragment twice through changePin, with the arguments a QR scan would pass. The
 * first run uses a PUK that does not match the owned gate: the setup error shows, the gate keeps
 * its PIN, nothing is stored, and going back from the scan asks before the setup is left. The
 * second run uses the fresh gate: the PUK's first ten characters become the gate's PUK, a
 * six-digit PIN is written and kept as hex, and the next step opens the wizard for that gate.
 */
package eu.syderio.keychain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import eu.syderio.blelayer.BleManager;
import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.keychain.fragments.WizardFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: taking ownership writes the PUK and a new random PIN to the gate and keeps the PIN. */
public class ChangePinJobTest extends AppRun {

    @Test
    public void writesPukAndNewPinThenRefusesAWrongPuk() throws Exception {
        // The fresh gate has no PUK and no PIN yet. The owned one has both, with PIN 111111.
        GateStandIn fresh = new GateStandIn("00:07:80:2D:FD:A1", "Garage", 2, "3.1", "0A0B0C0D0E0F10111213", null, null, 3, false, 32768, false);
        GateStandIn owned = new GateStandIn("00:07:80:2D:FD:A2", "Yard", 2, "2.5", "00112233445566778899", "5555566666ABCD", "111111", 3, false, 0, false);
        Gates.install(fresh, owned);
        PreferenceHelper prefs = walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);

        // a wrong PUK sends the user back to the scan, which asks before the setup is left
        Bundle scan = new Bundle();
        scan.putString("device_address", owned.getAddress());
        activity.getFragmentHelper().nextPage(QrScanFragment.class, scan);
        waitForPage(QrScanFragment.class);
        // This PUK differs from the owned gate's PUK in one digit of its first ten characters.
        changePin(owned.getAddress(), "5555566667ABCD");
        waitFor(() -> activity.findViewById(R.id.tvSetupError).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.btn_SCAN_QR), ((TextView) activity.findViewById(R.id.tvTryAgain)).getText().toString());
        // A refused PUK leaves the gate's PIN as it was and keeps no PIN for the address.
        assertEquals("111111", owned.getPin());
        assertEquals("", prefs.getPinCodeHex(owned.getAddress()));
        // Try again returns to the scan page. A back press there shows the confirmation, and its
        // positive button leads back to the keychain.
        click(R.id.tvTryAgain);
        waitForPage(QrScanFragment.class);
        activity.backPress();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_intercept_process_desc), ((TextView) stop.findViewById(android.R.id.message)).getText().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPage(KeychainFragment.class);

        changePin(fresh.getAddress(), "2468013579ABCD");
        waitFor(() -> activity.findViewById(R.id.tvTryAgain).getVisibility() == View.VISIBLE);
        // Success shows as the try-again button becoming visible while the setup error stays
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tvSetupError).getVisibility());
        // Only the first ten of the fourteen characters passed as puk_code end up as the gate's
        // PUK.
        assertEquals("2468013579", fresh.getPuk());
        assertTrue(fresh.getPin().matches("[0-9]{6}"));
        // The kept PIN is the hex of its UTF-8 bytes, so six digits give twelve hex characters.
        assertEquals(BleManager.bytesToHex(fresh.getPin().getBytes(StandardCharsets.UTF_8)), prefs.getPinCodeHex(fresh.getAddress()));

        // After success the same button moves on to the wizard. The wizard gets the gate's address
        // and the serial number the gate was built with.
        click(R.id.tvTryAgain);
        waitForPage(WizardFragment.class);
        assertEquals(fresh.getAddress(), page().getArguments().getString("device_address"));
        assertEquals("0A0B0C0D0E0F10111213", page().getArguments().getString("serial_number"));
    }

    /** Opens the page as the QR scan hands a read PUK on. */
    private void changePin(String address, String puk) throws Exception {
        // These arguments follow the QR route: puk_mode 1, source SearchDeviceFragment, and model
        // code 2, the model both gates here are built with.
        Bundle args = new Bundle();
        args.putString("device_address", address);
        args.putInt("model_number_code", 2);
        args.putString("puk_code", puk);
        args.putInt("puk_mode", 1);
        args.putString("source", SearchDeviceFragment.class.getName());
        activity.getFragmentHelper().nextPage(ChangePinFragment.class, args);
        waitForPage(ChangePinFragment.class);
    }
}
