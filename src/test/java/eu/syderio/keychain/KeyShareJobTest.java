package eu.syderio.keychain;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import eu.syderio.gate.GateManager;
import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.ContactManualFragment;
import eu.syderio.keychain.fragments.InviteFragment;
import eu.syderio.keychain.fragments.KeyShareSetupFragment;
import eu.syderio.keychain.fragments.KeySharesFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: share a key unlimited, single use and until a date; the key server keeps and sends it, the DB records it. */
public class KeyShareJobTest extends AppRun {

    /**
     * GATE is the key's device address; read as hex digits it is also the key id, 0x000B57140001,
     * that the database query below filters on. PIN is hex text.
     */
    static final String GATE = "00:0B:57:14:00:01", PIN = "A1B2C3D4E5F60718";

    @Test
    public void sharesAKeyThreeWays() throws Exception {
        // The key is stored before start(), so the activity finds it at launch.
        ownKey(app, GATE, "SN14000001", "Garage", PIN);
        // The full name set here comes back as the "from" field of every sent key.
        walkthroughSeen().setMyFullName("Olga Owner");
        start();
        // Sending the "share" popup action for this address opens the invite page directly.
        popup(activity, "share", GATE);
        waitForPage(InviteFragment.class);
        guest("Una Limited", "una14@example.com", -1);
        send();
        // Key type index 1 is the single use share, as the single_use assertion on Sam's key
        // confirms; index 2, used next, is the dated one.
        guest("Sam Single", "sam14@example.com", 1);
        send();
        guest("Dora Dated", "dora14@example.com", 2);
        // With the dated type chosen but no date set yet, send is refused with this toast and the
        // setup page stays open.
        menu(activity, R.id.action_send);
        assertEquals(activity.getString(R.string.toast_select_other_keytype), ShadowToast.getTextOfLatestToast());
        click(R.id.vgExpirationDate);
        // The date picker is a DialogFragment tagged "date_picker"; its dialog is set in code
        // instead of by tapping the calendar.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
        // Two months ahead, e.g. a 10 March start gives 10 May. Calendar.MONTH is zero based,
        // which is also what updateDate expects.
        Calendar until = Calendar.getInstance();
        until.add(Calendar.MONTH, 2);
        picker.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        send();
        // The list fills from the database, so three rows means all three shares were recorded.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);

        // sentKey also asserts that each address received exactly one link.
        JSONObject una = sentKey("una14@example.com"), sam = sentKey("sam14@example.com"), dora = sentKey("dora14@example.com");
        assertEquals(PIN, una.getString("pin_hex"));
        assertEquals("SN14000001", una.getString("serial_number"));
        assertEquals("Olga Owner", una.getString("from"));
        assertEquals("Una Limited", una.getString("to"));
        assertEquals(false, una.getBoolean("single_use"));
        // An unlimited share is sent with valid_until 0.
        assertEquals(0, una.getLong("valid_until"));
        assertEquals(true, sam.getBoolean("single_use"));
        // The dated key expires at the end of the picked day, as Assets.getBeforeMidnight computes
        // it from the picked time.
        assertEquals(Assets.getBeforeMidnight(until.getTimeInMillis()), dora.getLong("valid_until"));

        DatabaseHelper db = new DatabaseHelper(app);
        // Ordering by name puts the rows as Dora, Sam, Una, which is why the first row is Dora and
        // the second is Sam.
        Cursor c = db.getCursor("SELECT _name, _pin, _single_use, _expiration_date FROM _shared_keys JOIN _users ON _user_id = _users._id"
                + " WHERE _key_id = ? ORDER BY _name", new String[]{String.valueOf(0x000B57140001L)});
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("Dora Dated", c.getString(0));
        // The database keeps the MD5 of the PIN, not the PIN itself.
        assertEquals(Assets.MD5(PIN), c.getString(1));
        assertEquals(dora.getLong("valid_until"), c.getLong(3));
        c.moveToNext();
        assertEquals("Sam Single", c.getString(0));
        assertEquals(1, c.getInt(2));
        c.close();

        // shared again to the same e-mail: the guest keeps one user row, to which both shares point
        guest("Una Limited", "una14@example.com", -1);
        send();
        c = db.getCursor("SELECT _shared_keys._id FROM _shared_keys JOIN _users ON _user_id = _users._id WHERE _email = ?",
                new String[]{"una14@example.com"});
        // One share row from the first round and one from this one.
        assertEquals(2, c.getCount());
        c.close();
        db.close();
    }

