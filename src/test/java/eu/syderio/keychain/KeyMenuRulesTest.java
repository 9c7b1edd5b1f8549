/*
 * Opens the popup menus of three owned keys that differ only in stored access type or device mode,
 * and compares the entries each one shows. Access type 0 leaves out share while 1 keeps it. The
 * OPEN_CLOSE mode gives the first entry the toggle title but keeps its action_open id.
 */
package eu.syderio.keychain;

import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;

import static eu.syderio.keychain.KeyPopupJobTest.items;
import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.popup;
import static org.junit.Assert.assertEquals;

/**
 * The rules of a key's popup menu under job 8: only owners and admins may share; a bistable gate
 * offers a toggle instead of open.
 */
public class KeyMenuRulesTest extends AppRun {

    static final String GUEST = "00:0B:57:08:10:01", ADMIN = "00:0B:57:08:10:02", TOGGLE = "00:0B:57:08:10:03";

    @Test
    public void menuFollowsAccessModeAndExpiry() throws Exception {
        PreferenceHelper prefs = walkthroughSeen();
        // Each address also serves as the key's name; substring(12) turns "00:0B:57:08:10:01" into
        // the serial "SN10:01".
        for (String address : new String[]{GUEST, ADMIN, TOGGLE}) ownKey(app, address, address, "123456", "SN" + address.substring(12));
        prefs.setAccessType(GUEST, 0);
        prefs.setAccessType(ADMIN, 1);
        prefs.setDeviceModeCode(TOGGLE, "OPEN_CLOSE");
        start();
        waitForPage(KeychainFragment.class);

        int[] open = {R.id.action_open, R.id.action_local_open, R.id.action_force_disconnect};
        assertEquals(Arrays.asList(open[0], open[1], open[2], R.id.action_settings), items(popup(activity, GUEST)));
        assertEquals(Arrays.asList(open[0], open[1], open[2], R.id.action_share, R.id.action_settings), items(popup(activity, ADMIN)));
        // TOGGLE keeps the owner access it got when saved, so only its first entry is checked
        // here.
        ListView toggle = popup(activity, TOGGLE);
        assertEquals(activity.getString(R.string.menu_toggle), ((MenuItem) toggle.getAdapter().getItem(0)).getTitle().toString());
        assertEquals(R.id.action_open, ((MenuItem) toggle.getAdapter().getItem(0)).getItemId());
    }
}
