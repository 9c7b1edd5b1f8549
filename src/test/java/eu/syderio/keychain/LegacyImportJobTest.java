/*
 * A Robolectric test of taking over keys from the older key store. Two legacy keys are saved
 * before the first start. The test checks that each reaches the device table and preferences with
 * mode, notification mode and PIN translated, and that the imported flag is set. A key added to
 * the older store afterwards is not imported at the next start.
 */
package eu.syderio.keychain;

import org.junit.Test;

import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.legacy.Key;
import eu.syderio.keychain.legacy.KeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 24: the older app's keys are taken over once, at the first start. */
public class LegacyImportJobTest extends AppRun {

    @Test
    public void olderKeysAreImportedOnceAtFirstStart() {
        // The legacy keys must exist before start(), since the import runs at the first start.
        KeyStore store = new KeyStore(app);
        store.saveKey(legacy("Garage", "AA:BB:CC:00:00:01", "SN1", false, Key.MODE_BISTABLE, 2));
        store.saveKey(legacy("Friend", "AA:BB:CC:00:00:02", "SN2", true, Key.MODE_IMPULSE, 0));
        start();

        DatabaseHelper db = new DatabaseHelper(app);
        PreferenceHelper prefs = new PreferenceHelper(app);
        assertEquals(2, db.getDeviceList().size());
        assertEquals("Garage", prefs.getName("AA:BB:CC:00:00:01", null));
        assertEquals(2, prefs.getAccessType("AA:BB:CC:00:00:01"));
        // MODE_BISTABLE is stored as "open_close" and MODE_IMPULSE as "pulse".
        assertEquals("open_close", prefs.getDeviceModeCode("AA:BB:CC:00:00:01"));
        assertEquals("always", prefs.getNotificationModeCode("AA:BB:CC:00:00:01"));
        assertEquals("SN2", prefs.getSerialNumber("AA:BB:CC:00:00:02"));
        assertEquals(0, prefs.getAccessType("AA:BB:CC:00:00:02"));
        assertEquals("pulse", prefs.getDeviceModeCode("AA:BB:CC:00:00:02"));
        // The legacy PIN "1234" is kept as hex of its ASCII bytes: 0x31 0x32 0x33 0x34 gives
        // "31323334".
        assertEquals("31323334", prefs.getPinCodeHex("AA:BB:CC:00:00:02"));
        // This flag is what keeps the import from running again.
        assertTrue(prefs.isKeysImported());

        // a key the older store still holds is not taken over at a later start
        new KeyStore(app).saveKey(legacy("Shed", "AA:BB:CC:00:00:03", "SN3", false, Key.MODE_BISTABLE, 0));
        // The activity is torn down fully, so the next start() is a fresh launch.
        controller.pause().stop().destroy();
        start();
        assertFalse(db.hasDevice("AA:BB:CC:00:00:03"));
        assertEquals(2, db.getDeviceList().size());
    }

    private static Key legacy(String name, String address, String serial, boolean foreign, int mode, int notifMode) {
        // Every legacy key here gets the PIN "1234" and the gate type. Only name, address, serial,
        // foreign flag and the two modes vary.
        Key key = new Key();
        key.setName(name);
        key.setAddress(address);
        key.setSerial(serial);
        key.setPin("1234");
        key.setForeign(foreign);
        key.setMode(mode);
        key.setNotifMode(notifMode);
        key.setType(Key.TYPE_GATE);
        return key;
    }
}
