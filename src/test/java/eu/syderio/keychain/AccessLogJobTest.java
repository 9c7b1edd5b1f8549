/*
 * Checks that access logs uploaded for two guests of one key reach the local database and show in
 * the key's log list, and that a refresh brings in a newer one. It also checks that one guest's
 * own list keeps that guest's rows across a recreation. The owned key and both shares are set up
 * with helpers from other job tests, and the uploads are sent before the activity starts. Last, it
 * feeds DatabaseHelper.addLogs a reply that has no payload.
 */
package eu.syderio.keychain;

import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import eu.syderio.keychain.fragments.KeySharesFragment;
import eu.syderio.keychain.fragments.SharedKeyLogListFragment;
import eu.syderio.keychain.fragments.SharedKeyUserDetailFragment;
import eu.syderio.keychain.fragments.SharedKeyUserLogListFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.models.User;
import eu.syderio.keychain.services.LogUploadService;

import static eu.syderio.keychain.GuestDetailJobTest.shareAndRecord;
import static eu.syderio.keychain.KeyImportJobTest.runLogUploads;
import static eu.syderio.keychain.KeyShareJobTest.menu;
import static eu.syderio.keychain.KeyShareJobTest.ownKey;
import static eu.syderio.keychain.KeyShareJobTest.popup;
import static eu.syderio.keychain.KeyShareJobTest.row;
import static org.junit.Assert.assertEquals;

/** Job 18: the access log of a key and of one guest, fetched from the key server into the DB and shown. */
public class AccessLogJobTest extends AppRun {

    static final String GATE = "00:0B:57:18:00:01", SN = "SN18000001";

    @Test
    public void showsTheLogsTheGuestsUploaded() throws Exception {
        ownKey(app, GATE, SN, "Gate", "1818181818181818");
        String ann = shareAndRecord(app, GATE, false, 0, new User(0, "Ann Often", "ann18@example.com", "")).getUid();
        String bob = shareAndRecord(app, GATE, false, 0, new User(0, "Bob Once", "bob18@example.com", "")).getUid();
        // Times start an hour back and are spaced one minute apart, so each entry is distinct.
        long t = System.currentTimeMillis() - 3600000;
        // what the guests' apps uploaded: both imported the key, Ann opened the gate
        LogUploadService.startActionLogUpload(app, ann, SN, t, 0);
        LogUploadService.startActionLogUpload(app, bob, SN, t + 60000, 0);
        LogUploadService.startActionLogUpload(app, ann, SN, t + 120000, 1);
        // Sends the queued uploads now, so the server already holds them when the app starts.
        runLogUploads();
        walkthroughSeen();
        start();
        popup(activity, "share", GATE);
        waitForPage(KeySharesFragment.class);
        click(R.id.tvViewLog);
        waitForPage(SharedKeyLogListFragment.class);
        // Three rows: two from one guest and one from the other.
        waitFor(() -> list().getAdapter().getItemCount() == 3);
        idle(200);
        // logsInDb counts only rows that have a server id, so the rows shown came from the server
        // fetch.
        assertEquals(3, logsInDb());
        row(list(), "Ann Often (ann18@example.com)");
        row(list(), "Bob Once (bob18@example.com)");
        row(list(), " - " + activity.getString(R.string.action_Open));

        // A fourth upload after the list is already shown; only the refresh action brings it in.
        LogUploadService.startActionLogUpload(app, ann, SN, t + 180000, 1);
        runLogUploads();
        menu(activity, R.id.action_refresh);
        waitFor(() -> list().getAdapter().getItemCount() == 4);
        assertEquals(4, logsInDb());

        activity.backPress();
        waitForPage(KeySharesFragment.class);
        row(list(), "Ann Often").performClick();
        waitForPage(SharedKeyUserDetailFragment.class);
        click(R.id.tvViewLog);
        waitForPage(SharedKeyUserLogListFragment.class);
        // This guest's list holds three of the four entries: the import at t and the opens at t +
        // 120000 and t + 180000.
        waitFor(() -> list().getAdapter().getItemCount() == 3);
        // the guest's log is shown again after the page is recreated
        controller.recreate();
        activity = controller.get();
        waitForPage(SharedKeyUserLogListFragment.class);
        waitFor(() -> list().getAdapter().getItemCount() == 3);

        // a reply without a payload adds no log
        DatabaseHelper db = new DatabaseHelper(app);
        // responseCode 1 alone is not enough; without a payload the count must stay at four.
        db.addLogs(GATE, new JSONObject("{\"responseCode\":1}"));
        db.close();
        assertEquals(4, logsInDb());
    }

    private RecyclerView list() {
        return page().getView().findViewById(R.id.recyclerView);
    }

    private int logsInDb() {
        DatabaseHelper db = new DatabaseHelper(app);
        // Rows without a positive _server_id are not counted.
        int n = db.getCursor("SELECT * FROM _logs WHERE _server_id > 0", null).getCount();
        db.close();
        return n;
    }
}
