package eu.syderio.keychain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.Contact;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.SharedKeyData;
import eu.syderio.keychain.models.User;
import eu.syderio.keychain.models.UserWithAccess;
import eu.syderio.standin.StandIns;

import static eu.syderio.keychain.GuestDetailJobTest.shareAndRecord;
import static eu.syderio.keychain.KeyShareJobTest.ownKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules sharing rests on: what a link must hold, a share the app cannot send, which of a guest's shares counts, contact search. */
public class SharingRulesTest extends AppRun {

    /**
     * The gate shared by the tests that own a key; each test gives it its own serial number.
     */
    static final String GATE = "00:0B:57:99:00:01";

    @Test
    public void badLinksAreRefusedWithTheirReason() throws Exception {
        walkthroughSeen();
        start();
        // Each case pairs a link with the start of the expected message. Some expected texts stop
        // before the closing parenthesis, and startsWith accepts whatever the message adds after
        // them.
        String[][] cases = {
                {"keychain://import", activity.getString(R.string.error_attachment) + " (#2)"},
                {"keychain://import?content=%25%25", activity.getString(R.string.error_default_import) + " (#14"},
                {link(1, "no-such-key"), activity.getString(R.string.error_Key_expired_or_not_active_yet) + " (#10"},
                {link(2, "1"), "You could not import this key, because your app is deprecated."}};
        for (String[] c : cases) {
            // Each link reaches the running activity as a new VIEW intent.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            waitFor(() -> message().startsWith(c[1]));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("market://details?id=eu.syderio.keychain", shadowOf(app).getNextStartedActivity().getDataString());
        // None of the refused links added a device.
        assertTrue(new DatabaseHelper(app).getDeviceList().isEmpty());
    }

    @Test
    public void aKeyWithoutPinIsNeitherSentNorRecorded() {
        // The last argument is left empty, whereas the next test passes a hex value there; this
        // key is the one exported without a PIN.
        ownKey(app, GATE, "SN99000001", "Gate", "");
        walkthroughSeen();
        start();
        activity.exportKey(GATE, 0, false, 0, new User(0, "Nia Nopin", "nia99@example.com", ""));
        // Error #17 ends the export before any link is sent or any share is recorded.
        waitFor(() -> message().equals(activity.getString(R.string.error_default_export) + " (#17)"));
        assertTrue(StandIns.keyServer.getSentLinks("nia99@example.com").isEmpty());
        assertEquals(0, new DatabaseHelper(app).getCursor("SELECT * FROM _shared_keys", null).getCount());
    }

    @Test
    public void aGuestsValidShareCountsNotTheUsedUpOrOldPinOnes() throws Exception {
        ownKey(app, GATE, "SN99000002", "Gate", "0101010101010101");
        shareAndRecord(app, GATE, false, 0, new User(0, "Ann", "ann99@example.com", ""));
        DatabaseHelper db = new DatabaseHelper(app);
        // The guest's id is read back from the database so that later shares point at the same
        // user row.
        long ann = db.getUsers(GATE, "").get(0).getId();
        PreferenceHelper prefs = new PreferenceHelper(app);
        // The stored PIN changes after the first share, so that share was made under an older PIN
        // hash.
        prefs.setPinCodeArray(GATE, GateManager.hexStringToByteArray("0202020202020202"));
        User guest = new User(ann, "Ann", "ann99@example.com", "");
        SharedKey once = shareAndRecord(app, GATE, true, 0, guest);
        SharedKey until = shareAndRecord(app, GATE, false, System.currentTimeMillis() + 86400000L, guest);
        // The log entry refers to the uid of the share kept as once; after addLogs that share is
        // no longer returned.
        JSONObject expired = new JSONObject().put("logID", 990001).put("expid", once.getUid()).put("tstamp", 1500000000L).put("action", 5);
        db.addLogs(GATE, new JSONObject().put("payload", new JSONArray().put(expired)));

        // Of the three shares, the first belongs to the old PIN hash and the second is named in
        // the log, so the share valid until one day ahead (86400000 ms) is returned.
        SharedKeyData data = db.getSharedKeyData(GATE, ann, prefs.getPinHash(GATE));
        assertEquals(until.getUid(), data.getSharedKeyId());
        assertEquals(until.getValidUntilTs(), data.getExpirationDate());
        // A further share with 0 as its end time then becomes the one returned.
        SharedKey unlimited = shareAndRecord(app, GATE, false, 0, guest);
        assertEquals(unlimited.getUid(), db.getSharedKeyData(GATE, ann, prefs.getPinHash(GATE)).getSharedKeyId());
        List<UserWithAccess> users = db.getUsers(GATE, prefs.getPinHash(GATE));
        assertEquals(1, users.size());
        assertTrue(users.get(0).hasAccess());
        // After another PIN change the existing shares no longer match the current PIN hash, and
        // the user has no access.
        prefs.setPinCodeArray(GATE, GateManager.hexStringToByteArray("0303030303030303"));
        assertFalse(db.getUsers(GATE, prefs.getPinHash(GATE)).get(0).hasAccess());
        db.close();
    }

    @Test
    public void contactSearchNeedsEveryWordInTheNameOrAnAddress() {
        Contact jo = new Contact("Jöhn Smith", Arrays.asList("js@example.com", "john@work.example"), null);
        // Each word must be found case-insensitively in the name or in an address, but not
        // necessarily the same one. In "jo smi" the first word is found in an address and the
        // second in the name. A blank query matches.
        for (String hit : new String[]{"jo smi", "SMITH john", "john work", "  ", "jöhn"}) assertTrue(hit, jo.contains(hit));
        // "work.com" fails because matching is by substring, and no address contains that run of
        // characters.
        for (String miss : new String[]{"jo xyz", "anna", "work.com"}) assertFalse(miss, jo.contains(miss));
    }

    private static String link(int version, String expid) throws Exception {
        String content = Assets.baseEncode(new JSONObject().put("version", version).put("expid", expid).toString());
        // appendQueryParameter escapes the encoded content for the query string.
        return new Uri.Builder().scheme("keychain").authority("import").appendQueryParameter("content", content).build().toString();
    }

    private static String message() {
        // Returns empty when no dialog has appeared yet or it has no message view, so waitFor can
        // poll before the dialog exists.
        if (ShadowDialog.getLatestDialog() == null) return "";
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }
}
