/*
 * Opens SettingsFragment from the toolbar with a name already stored and checks the shown name and
 * version. It then edits name and e-mail through the input dialog, flips vibration and sound, and
 * starts a bug report. The type helper fills the latest AlertDialog's etText and presses its
 * positive button, so every row click before it must open that dialog. Stored values are read back
 * through the PreferenceHelper returned by walkthroughSeen.
 */
package eu.syderio.keychain;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.SettingsFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the app's settings: my name and e-mail, vibration, sound, version, bug report. */
public class SettingsJobTest extends AppRun {

    @Test
    public void settingsAreShownAndStored() {
        PreferenceHelper prefs = walkthroughSeen();
        prefs.setMyFullName("Anna");
        start();
        waitForPage(KeychainFragment.class);
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_settings, 0);
        waitForPage(SettingsFragment.class);
        assertEquals("Anna", text(R.id.tvMyName));
        // The version text is the version name followed by the version code in parentheses.
        assertEquals(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", text(R.id.tvAppVersion));

        click(R.id.vgMyName);
        type("Anna Berg");
        assertEquals("Anna Berg", text(R.id.tvMyName));
        assertEquals("Anna Berg", prefs.getMyFullName());
        click(R.id.vgMyEmail);
        // An empty e-mail is refused with a toast, and the stored address stays empty.
        type("");
        assertEquals(activity.getString(R.string.error_email_cant_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getMyEmailAddress());
        click(R.id.vgMyEmail);
        type("anna@example.com");
        assertEquals("anna@example.com", text(R.id.tvMyEmail));
        assertEquals("anna@example.com", prefs.getMyEmailAddress());

        click(R.id.tbVibration);
        // One click leaves each of the two preferences set to true.
        assertTrue(prefs.getVibration());
        click(R.id.tbSound);
        assertTrue(prefs.getSound());

        click(R.id.vgBugReport);
        // The report starts as a chooser whose EXTRA_INTENT carries the ACTION_SEND mail with the
        // report address and subject.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.report_email_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.report_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(String text) {
        // Takes the most recent dialog as the input dialog, so a stale dialog would receive the
        // text if the click opened none. The idle afterwards lets the button's effects reach the
        // page and the preferences.
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etText)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
