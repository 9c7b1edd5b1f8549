package eu.syderio.keychain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.User;
import eu.syderio.keychain.services.LogUploadService;
import eu.syderio.standin.StandIns;

import static eu.syderio.keychain.KeyShareJobTest.assertShows;
import static eu.syderio.keychain.KeyShareJobTest.ownKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: a guest opens the link the key server sent (at start and while running) and the key is imported. */
public class KeyImportJobTest extends AppRun {

    static final String DOOR = "00:0B:57:15:00:01", SHED = "00:0B:57:15:00:02", PIN = "313233343536";

    @Test
    public void importsTheKeysOfTheLinksSent() throws Exception {
        String door = share(app, DOOR, "SN15000001", "Front door", false, "gus15@example.com");
        String shed = share(app, SHED, "SN15000002", "Shed", true, "gus15@example.com");
        Thread.sleep(1000); // the key server dates its keys to the second
        String doorUpdate = share(app, DOOR, "SN15000001", "Front door", false, "gus15@example.com");
        becomeAnotherPhone(app);

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(door)));
        waitFor(() -> activity.getString(R.string.message_Key_imported_successfully).equals(ShadowToast.getTextOfLatestToast()));
        waitForPage(KeychainFragment.class);
        idle(300);
        assertShows("Front door", page().getView());
        PreferenceHelper prefs = new PreferenceHelper(app);
        assertEquals(0, prefs.getAccessType(DOOR));
        assertEquals(PIN, prefs.getPinCodeHex(DOOR));
        assertEquals("SN15000001", prefs.getSerialNumber(DOOR));
        assertEquals("Olga Owner", prefs.getSender(DOOR));
        assertEquals("Gus Guest", prefs.getReceiver(DOOR));
        String doorId = prefs.getSharedKeyId(DOOR);
        assertEquals(doorId, expid(door));
        runLogUploads();
        JSONObject imported = StandIns.keyServer.getLogs("SN15000001").get(0);
        assertEquals(doorId, imported.getString("expid"));
        assertEquals(0, imported.getInt("action"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shed)));
        waitFor(() -> new DatabaseHelper(app).getDeviceList().size() == 2);
        assertTrue(prefs.isSingleUse(SHED));
        assertEquals("Shed", prefs.getName(SHED, null));
        runLogUploads();
        assertEquals(1, StandIns.keyServer.getLogs("SN15000002").size());

        ShadowToast.reset();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(door)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.message_Key_expired), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // a newer key for the door: removed is logged against the key it replaces, imported against the new one
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(doorUpdate)));
        waitFor(() -> activity.getString(R.string.message_Key_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expid(doorUpdate), prefs.getSharedKeyId(DOOR));
        runLogUploads();
        List<JSONObject> logs = StandIns.keyServer.getLogs("SN15000001");
        assertEquals(3, logs.size());
        assertEquals(doorId, logs.get(1).getString("expid"));
        assertEquals(4, logs.get(1).getInt("action"));
        assertEquals(expid(doorUpdate), logs.get(2).getString("expid"));
        assertEquals(0, logs.get(2).getInt("action"));
    }

    // ---- steps the tests of received keys share ----

    /** The owner's phone shares its key with a guest through the key server; gives the link sent. */
    static String share(Context context, String address, String serial, String name, boolean singleUse, String email) throws Exception {
        ownKey(context, address, serial, name, PIN);
        new PreferenceHelper(context).setMyFullName("Olga Owner");
        new SharedKey(context, address, 0, singleUse, 0, new User(0, "Gus Guest", email, null)).exportOnline();
        List<String> links = StandIns.keyServer.getSentLinks(email);
        return links.get(links.size() - 1);
    }

    /** From here on the app runs on the guest's phone: no keys, no preferences, not even the walkthrough seen. */
    static void becomeAnotherPhone(Context context) {
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().clear().commit();
        context.deleteDatabase("smartkey");
    }

    static String expid(String link) throws Exception {
        return new JSONObject(eu.syderio.general.Assets.baseDecode(Uri.parse(link).getQueryParameter("content"))).getString("expid");
    }

    /** Runs the log uploads the app started, as the system would run the service. */
    static void runLogUploads() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(LogUploadService.class.getName())) {
                Robolectric.buildIntentService(LogUploadService.class, started).handleIntent();
            }
        }
    }
}
