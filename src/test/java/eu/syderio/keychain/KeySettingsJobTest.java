/*
 * Opens the settings page for one of two keys and changes its name, icon and colour, visits its
 * device settings and deletes it. After each step it checks that only that key's stored values
 * changed. type fills in and confirms the text dialog that both rename steps use. Pages are opened
 * through the fragment helper with the address under "device_address", the argument each settings
 * page reads.
 */
package eu.syderio.keychain;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.syderio.keychain.fragments.DeviceSettingsFragment;
import eu.syderio.keychain.fragments.KeySettingsFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 10: a key's own settings: rename, icon and colour, device settings, delete. */
public class KeySettingsJobTest extends AppRun {

    static final String GARAGE = "AA:BB:CC:00:00:01", DOOR = "AA:BB:CC:00:00:02";

    @Test
    public void renameRecolourAndDeleteOneOfTwoKeys() throws Exception {
        PreferenceHelper prefs = walkthroughSeen();
        DatabaseHelper db = new DatabaseHelper(app);
        for (String address : new String[]{GARAGE, DOOR}) {
            // as WizardFragment saves a new key; the garage's icon is none that the picker offers
            prefs.saveDevice(address, address.equals(GARAGE) ? "Garage" : "Door", address.equals(GARAGE) ? 0 : 9, 0f);
            // substring(15) takes the last two characters, so the serials are SN01 and SN02.
            db.addDevice(address, "SN" + address.substring(15));
        }
        start();
        waitForPage(KeychainFragment.class);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        Bundle key = new Bundle();
        key.putString("device_address", GARAGE);
        // as the key popup's settings entry does
        activity.getFragmentHelper().changePage(KeySettingsFragment.class, key);
        waitForPage(KeySettingsFragment.class);
        TextView name = activity.findViewById(R.id.tvKeyNameValue);
        assertEquals("Garage", name.getText().toString());

        click(R.id.vgKeyNamePanel);
        type("");
        // An empty name is refused with a toast, and the stored name stays Garage.
        assertEquals(activity.getString(R.string.error_Key_name_cant_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Garage", prefs.getName(GARAGE, null));
        click(R.id.vgKeyNamePanel);
        type("Back gate");
        assertEquals("Back gate", name.getText().toString());
        assertEquals("Back gate", prefs.getName(GARAGE, null));
        // The rename changes only GARAGE's entry.
        assertEquals("Door", prefs.getName(DOOR, null));

        // with no icon selected the colour bar still moves
        click(R.id.vgKeyLogoPanel);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_font)).setProgress(20);
        // Cancelling drops the moved colour, so the values checked next come from
        // pickIcon3AndHalfColour alone.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        pickIcon3AndHalfColour();
        assertEquals(3, prefs.getIconId(GARAGE));
        // The 0.001 tolerance is needed because the colour is a float read back from preferences.
        assertEquals(0.5f, prefs.getColorPercentage(GARAGE), 0.001f);

        click(R.id.vgDeviceSettings);
        waitForPage(DeviceSettingsFragment.class);
        // The device settings page receives the same key's address.
        assertEquals(GARAGE, page().getArguments().getString("device_address"));
        activity.backPress();
        waitForPage(KeySettingsFragment.class);

        click(R.id.tvDeleteKey);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPage(KeychainFragment.class);
        assertFalse(db.hasDevice(GARAGE));
        // Deleting clears both the database row and the stored name, while DOOR keeps both.
        assertNull(prefs.getName(GARAGE, null));
        assertTrue(db.hasDevice(DOOR));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** Types into the text input dialog on top and saves. */
    private void type(String text) {
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etText)).setText(text);
        // The positive button saves; the 100 ms idle lets the page refresh before the caller
        // checks.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }
}
