/*
 * Stores an owned key, records two shares of it through shareAndRecord with the key's PIN changed
 * between them, and opens the share list from the popup. The share made before the PIN change
 * shows its period with the expiry date and offers delete, not revoke; deleting it leaves one row.
 * The share made after the change is single-use, offers revoke, not delete, and has an empty log.
 * Revoking it leads back to the share list with the advice dialog and a revoke menu item.
 */
package eu.syderio.keychain;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Date;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.KeySharesFragment;
import eu.syderio.keychain.fragments.SharedKeyUserDetailFragment;
import eu.syderio.keychain.fragments.SharedKeyUserLogListFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.models.SharedKey;
import eu.syderio.keychain.models.User;

import static eu.syderio.keychain.KeyShareJobTest.ownKey;
import static eu.syderio.keychain.KeyShareJobTest.popup;
import static eu.syderio.keychain.KeyShareJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 17: a guest's detail: the share data, delete a lapsed guest, view the log, revoke a guest. */
public class GuestDetailJobTest extends AppRun {

    static final String GATE = "00:0B:57:17:00:01";

    @Test
    public void showsDeletesAndRevokesGuests() throws Exception {
        // The key starts with the PIN given here as a hex string.
        ownKey(app, GATE, "SN17000001", "Gate", "1111111111111111");
        // The period ends just before midnight thirty days ahead (30 × 86,400,000 ms), and the
        // detail must show that instant in the app's locale.
        long until = Assets.getBeforeMidnight(System.currentTimeMillis() + 30 * 86400000L);
        shareAndRecord(app, GATE, false, until, new User(0, "Ben Before", "ben17@example.com", ""));
        // Changing the PIN between the two shares makes the first share one recorded under an
        // earlier PIN.
        new PreferenceHelper(app).setPinCodeArray(GATE, GateManager.hexStringToByteArray("2222222222222222"));
        shareAndRecord(app, GATE, true, 0, new User(0, "Ann After", "ann17@example.com", ""));
        walkthroughSeen();
        start();
        popup(activity, "share", GATE);
        waitForPage(KeySharesFragment.class);

        // Rows are found by the guest's name.
        row(list(), "Ben Before").performClick();
        waitForPage(SharedKeyUserDetailFragment.class);
        assertText(R.id.tvContactEmail, "ben17@example.com");
        // No use has been recorded, so last used reads as never used.
        assertText(R.id.tvLastUsedSubtitle, activity.getString(R.string.label_Never_used));
        assertText(R.id.tvKeyTypeSubtitle, activity.getString(R.string.label_key_type_time_period_with_date,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, app.getLocale()).format(new Date(until))));
        // The earlier share has no revoke button but can be deleted once the dialog is confirmed.
        assertEquals(View.GONE, activity.findViewById(R.id.tvRevokeAccess).getVisibility());
        click(R.id.tvDeleteGuest);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPage(KeySharesFragment.class);
        // Deleting returns to the share list, which must then hold one share.
        waitFor(() -> list().getAdapter().getItemCount() == 1);

        row(list(), "Ann After").performClick();
        waitForPage(SharedKeyUserDetailFragment.class);
        assertText(R.id.tvKeyTypeSubtitle, activity.getString(R.string.key_type_single_use));
        assertEquals(View.GONE, activity.findViewById(R.id.tvDeleteGuest).getVisibility());
        // The log of the remaining share must come up empty before the test goes back to its
        // detail.
        click(R.id.tvViewLog);
        waitForPage(SharedKeyUserLogListFragment.class);
        waitFor(() -> activity.getString(R.string.label_Log_is_empty).equals(((TextView) activity.findViewById(R.id.tvEmpty)).getText().toString()));
        activity.backPress();
        waitForPage(SharedKeyUserDetailFragment.class);
        // Revoke returns to the share list, with the advice dialog on top and the revoke item in
        // the toolbar menu.
        click(R.id.tvRevokeAccess);
        waitForPage(KeySharesFragment.class);
        AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_advice_to_revoke_desc), ((TextView) advice.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(activity.getToolbar().getMenu().findItem(R.id.action_revoke_access));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    private void assertText(int id, String text) {
        assertEquals(text, ((TextView) activity.findViewById(id)).getText().toString());
    }

    /** What KeyShareSetupFragment and MainActivity.exportKey do for a typed guest: the key to the key server, the share into the DB. */
    static SharedKey shareAndRecord(Context context, String address, boolean singleUse, long until, User guest) throws Exception {
        SharedKey key = new SharedKey(context, address, 0, singleUse, until, guest);
        // The key is exported online before the share is written to the database, and the helper
        // is closed after that one write.
        key.exportOnline();
        DatabaseHelper db = new DatabaseHelper(context);
        db.addSharedKey(key);
        db.close();
        return key;
    }
}
