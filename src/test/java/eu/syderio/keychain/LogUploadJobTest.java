package eu.syderio.keychain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import eu.syderio.general.Assets;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;
import eu.syderio.standin.StandIns;

import static eu.syderio.keychain.KeyImportJobTest.becomeAnotherPhone;
import static eu.syderio.keychain.KeyImportJobTest.expid;
import static eu.syderio.keychain.KeyImportJobTest.runLogUploads;
import static eu.syderio.keychain.KeyImportJobTest.share;
import static eu.syderio.keychain.KeyShareJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 19: a guest's import, use and removal of a key reach the key server through LogUploadService. */
public class LogUploadJobTest extends AppRun {

    static final String DOOR = "00:0B:57:19:00:01", SERIAL = "0B571900010000000001";

    @Test
    public void uploadsTheUsageOfAReceivedKey() throws Exception {
        GateStandIn gate = new GateStandIn(DOOR, "Door", 2, "2.5", SERIAL, "1234567890ABCD", "123456", 3, false, 16384, false);
        Gates.install(gate);
        String link = share(app, DOOR, SERIAL, "Door", false, "gia19@example.com");
        // From here the app acts as the guest's phone, not the sharer's.
        becomeAnotherPhone(app);
        // Timestamps are compared in whole seconds, like the logs' tstamp field.
        long start = System.currentTimeMillis() / 1000;
        // Opening the app with the link as a VIEW intent runs the import.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        waitFor(() -> new DatabaseHelper(app).hasDevice(DOOR));

        popup(activity, "open", DOOR);
        waitFor(gate::isOpen);
        // Uploads are retried until both the import and the use entry have reached the server.
        waitFor(() -> {
            runLogUploads();
            return StandIns.keyServer.getLogs(SERIAL).size() == 2;
        });
        popup(activity, "delete", DOOR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // A last upload sends the removal entry.
        runLogUploads();
        assertFalse(new DatabaseHelper(app).hasDevice(DOOR));

        List<JSONObject> logs = StandIns.keyServer.getLogs(SERIAL);
        assertEquals(3, logs.size());
        // The entries must arrive in this order: import, use, removal.
        int[] actions = {Assets.LOG_ACTION_IMPORTED, Assets.LOG_ACTION_USE, Assets.LOG_ACTION_REMOVED};
        for (int i = 0; i < 3; i++) {
            assertEquals(actions[i], logs.get(i).getInt("action"));
            assertEquals(expid(link), logs.get(i).getString("expid"));
            long tstamp = logs.get(i).getLong("tstamp");
            assertTrue(tstamp >= start && tstamp <= System.currentTimeMillis() / 1000);
        }
    }
}
