/*
 * Opens the QR page with a gate bundle whose is_puk_set is false, switches to manual entry, and
 * checks how PukManualFragment validates what is typed. A malformed code is rejected first. A
 * valid code then makes the page ask for a repeat, and a mismatching repeat is refused. Matching
 * entries finally lead to ChangePinFragment with the code, the gate's address and puk_mode 2. Each
 * call to enter is one submission, because it sets the field and presses Next.
 */
package eu.syderio.keychain;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.junit.Test;

import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.PukManualFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;

import static org.junit.Assert.assertEquals;

/** Job 4: the PUK typed by hand, checked, and typed twice for a gate that has none yet. */
public class PukManualJobTest extends AppRun {

    @Test
    public void aNewGatesPukIsTypedTwiceThenHandedOn() throws Exception {
        walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        // the bundle SearchDeviceFragment hands to the QR page for a gate without a PUK
        Bundle gate = new Bundle();
        gate.putString("device_address", "AA:BB:CC:00:00:01");
        gate.putString("device_name", "Garage");
        gate.putBoolean("is_puk_set", false);
        gate.putString("source", SearchDeviceFragment.class.getName());
        activity.getFragmentHelper().nextPage(QrScanFragment.class, gate);
        waitForPage(QrScanFragment.class);
        click(R.id.tvManual);
        waitForPage(PukManualFragment.class);

        TextInputLayout til = activity.findViewById(R.id.tilPukCode);
        enter("ABC");
        // Three characters are rejected outright as an invalid PUK, before any confirmation step.
        assertEquals(activity.getString(R.string.error_invalid_PUK_code), til.getError().toString());
        enter("abcdefghij0000");
        // The lowercase 14-character code passes the format check. Because the gate has no PUK
        // yet, the page asks for the code again and clears the field.
        assertEquals(activity.getString(R.string.error_Please_give_PUK_code_again), til.getError().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.etPuk)).getText().toString());
        enter("ABCDEFGHIJ0001");
        assertEquals(activity.getString(R.string.error_PUK_codes_does_not_match), til.getError().toString());
        // After the mismatch the page stays open; the two identical entries that follow lead on to
        // ChangePinFragment.
        enter("ABCDEFGHIJ0000");
        enter("ABCDEFGHIJ0000");
        waitForPage(ChangePinFragment.class);
        Bundle handed = page().getArguments();
        assertEquals("ABCDEFGHIJ0000", handed.getString("puk_code"));
        assertEquals("AA:BB:CC:00:00:01", handed.getString("device_address"));
        // Typed entry hands on puk_mode 2, whereas a scanned code in QrScanJobTest hands on 1.
        assertEquals(2, handed.getInt("puk_mode"));
    }

    /**
     * The field is looked up again on every call, since the page clears and reuses it between
     * submissions.
     */
    private void enter(String puk) {
        ((EditText) activity.findViewById(R.id.etPuk)).setText(puk);
        click(R.id.tvNext);
    }
}
