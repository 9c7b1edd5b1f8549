/*
 * Checks that received keys stop opening once they expire. A single-use key opens once, a key
 * dated a day back never opens, and a key used up while the app was stopped is reported at start.
 * receivedKey stores a key the way an import does, after the owner's export has gone to the key
 * server. uploadedActions runs the LogUploadService intents the app queued and reads back the
 * actions the key server logged for a serial. Each refused slide must show the expired message and
 * leave the gate closed, and each expired key's popup must shrink to delete alone.
 */
package eu.syderio.keychain;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.User;
import eu.syderio.keychain.services.LogUploadService;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;
import eu.syderio.standin.StandIns;

import static eu.syderio.keychain.KeyPopupJobTest.items;
import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.pick;
import static eu.syderio.keychain.KeyPopupJobTest.slide;
import static eu.syderio.keychain.KeyPopupJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: a received single-use key opens once, one past its date never; each refusal is shown and reported to the key server. */
public class KeyExpiryJobTest extends AppRun {

    /**
     * No gate is installed for USED; it is checked only through the start-up report and its menu.
     */
    static final String ONCE = "00:0B:57:20:00:01", DATED = "00:0B:57:20:00:02", USED = "00:0B:57:20:00:03";

    @Test
    public void expiredKeysRefuseOpeningAndAreReported() throws Exception {
        GateStandIn once = new GateStandIn(ONCE, "Once", 2, "2.5", "0B572000010000000001", "1234567890ABCD", "111111", 3, false, 3 * 32768, false);
        GateStandIn dated = new GateStandIn(DATED, "Dated", 2, "2.5", "0B572000020000000002", "1234567890ABCE", "222222", 3, false, 3 * 32768, false);
        Gates.install(once, dated);
        receivedKey(app, ONCE, "111111", "SN2001", true, 0);
        // 24 * 3600 * 1000 = 86,400,000 ms, so DATED's validity ended one day before the test
        // runs.
        receivedKey(app, DATED, "222222", "SN2002", false, System.currentTimeMillis() - 24 * 3600 * 1000L);
        receivedKey(app, USED, "333333", "SN2003", true, 0);
        PreferenceHelper prefs = walkthroughSeen();
        // used up while the app was away: the start reports it
        prefs.setExpire(USED, true);
        prefs.setExpiredNow(USED, true);
        start();
        waitForPage(KeychainFragment.class);
        // The start must upload exactly one action for SN2003, the expired one.
        assertEquals(Arrays.asList(Assets.LOG_ACTION_EXPIRED), uploadedActions("SN2003"));
        assertFalse(prefs.isExpiredNow(USED));
        assertEquals(Arrays.asList(R.id.action_delete_key), items(popup(activity, USED)));

        slide(activity, ONCE);
        // The first slide of a single-use key must still open it, and that opening is what marks
        // the key expired.
        waitFor(once::isOpen);
        assertTrue(prefs.isExpired(ONCE));
        pick(popup(activity, ONCE), R.id.action_force_disconnect);
        waitFor(() -> app.getGateManager().getConnectionState(ONCE) == BluetoothProfile.STATE_DISCONNECTED);
        // Exactly one expired log for SN2001, however many uploads the drain ran.
        assertEquals(1, Collections.frequency(uploadedActions("SN2001"), Assets.LOG_ACTION_EXPIRED));
        // The test waits for the gate to close again, so a closed gate after the next slide comes
        // from the refusal and not from the first opening.
        waitFor(() -> !once.isOpen());
        slide(activity, ONCE);
        assertRefused();
        assertFalse(once.isOpen());

        slide(activity, DATED);
        assertRefused();
        assertFalse(dated.isOpen());
        // A dated key needs no opening to expire: the refused slide itself marks it.
        assertTrue(prefs.isExpired(DATED));
        assertEquals(Arrays.asList(Assets.LOG_ACTION_EXPIRED), uploadedActions("SN2002"));
        assertEquals(Arrays.asList(R.id.action_delete_key), items(popup(activity, DATED)));
    }

    private void assertRefused() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.message_Your_key_has_been_expired), message.getText().toString());
        // Dismissed so the dialog does not stay open over the keychain for the next step.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** A key shared with me, stored as MainActivity.onImported stores it: the owner's key went to the key server first. */
    static void receivedKey(Context context, String address, String pin, String serial, boolean singleUse, long validUntil) throws Exception {
        ownKey(context, address, "Key " + serial, pin, serial);
        SharedKey key = new SharedKey(context, address, 0, singleUse, validUntil, new User("Gus Guest", "gus@example.com", null));
        // exportOnline first sends the owner's key to the key server. saveDevice then records it
        // as received, with sender, receiver and the current time.
        key.exportOnline();
        new PreferenceHelper(context).saveDevice(key, "Olga Owner", "Gus Guest", System.currentTimeMillis());
    }

    /** Runs the log uploads the app started, as the system runs the service, and gives the actions the key server holds. */
    static List<Integer> uploadedActions(String serial) throws Exception {
        Intent started;
        // Drains the queue of started services; intents for other services are taken off the queue
        // and dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(LogUploadService.class.getName())) {
                // handleIntent runs the upload on this thread, so the key server holds the logs by
                // the time the loop ends.
                Robolectric.buildIntentService(LogUploadService.class, started).handleIntent();
            }
        }
        List<Integer> actions = new ArrayList<>();
        // Actions come back in the order the key server stored the logs.
        for (JSONObject log : StandIns.keyServer.getLogs(serial)) actions.add(log.getInt("action"));
        return actions;
    }
}