    /** To the invite page (the FAB of the shares page), type a guest, choose the key type (-1: keep unlimited). */
    private void guest(String name, String email, int keyType) {
        // The first call already starts on the invite page after the popup. Later calls start on
        // the shares list and reach the invite page through its FAB.
        if (!(page() instanceof InviteFragment)) {
            click(R.id.fab);
            waitForPage(InviteFragment.class);
        }
        click(R.id.tvEnterEmail);
        waitForPage(ContactManualFragment.class);
        ((EditText) activity.findViewById(R.id.etFullName)).setText(name);
        ((EditText) activity.findViewById(R.id.etEmailAddress)).setText(email);
        menu(activity, R.id.action_save);
        waitForPage(KeyShareSetupFragment.class);
        // The setup page must show the e-mail just entered, proving the contact was carried over.
        assertEquals(email, ((TextView) activity.findViewById(R.id.tvContactEmail)).getText().toString());
        if (keyType >= 0) {
            click(R.id.vgKeyType);
            AlertDialog types = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("key_type_picker")).getDialog();
            // The list item is clicked by position, so keyType is the row index in the picker. The
            // idle lets the dialog close and the choice reach the page.
            types.getListView().performItemClick(null, keyType, keyType);
            idle(100);
        }
    }

    private void send() {
        menu(activity, R.id.action_send);
        waitForPage(KeySharesFragment.class);
        // Reaching the shares page with this toast is the sign that the share went through.
        assertEquals(activity.getString(R.string.toast_Key_shared), ShadowToast.getTextOfLatestToast());
    }

    private JSONObject sentKey(String email) throws Exception {
        // The link's "content" query parameter, decoded with Assets.baseDecode, is JSON whose
        // "expid" names the record on the key server. That record's "key" field is itself a JSON
        // string.
        List<String> links = StandIns.keyServer.getSentLinks(email);
        assertEquals(1, links.size());
        String content = Uri.parse(links.get(0)).getQueryParameter("content");
        String expid = new JSONObject(Assets.baseDecode(content)).getString("expid");
        return new JSONObject(StandIns.keyServer.getKey(expid).getString("key"));
    }

    // ---- steps the sharing job tests share ----

    /** A key of my own, stored as ChangePinFragment (PIN) and WizardFragment (name, serial, DB) leave it. */
    static void ownKey(Context context, String address, String serial, String name, String pinHex) {
        PreferenceHelper prefs = new PreferenceHelper(context);
        // The PIN is stored as the raw bytes of the hex text, e.g. "A1B2" becomes two bytes.
        prefs.setPinCodeArray(address, GateManager.hexStringToByteArray(pinHex));
        prefs.saveDevice(address, name, 4, 0.3f);
        prefs.setModelCode(address, 2);
        prefs.setSerialNumber(address, serial);
        DatabaseHelper db = new DatabaseHelper(context);
        db.addDevice(address, serial);
        db.close();
    }

    /** What the key's popup menu sends for "share", "settings", "delete" ... */
    static void popup(MainActivity activity, String action, String address) {
        // The action name is appended to a fixed prefix, e.g. "share" or "delete", and the address
        // travels in the "device_address" extra. It goes through LocalBroadcastManager, so only
        // in-app receivers see it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.iblue.keychain.action_press_popup_" + action).putExtra("device_address", address));
        idle(200);
    }

    static void menu(MainActivity activity, int id) {
        // The menu item is clicked through the activity's shadow; the idle lets the resulting page
        // change run.
        shadowOf(activity).clickMenuItem(id);
        idle(200);
    }

    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Only the rows currently laid out are searched, not every adapter item. A missing text
        // fails the test at once.
        for (int i = 0; i < list.getChildCount(); i++)
            if (found(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }

    static void assertShows(String text, View root) {
        assertTrue("no \"" + text + "\" shown", found(root, text));
    }

    private static boolean found(View view, String text) {
        // Depth-first search: a TextView matches when it is shown and its text contains the given
        // text as a substring. Groups are searched child by child until the first match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (found(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
