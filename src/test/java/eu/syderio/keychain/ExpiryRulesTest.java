/*
 * Sets up three reachable gates and a fourth address with no gate, and stores keys for them with
 * different expiry settings before start, so the app sees them on its first run. It then slides
 * the own and future-dated keys, and runs the instant-open service for the past-dated key. Each
 * result is checked on the gate, in the expiry flags and in the actions uploaded for each serial.
 */
package eu.syderio.keychain;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.services.InstantOpenIntentService;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static eu.syderio.keychain.KeyExpiryJobTest.receivedKey;
import static eu.syderio.keychain.KeyExpiryJobTest.uploadedActions;
import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static eu.syderio.keychain.KeyPopupJobTest.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The expiry rules under jobs 20 and 21: my own keys never expire, a date still ahead opens, an
 * expiry reported once is not reported again at the next start, and the widget's instant open is
 * refused past the date and reported.
 */
public class ExpiryRulesTest extends AppRun {

    static final String OWN = "00:0B:57:20:10:01", AHEAD = "00:0B:57:20:10:02", PAST = "00:0B:57:20:10:03", DONE = "00:0B:57:20:10:04";
    /**
     * One day in milliseconds, 86,400,000, used to place dates a day before or after now.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void ownKeysNeverExpireADateAheadOpensTheWidgetIsRefusedPastIt() throws Exception {
        GateStandIn own = gate(OWN, "111111"), ahead = gate(AHEAD, "222222"), past = gate(PAST, "333333");
        Gates.install(own, ahead, past);
        ownKey(app, OWN, "Own", "111111", "SN2011");
        PreferenceHelper prefs = walkthroughSeen();
        // The own key is made single-use with a date a day in the past, yet it must still open and
        // not be counted as expired.
        prefs.setSingleUse(OWN, true);
        prefs.setExpirationDate(OWN, System.currentTimeMillis() - DAY);
        receivedKey(app, AHEAD, "222222", "SN2012", false, System.currentTimeMillis() + DAY);
        receivedKey(app, PAST, "333333", "SN2013", false, System.currentTimeMillis() - DAY);
        // The fourth key, single-use with date 0, is already marked expired, so starting the app
        // must upload nothing for its serial.
        receivedKey(app, DONE, "444444", "SN2014", true, 0);
        prefs.setExpire(DONE, true);
        start();
        waitForPage(KeychainFragment.class);
        assertEquals(Collections.emptyList(), uploadedActions("SN2014"));

        slide(activity, OWN);
        waitFor(own::isOpen);
        slide(activity, AHEAD);
        waitFor(ahead::isOpen);
        assertFalse(prefs.isExpired(OWN) || prefs.isExpired(AHEAD));

        // The service is run directly with the address under device_address.
        Robolectric.buildIntentService(InstantOpenIntentService.class, new Intent().putExtra("device_address", PAST)).handleIntent();
        // The idle gives the refused attempt and its report time to finish before the checks.
        idle(2000);
        assertFalse(past.isOpen());
        assertTrue(prefs.isExpired(PAST));
        // Exactly one action, the expired one, must be uploaded for the past key's serial.
        assertEquals(Arrays.asList(Assets.LOG_ACTION_EXPIRED), uploadedActions("SN2013"));
    }

    /**
     * The serial is the address without colons followed by eight zeros, so each gate gets its own
     * serial. All gates share the PUK and a delay of three times 32768.
     */
    private static GateStandIn gate(String address, String pin) {
        return new GateStandIn(address, "Gate", 2, "2.5", address.replace(":", "") + "00000000", "1234567890ABCD", pin, 3, false, 3 * 32768, false);
    }
}
