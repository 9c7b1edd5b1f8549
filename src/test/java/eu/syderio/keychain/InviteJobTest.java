/*
 * Drives the invite flow from a key's share popup to the invite page, then tries each way of
 * naming a guest and checks that the key share setup page gets that name and e-mail. The first
 * test walks three paths in turn: a stored user, a searched phone contact with more than one
 * address, and a typed entry whose e-mail must not be empty. The second test walks the contacts
 * page from a denied READ_CONTACTS permission to a granted one. Both tests set up in the same
 * order: own key, walkthrough seen, start, popup. assertGuest goes back to the invite page after
 * each check, so the next path starts from there.
 */
package eu.syderio.keychain;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import eu.syderio.keychain.fragments.ContactManualFragment;
import eu.syderio.keychain.fragments.ContactsFragment;
import eu.syderio.keychain.fragments.InviteFragment;
import eu.syderio.keychain.fragments.KeyShareSetupFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;

import static eu.syderio.keychain.KeyShareJobTest.menu;
import static eu.syderio.keychain.KeyShareJobTest.ownKey;
import static eu.syderio.keychain.KeyShareJobTest.popup;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: choose whom to share with: a stored user, a phone contact (search), or a typed name and e-mail. */
public class InviteJobTest extends AppRun {

    static final String GATE = "00:0B:57:13:00:01";

    @Test
    public void choosesAStoredUserAContactOrATypedAddress() {
        ownKey(app, GATE, "SN13000001", "Gate", "0102030405060708");
        ContentValues eve = new ContentValues();
        eve.put("_name", "Eve Earlier");
        eve.put("_email", "eve@example.com");
        // Eve is written straight into the _users table before start, so the invite page's list
        // has her at row 0 when it first loads.
        new DatabaseHelper(app).getWritableDatabase().insert("_users", null, eve);
        walkthroughSeen();
        start();
        popup(activity, "share", GATE);
        waitForPage(InviteFragment.class);
        tapRow(list(), 0);
        assertGuest("Eve Earlier", "eve@example.com");

        click(R.id.tvChooseContact);
        waitForPage(ContactsFragment.class);
        // Waiting for all three rows lets the contact load finish before any search is typed.
        waitFor(() -> list().isShown() && list().getAdapter().getItemCount() == 3);
        search("zoe");
        // The "zoe" query brings up the reset-filter view; this wait checks only that view, not
        // the row count.
        waitFor(() -> activity.findViewById(R.id.tvResetFilter).isShown());
        search("mul");
        waitFor(() -> list().isShown() && list().getAdapter().getItemCount() == 1);
        tapRow(list(), 0);
        // Tapping the contact opens a chooser of its addresses; position 1 is the second one,
        // which must become the guest's e-mail.
        AlertDialog emails = (AlertDialog) ShadowDialog.getLatestDialog();
        emails.getListView().performItemClick(null, 1, 1);
        assertGuest("Anna Müller", "anna@example.org");

        click(R.id.tvEnterEmail);
        waitForPage(ContactManualFragment.class);
        ((EditText) activity.findViewById(R.id.etFullName)).setText("Tom Typed");
        // Saving with only a name filled in must keep the page open and put an error on the e-mail
        // layout.
        menu(activity, R.id.action_save);
        assertEquals(activity.getString(R.string.error_email_cant_be_empty),
                ((android.support.design.widget.TextInputLayout) activity.findViewById(R.id.tilEmailAddress)).getError().toString());
        ((EditText) activity.findViewById(R.id.etEmailAddress)).setText("tom@example.com");
        menu(activity, R.id.action_save);
        assertGuest("Tom Typed", "tom@example.com");
    }

    @Test
    public void loadsTheContactsOnceReadContactsIsGranted() {
        ownKey(app, GATE, "SN13000001", "Gate", "0102030405060708");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        walkthroughSeen();
        start();
        popup(activity, "share", GATE);
        waitForPage(InviteFragment.class);
        click(R.id.tvChooseContact);
        waitForPage(ContactsFragment.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vgDenied).getVisibility());
        click(R.id.tvAllow);
        // Tapping tvAllow must request READ_CONTACTS as the first permission.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted on the application shadow before the result is delivered, so
        // any later permission check by the page also sees it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is sent back with the request code the page used, as the system would send
        // it; this is what makes the page load the contacts.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> list().isShown() && list().getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.vgDenied).getVisibility());
    }

    private RecyclerView list() {
        // Looked up in the current page's view rather than the activity, so it is the list of
        // whichever page is showing.
        return page().getView().findViewById(R.id.recyclerView);
    }

    private void search(String text) {
        MenuItem item = activity.getToolbar().getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle(100);
    }

    /** The setup page shows this guest; back to the invite page. */
    private void assertGuest(String name, String email) {
        waitForPage(KeyShareSetupFragment.class);
        assertEquals(name, ((TextView) activity.findViewById(R.id.tvContactName)).getText().toString());
        assertEquals(email, ((TextView) activity.findViewById(R.id.tvContactEmail)).getText().toString());
        // Going back after each check returns to the invite page, where the next way of choosing a
        // guest starts.
        activity.backPress();
        waitForPage(InviteFragment.class);
    }
}
