/*
 * Opens the device settings of two keys through settings, which goes from the keychain through the
 * key's popup and key settings to the device settings page. For the older gate it moves the pulse
 * picker to its end and expects 2000ms in the picker and 0xffff on the gate. For the received key
 * it waits for the settings to load, then checks that each row that would change the gate is
 * disabled.
 */
package eu.syderio.keychain;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import eu.syderio.keychain.fragments.DeviceSettingsFragment;
import eu.syderio.keychain.fragments.KeySettingsFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static eu.syderio.keychain.KeyExpiryJobTest.receivedKey;
import static eu.syderio.keychain.KeyPopupJobTest.back;
import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.pick;
import static eu.syderio.keychain.KeyPopupJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules under job 11: an older gate keeps its pulse delay in 16 bits, so the picker stops at
 * 2000 ms and the longest pulse is stored as the most the gate holds; a guest reads the settings
 * but can change none.
 */
public class DeviceSettingsRulesTest extends AppRun {

    static final String OLD = "00:0B:57:11:10:01", GUEST = "00:0B:57:11:10:02";

    @Test
    public void olderGateTakesAtMostItsLongestPulseAndAGuestChangesNothing() throws Exception {
        // The old gate reports firmware 2.1 and a delay of 8192, which the page must show as
        // 250ms.
        GateStandIn old = new GateStandIn(OLD, "Old gate", 2, "2.1", "0B571110010000000001", "1234567890ABCD", "121212", 3, false, 8192, false);
        GateStandIn shared = new GateStandIn(GUEST, "Lent gate", 2, "2.5", "0B571110020000000002", "1234567890ABCE", "343434", 3, false, 0, true);
        Gates.install(old, shared);
        ownKey(app, OLD, "Old gate", "121212", "SN1111");
        // The second gate is reached only through a received key with PIN 343434.
        receivedKey(app, GUEST, "343434", "SN1112", false, 0);
        walkthroughSeen();
        start();
        settings(OLD);
        waitFor(() -> "250ms".equals(text(R.id.tvPulseDelaySubtitle)));
        click(R.id.vgPulseDelay);
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pulse_delay_picker")).getDialog();
        SeekBar bar = picker.findViewById(R.id.seekbar_font);
        // Moving to the bar's maximum checks the end of the range without depending on how many
        // steps the bar has.
        bar.setProgress(bar.getMax());
        assertEquals("2000ms", ((TextView) picker.findViewById(R.id.tvValue)).getText().toString());
        picker.findViewById(R.id.btn_ok).performClick();
        // The gate holds 0xffff, the largest value 16 bits can take, while the subtitle shows
        // 2000ms.
        waitFor(() -> old.getDelay() == 0xffff && "2000ms".equals(text(R.id.tvPulseDelaySubtitle)));

        // settings starts by waiting for the keychain page, so back has to lead there.
        back(activity);
        settings(GUEST);
        waitFor(() -> "Lent gate".equals(text(R.id.tvDeviceNameValue)) && activity.findViewById(R.id.vgAutoclose).isShown());
        // Each of the six views is checked on its own. Its resource entry name is the failure
        // message, so a failure names the view.
        for (int id : new int[]{R.id.vgDeviceNamePanel, R.id.vgDeviceMode, R.id.vgAutoclose, R.id.tbAutoclose, R.id.vgRegisterDevice, R.id.tvResetDevice}) {
            assertFalse(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isEnabled());
        }
    }

    /**
     * Each click waits for its page first, since a click made before the page is shown would find
     * no view.
     */
    private void settings(String address) {
        waitForPage(KeychainFragment.class);
        pick(popup(activity, address), R.id.action_settings);
        waitForPage(KeySettingsFragment.class);
        click(R.id.vgDeviceSettings);
        waitForPage(DeviceSettingsFragment.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
