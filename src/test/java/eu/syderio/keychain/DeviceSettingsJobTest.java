/*
 * Walks through the device settings of an owned key, reached from the key's popup menu. It waits
 * for the settings read from the gate, then changes the name, pulse delay, device mode and
 * auto-close, checking each on the gate itself and on screen. A local receiver records batch-done
 * broadcasts, so the read batch is seen to finish exactly once. The registration row must start an
 * activity carrying the key's serial number. Reset goes through the QR scan, whose camera shows
 * the gate's PUK, to ChangePinFragment, which sets a new PIN and stores it.
 */
package eu.syderio.keychain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.syderio.blelayer.BleManager;
import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.DeviceSettingsFragment;
import eu.syderio.keychain.fragments.KeySettingsFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.CameraStandIn;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.pick;
import static eu.syderio.keychain.KeyPopupJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the gate's own settings, read from it and written to it; register in the browser; reset with the PUK to a new PIN. */
public class DeviceSettingsJobTest extends AppRun {

    /**
     * The PUK is the one the gate is built with, so the scan during reset matches it.
     */
    static final String GATE = "00:0B:57:11:00:01", PUK = "1234567890ABCD";

    @Test
    public void readsAndWritesTheGatesSettingsThenResetsItsPin() throws Exception {
        // The gate starts with PIN 135790, the same PIN given to the stored key, so the app can
        // talk to it.
        GateStandIn gate = new GateStandIn(GATE, "Garage", 2, "2.5", "0B571100010000000001", PUK, "135790", 3, false, 32768, false);
        Gates.install(gate);
        ownKey(app, GATE, "Garage", "135790", "SN1101");
        PreferenceHelper prefs = walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        pick(popup(activity, GATE), R.id.action_settings);
        waitForPage(KeySettingsFragment.class);
        // The receiver is registered before the settings page opens so the read batch's broadcast
        // is not missed. Each batch type is recorded, with 0 when the extra is absent.
        List<Integer> batchesDone = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batchesDone.add(intent.getIntExtra(GateManager.BATCH_TYPE, 0));
            }
        }, new IntentFilter("eu.syderio.blelayer.action_batch_done"));
        click(R.id.vgDeviceSettings);
        waitForPage(DeviceSettingsFragment.class);
        // Both the name and the delay must be on screen before the checks go on, and the gate's
        // 32768 is expected as 1000ms.
        waitFor(() -> "Garage".equals(text(R.id.tvDeviceNameValue)) && "1000ms".equals(text(R.id.tvPulseDelaySubtitle)));
        // the batch that reads the settings is done once, after its last read
        assertEquals(1, Collections.frequency(batchesDone, GateManager.BATCH_ENTER_DEVICE_SETTINGS));
        // The subtitle is the title at the index of the pulse code in the code list, so the title
        // and code arrays must stay in the same order.
        assertEquals(activity.getResources().getStringArray(R.array.device_mode_title_list)[mode("pulse")], text(R.id.tvDeviceModeSubtitle));

        click(R.id.vgDeviceNamePanel);
        // An empty name is refused with a toast. The panel is then clicked again to open a fresh
        // input dialog.
        type("");
        assertEquals("Device name can't be empty", ShadowToast.getTextOfLatestToast());
        click(R.id.vgDeviceNamePanel);
        type("Front gate");
        // The new name must reach the gate and then the row's value.
        waitFor(() -> "Front gate".equals(gate.getName()) && "Front gate".equals(text(R.id.tvDeviceNameValue)));

        click(R.id.vgPulseDelay);
        AlertDialog picker = dialog("pulse_delay_picker");
        ((SeekBar) picker.findViewById(R.id.seekbar_font)).setProgress(5);
        // At progress 5 the page must show 500ms, and the gate must hold what Assets.getDelay
        // gives for 500.
        picker.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> gate.getDelay() == Assets.getDelay(500) && "500ms".equals(text(R.id.tvPulseDelaySubtitle)));

        click(R.id.vgDeviceMode);
        // The click goes to the item at the position of open_close in the code list. Choosing it
        // must set the gate's delay to 0 and show the auto-close row.
        dialog("device_mode_picker").getListView().performItemClick(null, mode("open_close"), 0);
        waitFor(() -> gate.getDelay() == 0 && activity.findViewById(R.id.vgAutoclose).isShown());
        // The chosen mode code is kept in preferences under the gate's address.
        assertEquals("open_close", prefs.getDeviceModeCode(GATE));
        click(R.id.vgAutoclose);
        waitFor(gate::isAutoClose);

        // The registration row starts an activity whose data ends with the serial number the key
        // was stored with.
        click(R.id.vgRegisterDevice);
        assertEquals("https://example.com/register?sn=SN1101", shadowOf(app).getNextStartedActivity().getDataString());

        // The camera is set to show the PUK before reset is confirmed, so the scan can read it and
        // its manual button turns into Next.
        CameraStandIn.show(PUK);
        click(R.id.tvResetDevice);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPage(QrScanFragment.class);
        waitFor(() -> activity.getString(R.string.btn_NEXT).equals(text(R.id.tvManual)));
        click(R.id.tvManual);
        waitForPage(ChangePinFragment.class);
        // The reset counts as done once the gate's PIN differs from 135790 and the try-again
        // button shows.
        waitFor(() -> !"135790".equals(gate.getPin()) && activity.findViewById(R.id.tvTryAgain).isShown());
        // The stored PIN is the hex of the new PIN's UTF-8 bytes.
        assertEquals(BleManager.bytesToHex(gate.getPin().getBytes("UTF-8")), prefs.getPinCodeHex(GATE));
        assertEquals(activity.getString(R.string.btn_NEXT), text(R.id.tvTryAgain));
        // Coming from the reset, Next leads back to the key's settings.
        click(R.id.tvTryAgain);
        waitForPage(KeySettingsFragment.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the position of a mode code in the code list, or -1 when the code is absent.
     */
    private int mode(String code) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.device_mode_code_list)).indexOf(code);
    }

    /**
     * The dialog is looked up through its fragment's tag. If no fragment carries the tag, the
     * lookup returns null and the call on it throws.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the text input dialog on top and saves. */
    private void type(String text) {
        // The newest dialog is taken to be the text input. The idle after saving lets the write
        // start before the caller checks.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etText)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
