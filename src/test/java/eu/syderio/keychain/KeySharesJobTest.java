/*
 * A Robolectric test of the shares page of one key: who holds it, renewing a guest whose key no
 * longer opens, and revoking one guest by a PIN change. Three shares are written before start with
 * `share`. Dan's share is made before the stored PIN is set to the gate's "135790", so only his
 * row shows the renew label. Revoking asks for the PUK through the QR scan page, then changes the
 * gate's PIN; the remaining guests are sent the new PIN. `pinSentTo` reads the PIN in the last
 * link a guest received. `guests` and `row` read the list rows on screen.
 */
package eu.syderio.keychain;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import eu.syderio.blelayer.BleManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.ChangePinFragment;
import eu.syderio.keychain.fragments.KeyShareSetupFragment;
import eu.syderio.keychain.fragments.KeySharesFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.User;
import eu.syderio.standin.CameraStandIn;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;
import eu.syderio.standin.StandIns;

import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.pick;
import static eu.syderio.keychain.KeyPopupJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: who holds my key; renew a guest whose key lapsed with a PIN change; revoke one guest by a new PIN, the others get it. */
public class KeySharesJobTest extends AppRun {

    static final String GATE = "00:0B:57:16:00:01", PUK = "1234567890ABCD";
    static final String ANN = "ann@example.com", BEN = "ben@example.com", DAN = "dan@example.com";

    @Test
    public void renewsALapsedGuestAndRevokesOneByANewPin() throws Exception {
        GateStandIn gate = new GateStandIn(GATE, "Garage", 2, "2.5", "0B571600010000000001", PUK, "135790", 3, false, 32768, false);
        Gates.install(gate);
        ownKey(app, GATE, "Garage", "864200", "SN1601");
        share(app, GATE, "Dan Lapsed", DAN);
        PreferenceHelper prefs = walkthroughSeen();
        prefs.setPinCodeAscii(GATE, "135790");
        share(app, GATE, "Ann Anders", ANN);
        share(app, GATE, "Ben Brandt", BEN);
        // The hex of the PIN in force before the revoke, compared against what each guest was
        // sent.
        String pin = prefs.getPinCodeHex(GATE);
        start();
        waitForPage(KeychainFragment.class);
        pick(popup(activity, GATE), R.id.action_share);
        waitForPage(KeySharesFragment.class);
        // guests joins the names with a trailing space each, so three names end in a space.
        assertEquals("Ann Anders Ben Brandt Dan Lapsed ", guests(false));
        assertEquals("Dan Lapsed ", guests(true));

        row("Dan Lapsed").findViewById(R.id.tvRenewAccess).performClick();
        waitForPage(KeyShareSetupFragment.class);
        menu(R.id.action_send);
        waitForPage(KeySharesFragment.class);
        waitFor(() -> guests(true).isEmpty());
        // Renewing re-sent Dan the PIN now stored.
        assertEquals(pin, pinSentTo(DAN));

        CameraStandIn.show(PUK);
        // Revoking with edit mode on but nobody selected only shows this toast.
        menu(R.id.action_edit_access);
        menu(R.id.action_revoke_access);
        assertEquals(activity.getString(R.string.toast_No_one_selected), ShadowToast.getTextOfLatestToast());
        menu(R.id.action_edit_access);
        row("Ann Anders").performClick();
        menu(R.id.action_revoke_access);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the revoke is confirmed, the app asks for the gate's PUK by QR scan.
        waitForPage(QrScanFragment.class);
        waitFor(() -> activity.getString(R.string.btn_NEXT).equals(((TextView) activity.findViewById(R.id.tvManual)).getText().toString()));
        click(R.id.tvManual);
        waitForPage(ChangePinFragment.class);
        // The try again button appears once the PIN change on the gate is done.
        waitFor(() -> activity.findViewById(R.id.tvTryAgain).isShown());
        String newPin = BleManager.bytesToHex(gate.getPin().getBytes("UTF-8"));
        assertNotEquals(pin, newPin);
        assertEquals(newPin, prefs.getPinCodeHex(GATE));
        click(R.id.tvTryAgain);
        waitForPage(KeySharesFragment.class);
        // Ben and Dan get new links with the new PIN, while Ann's latest link still holds the old
        // one.
        waitFor(() -> newPin.equals(pinSentTo(BEN)) && newPin.equals(pinSentTo(DAN)));
        assertEquals(pin, pinSentTo(ANN));
        // Ann, who kept the old PIN, now shows as lapsed.
        waitFor(() -> guests(true).equals("Ann Anders "));
        // one progress dialog for the re-share to both, closed once it is done
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    /** The guests listed, in order; with lapsed only those whose key no longer opens (the renew label is shown). */
    private String guests(boolean lapsed) {
        RecyclerView list = page().getView().findViewById(R.id.recyclerView);
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // With lapsed set, a row counts only when its renew label is visible. Otherwise every
            // laid-out row counts.
            if (!lapsed || row.findViewById(R.id.tvRenewAccess).getVisibility() == View.VISIBLE)
                names += ((TextView) row.findViewById(R.id.tvContactName)).getText() + " ";
        }
        return names;
    }

    private View row(String name) {
        RecyclerView list = page().getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The name must match the row's tvContactName exactly, not as a substring.
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvContactName)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + name);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(200);
    }

    /** Shares the key as MainActivity's export does: the key server keeps it and sends the link, the DB records it. */
    static void share(Context context, String address, String name, String email) throws Exception {
        SharedKey key = new SharedKey(context, address, 0, false, 0, new User(0, name, email, ""));
        // The key is exported to the key server first, then recorded in the database.
        key.exportOnline();
        DatabaseHelper db = new DatabaseHelper(context);
        db.addSharedKey(key);
        db.close();
    }

    /** The PIN of the key in the last link the key server sent to this address. */
    static String pinSentTo(String email) {
        try {
            List<String> links = StandIns.keyServer.getSentLinks(email);
            // Only the latest link counts, so after a re-share this returns the newer PIN. Checked
            // exceptions are rethrown unchecked, so the call fits inside the waitFor lambdas.
            String content = Uri.parse(links.get(links.size() - 1)).getQueryParameter("content");
            String expid = new JSONObject(Assets.baseDecode(content)).getString("expid");
            return new JSONObject(StandIns.keyServer.getKey(expid).getString("key")).getString("pin_hex");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
