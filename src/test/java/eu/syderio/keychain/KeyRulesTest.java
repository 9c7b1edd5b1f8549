/*
 * Checks rules without any UI: PUK format and checksum through Assets, and the defaults and
 * mappings PreferenceHelper applies to a key's stored settings, including keys saved from the
 * legacy Key model.
 */
package eu.syderio.keychain;

import org.junit.Test;

import eu.syderio.general.Assets;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.legacy.Key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under the key jobs: which PUKs pass, and what a key's stored settings default to and become. */
public class KeyRulesTest extends AppRun {

    @Test
    public void pukChecks() {
        // ten code characters, then their byte sum as four hex digits: A..J add up to 0x02B7
        assertTrue(Assets.isStronglyValidPuk("ABCDEFGHIJ02B7"));
        assertTrue(Assets.isWeaklyValidPuk("ABCDEFGHIJ02B7"));
        // '0' to '9' are bytes 48 to 57, which sum to 525, or 0x020D.
        assertTrue(Assets.isStronglyValidPuk("0123456789020D"));
        assertFalse(Assets.isStronglyValidPuk("ABCDEFGHIJ02B8"));
        // The weak check looks only at the format, so a wrong checksum still passes it.
        assertTrue(Assets.isWeaklyValidPuk("ABCDEFGHIJ02B8"));
        // Both checks must reject each of these: a non-code character, a non-hex checksum digit,
        // 13 characters, 15 characters, and null.
        for (String bad : new String[]{"ABCDEFGHI-02B7", "ABCDEFGHIJ02G7", "ABCDEFGHIJ02B", "ABCDEFGHIJ02B77", null}) {
            assertFalse(bad, Assets.isWeaklyValidPuk(bad));
            assertFalse(bad, Assets.isStronglyValidPuk(bad));
        }
        // The comparison ignores case.
        assertTrue(Assets.pukEquals("abcdefghij0000", "ABCDEFGHIJ0000"));
        assertFalse(Assets.pukEquals("ABCDEFGHIJ0000", "ABCDEFGHIJ0001"));
    }

    @Test
    public void keySettingsDefaultsAndLegacyMapping() throws Exception {
        PreferenceHelper prefs = new PreferenceHelper(app);
        String a = "AA:BB:CC:00:00:01", b = "AA:BB:CC:00:00:02";
        // An unknown address reads as icon 9, colour 0, user access, pulse, once, the caller's
        // fallback name and no serial.
        assertEquals(9, prefs.getIconId(a));
        assertEquals(0f, prefs.getColorPercentage(a), 0f);
        assertEquals(Assets.ACCESS_TYPE_USER, prefs.getAccessType(a));
        assertEquals("pulse", prefs.getDeviceModeCode(a));
        assertEquals("once", prefs.getNotificationModeCode(a));
        assertEquals("-", prefs.getName(a, "-"));
        assertNull(prefs.getSerialNumber(a));
        assertFalse(prefs.getVibration() || prefs.getSound());
        assertTrue(prefs.isFirstUse() && prefs.isFirstUse(a));

        prefs.saveDevice(a, "Garage", 4, 0.25f);
        // Saving a device with name, icon and colour makes the saver its owner.
        assertEquals(Assets.ACCESS_TYPE_OWNER, prefs.getAccessType(a));
        int[][] typeToModel = {{0, 1}, {1, 2}, {2, 3}, {3, 5}, {7, 2}};
        // Each pair is a legacy type and the model code it must map to. The same address is saved
        // each time, so each save overwrites the one before.
        for (int[] pair : typeToModel) {
            Key old = new Key();
            old.setAddress(b);
            old.setPin("1234");
            old.setType(pair[0]);
            old.setMode(5);
            old.setNotifMode(1);
            old.setSingeUse(1);
            old.timeLimit = 1700000000000L;
            prefs.saveDevice(old);
            assertEquals(pair[1], prefs.getModelCode(b));
        }
        // These checks see the last legacy save, type 7: mode 5 reads as pulse, notification mode
        // 1 as notification on with "once", and single use and the time limit carry over.
        assertEquals("pulse", prefs.getDeviceModeCode(b));
        assertTrue(prefs.getNotification(b));
        assertEquals("once", prefs.getNotificationModeCode(b));
        assertTrue(prefs.isSingleUse(b));
        assertEquals(1700000000000L, prefs.getExpirationDate(b));

        // Removing b's properties brings its icon back to 9 and empties its PIN, while a keeps its
        // name and icon.
        prefs.removeAllProperties(b);
        assertEquals(9, prefs.getIconId(b));
        assertEquals("", prefs.getPinCodeHex(b));
        assertEquals("Garage", prefs.getName(a, null));
        assertEquals(4, prefs.getIconId(a));
    }
}
