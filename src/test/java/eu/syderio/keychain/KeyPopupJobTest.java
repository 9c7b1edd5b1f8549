/*
 * Opens a key's popup menu and picks each entry, checking that it reaches the gate, the key's
 * page, or the delete dialog. The static helpers are steps that other job tests import. ownKey
 * stores a key in preferences and the database, and popup taps a row's more icon and finds the
 * ListView inside the popup window. items and pick read and click entries by id, slide swipes a
 * row's slider, and back presses back until the keychain shows. The helpers that act on the UI
 * idle the main looper afterwards, so callers can check the result straight away.
 */
package eu.syderio.keychain;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.syderio.keychain.adapters.KeychainAdapter;
import eu.syderio.keychain.controls.SlideToUnlock;
import eu.syderio.keychain.fragments.BonjourFragment;
import eu.syderio.keychain.fragments.InviteFragment;
import eu.syderio.keychain.fragments.KeySettingsFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: each entry of a key's popup menu reaches its receiver: the gate, a page, or the delete dialog. */
public class KeyPopupJobTest extends AppRun {

    static final String GATE = "00:0B:57:08:00:01", OLD = "00:0B:57:08:00:02";

    @Test
    public void popupEntriesReachGatePagesAndDelete() throws Exception {
        GateStandIn gate = new GateStandIn(GATE, "Garage", 2, "2.5", "0B570800010000000001", "1234567890ABCD", "135790", 3, false, 0, false);
        // Only GATE gets an installed gate; OLD is only ever deleted.
        Gates.install(gate);
        ownKey(app, GATE, "Garage", "135790", "SN0801");
        ownKey(app, OLD, "Old door", "246800", "SN0802");
        PreferenceHelper prefs = walkthroughSeen();
        // OLD has access type 0 and is marked expired, so its menu shrinks to delete alone.
        prefs.setAccessType(OLD, 0);
        prefs.setExpire(OLD, true);
        start();
        waitForPage(KeychainFragment.class);

        // GATE keeps the owner access that saveDevice gives, so its menu holds all five entries in
        // this order.
        assertEquals(Arrays.asList(R.id.action_open, R.id.action_local_open, R.id.action_force_disconnect, R.id.action_share, R.id.action_settings), items(popup(activity, GATE)));
        pick(popup(activity, GATE), R.id.action_open);
        waitFor(gate::isOpen);
        // The open goes over a live connection, which force disconnect then drops.
        assertEquals(BluetoothProfile.STATE_CONNECTED, app.getGateManager().getConnectionState(GATE));
        pick(popup(activity, GATE), R.id.action_force_disconnect);
        waitFor(() -> app.getGateManager().getConnectionState(GATE) == BluetoothProfile.STATE_DISCONNECTED);

        for (Object[] entry : new Object[][]{{R.id.action_settings, KeySettingsFragment.class},
                {R.id.action_share, InviteFragment.class}, {R.id.action_local_open, BonjourFragment.class}}) {
            pick(popup(activity, GATE), (Integer) entry[0]);
            waitForPage((Class<?>) entry[1]);
            // Each page must receive the key's address under "device_address".
            assertEquals(GATE, page().getArguments().getString("device_address"));
            back(activity);
            waitForPage(KeychainFragment.class);
        }

        assertEquals(Arrays.asList(R.id.action_delete_key), items(popup(activity, OLD)));
        pick(popup(activity, OLD), R.id.action_delete_key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the delete and the list refresh finish before the database is read.
        idle(200);
        DatabaseHelper db = new DatabaseHelper(app);
        assertFalse(db.hasDevice(OLD));
        assertTrue(db.hasDevice(GATE));
        db.close();
        // Only GATE's row is left.
        assertEquals(1, keys(activity).getAdapter().getItemCount());
    }

    // ---- steps of the gate job tests ----

    /** A key of my own as ChangePinFragment (PIN) and WizardFragment (name, model, serial, DB) store it. */
    static void ownKey(Context context, String address, String name, String pin, String serial) throws Exception {
        PreferenceHelper prefs = new PreferenceHelper(context);
        prefs.setPinCodeAscii(address, pin);
        // Saving with name, icon 9 and colour 0.5 also makes this key the owner's, as KeyRulesTest
        // checks.
        prefs.saveDevice(address, name, 9, 0.5f);
        prefs.setModelCode(address, 2);
        prefs.setSerialNumber(address, serial);
        DatabaseHelper db = new DatabaseHelper(context);
        // The database row ties the address to its serial; the delete check reads it back through
        // hasDevice.
        db.addDevice(address, serial);
        db.close();
    }

    static RecyclerView keys(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** Taps the "more" icon of the key's row and gives the list of the popup menu shown. */
    static ListView popup(MainActivity activity, String address) {
        RecyclerView list = keys(activity);
        KeychainAdapter adapter = (KeychainAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are matched by the adapter's item, which is the key's address.
            if (adapter.getItem(i).equals(address)) {
                // findViewByPosition gives only rows that are laid out, so the key must be on
                // screen.
                list.getLayoutManager().findViewByPosition(i).findViewById(R.id.ivMore).performClick();
                idle(100);
                // The menu is shown in a popup window, not a dialog, so its list is found by
                // walking that window's content view.
                return listIn(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
            }
        }
        throw new AssertionError("no row for " + address);
    }

    static List<Integer> items(ListView menu) {
        List<Integer> ids = new ArrayList<>();
        // Ids are kept in display order, so tests compare the whole menu including its order.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    static void pick(ListView menu, int id) {
        // Picking by id keeps a test valid when entries move; a missing id fails the test instead
        // of clicking a wrong row.
        int position = items(menu).indexOf(id);
        if (position < 0) throw new AssertionError("no menu item " + id);
        menu.performItemClick(null, position, 0);
        idle(200);
    }

    /** Back, page by page, to the keychain. */
    static void back(MainActivity activity) {
        // At most four presses: a page that never leads back to the keychain stops the loop, and
        // the caller's wait then fails.
        for (int i = 0; i < 4 && !(activity.getFragmentHelper().getCurrentFragment() instanceof KeychainFragment); i++) {
            activity.backPress();
            idle(300);
        }
    }

    /** Slides the key's row open. */
    static void slide(MainActivity activity, String address) {
        RecyclerView list = keys(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A slider's tag holds the key's address; every row whose tag matches is swiped.
            SlideToUnlock slider = list.getLayoutManager().findViewByPosition(i).findViewById(R.id.slidetounlock);
            if (address.equals(slider.getTag())) slider.swipe();
        }
        // The 500 ms idle lets the unlock start before the caller checks the gate.
        idle(500);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        // Depth-first, in child order: the first ListView found wins, and a leaf that is not a
        // ListView gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
