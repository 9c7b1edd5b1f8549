/*
 * A Robolectric test of the main toolbar menu: settings opens its page and back returns, help
 * starts a VIEW intent for the support URL, and the walkthrough page can be reopened. Restart
 * Bluetooth, once confirmed, turns the adapter off. The test then plays the system's state
 * broadcasts: after STATE_OFF the adapter is on again within the waited time, and the following
 * STATE_ON brings the "restarted" toast.
 */
package eu.syderio.keychain;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.SettingsFragment;
import eu.syderio.keychain.fragments.WalkthroughFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the main menu: settings, help page, walkthrough again, restart Bluetooth. */
public class MenuJobTest extends AppRun {

    @Test
    public void menuEntriesLeadWhereTheySay() {
        walkthroughSeen();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts enabled, so the restart has something to turn off.
        shadowOf(adapter).setEnabled(true);
        start();
        waitForPage(KeychainFragment.class);

        menu(R.id.action_settings);
        waitForPage(SettingsFragment.class);
        activity.backPress();
        waitForPage(KeychainFragment.class);

        menu(R.id.action_help);
        // Help leaves the app: the next started activity views the support URL.
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.url_support), help.getDataString());

        menu(R.id.action_restart_bluetooth);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(adapter.isEnabled());
        // the system tells the app of the adapter's states, as Android does
        system(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        // The idle covers the time the app takes to turn the adapter back on after the off state.
        idle(4500);
        assertTrue(adapter.isEnabled());
        // The report of the adapter back on ends the restart with a toast.
        system(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertEquals(activity.getString(R.string.toast_Bluetooth_restarted), ShadowToast.getTextOfLatestToast());

        menu(R.id.action_walkthrough);
        waitForPage(WalkthroughFragment.class);
    }

    private void menu(int id) {
        // Goes through the toolbar's own menu, not through the activity shadow as the other tests
        // do.
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
        idle(100);
    }

    private void system(int state, int previous) {
        // A global broadcast on the application context, as the system sends it, carrying the new
        // state and the previous one.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        idle(100);
    }
}
