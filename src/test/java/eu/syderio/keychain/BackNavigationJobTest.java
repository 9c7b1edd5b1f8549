/*
 * Walks from the keychain page to the key's settings and on to the device settings, recreating the
 * activity twice along the way. It then checks that back returns through each page with its data
 * intact. On the first page, one back only shows the exit toast, and a second back finishes the
 * activity.
 */
package eu.syderio.keychain;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import eu.syderio.keychain.fragments.DeviceSettingsFragment;
import eu.syderio.keychain.fragments.KeySettingsFragment;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 25: back goes through the page history, and pages and history outlive a recreation. */
public class BackNavigationJobTest extends AppRun {

    static final String GARAGE = "AA:BB:CC:00:00:01";

    @Test
    public void backWalksTheHistoryAcrossRecreation() throws Exception {
        // The key is stored both in preferences and in the database before start, so that every
        // page finds it.
        walkthroughSeen().saveDevice(GARAGE, "Garage", 9, 0f);
        new DatabaseHelper(app).addDevice(GARAGE, "SN1");
        start();
        waitForPage(KeychainFragment.class);
        Bundle key = new Bundle();
        key.putString("device_address", GARAGE);
        // as the key popup's settings entry does
        activity.getFragmentHelper().changePage(KeySettingsFragment.class, key);
        waitForPage(KeySettingsFragment.class);
        click(R.id.vgDeviceSettings);
        waitForPage(DeviceSettingsFragment.class);

        // The history has to survive this recreation for the back below to reach the key's
        // settings.
        recreate();
        waitForPage(DeviceSettingsFragment.class);
        activity.backPress();
        waitForPage(KeySettingsFragment.class);
        assertEquals("Garage", ((TextView) activity.findViewById(R.id.tvKeyNameValue)).getText().toString());
        recreate();
        waitForPage(KeySettingsFragment.class);
        assertEquals("Garage", ((TextView) activity.findViewById(R.id.tvKeyNameValue)).getText().toString());
        activity.backPress();
        waitForPage(KeychainFragment.class);

        activity.backPress();
        // The first back on the first page warns with a toast instead of finishing.
        assertEquals(activity.getString(R.string.toast_Press_once_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.backPress();
        assertTrue(activity.isFinishing());
    }

    private void recreate() {
        // recreate replaces the activity object, so the field is refreshed before any further use.
        controller.recreate();
        activity = controller.get();
        idle(200);
    }
}
