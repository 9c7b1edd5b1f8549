package eu.syderio.keychain;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import eu.syderio.keychain.fragments.BonjourFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.IotHub;

import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.pick;
import static eu.syderio.keychain.KeyPopupJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: "local open" finds the IoT hub over mDNS, lists it with the gates near it, and opens the key's gate through it. */
public class LocalOpenJobTest extends AppRun {

    static final String GARAGE = "00:0B:57:09:00:01", YARD = "00:0B:57:09:00:02";

    @Test
    public void hubListedWithNearbyGatesOpensTheKeysGate() throws Exception {
        // Neither gate is passed to Gates.install here; the hub is built with both.
        GateStandIn garage = new GateStandIn(GARAGE, "Garage", 2, "2.5", "0B570900010000000001", "1234567890ABCD", "424242", 3, false, 0, false);
        GateStandIn yard = new GateStandIn(YARD, "Yard", 2, "2.5", "0B570900020000000002", "1234567890ABCE", "515151", 3, false, 0, false);
        ownKey(app, GARAGE, "Garage", "424242", "SN0901");
        walkthroughSeen();
        IotHub hub = new IotHub("hub-9", garage, yard);
        try {
            start();
            waitForPage(KeychainFragment.class);
            pick(popup(activity, GARAGE), R.id.action_local_open);
            waitForPage(BonjourFragment.class);
            final RecyclerView hubs = page().getView().findViewById(R.id.recyclerView);
            // The list needs an adapter item, a laid-out row and the yard's address in that row's
            // text before its content can be read.
            waitFor(() -> hubs.getAdapter().getItemCount() > 0 && hubs.getChildCount() > 0
                    && text(hubs, R.id.tvContactEmails).contains(YARD));
            assertEquals(1, hubs.getAdapter().getItemCount());
            // The hub is named with its loopback address and port.
            assertEquals("hub-9 (127.0.0.1:" + IotHub.PORT + ")", text(hubs, R.id.tvContactName));
            assertTrue(text(hubs, R.id.tvContactEmails).contains(GARAGE));
            assertFalse(garage.isOpen());

            tapRow(hubs, 0);
            waitFor(() -> activity.getString(R.string.label_Opened).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(garage.isOpen());
            assertFalse(yard.isOpen());
            // Three PIN tries remain, so the correct PIN cost no try, unlike the wrong PIN in the
            // slide test.
            assertEquals(3, garage.getPinTries());
        } finally {
            hub.stop();
        }
    }

    private static String text(RecyclerView list, int id) {
        // Reads only the first laid-out row, which is enough with a single hub listed.
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
