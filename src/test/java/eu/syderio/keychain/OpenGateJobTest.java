package eu.syderio.keychain;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.helpers.DatabaseHelper;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a key opens its gate by sliding, the status line follows, a tap closes the link. */
public class OpenGateJobTest extends AppRun {

    @Test
    public void slideOpensAndClosesTheGateTapEndsTheLinkWrongPinIsDenied() throws Exception {
        GateStandIn garage = new GateStandIn("00:07:80:2D:FD:A1", "Garage", 2, "2.5", "00112233445566778899", "2468013579ABCD", "135790", 3, false, 0, false);
        GateStandIn yard = new GateStandIn("00:07:80:2D:FD:A2", "Yard", 2, "2.5", "0A0B0C0D0E0F10111213", "1111122222ABCD", "246802", 3, false, 0, false);
        Gates.install(garage, yard);
        PreferenceHelper prefs = walkthroughSeen();
        prefs.setSound(true);
        prefs.setVibration(true);
        DatabaseHelper db = new DatabaseHelper(app);
        // two keys as the wizard stores them; the second one with a PIN the gate no longer has
        for (GateStandIn gate : new GateStandIn[]{garage, yard}) {
            prefs.saveDevice(gate.getAddress(), gate.getName(), 9, 0f);
            prefs.setModelCode(gate.getAddress(), 2);
            // The garage key gets the gate's own PIN; the yard key's "000000" does not match
            // "246802".
            prefs.setPinCodeAscii(gate.getAddress(), gate == garage ? "135790" : "000000");
            db.addDevice(gate.getAddress(), "SN" + gate.getName());
        }
        start();
        waitForPage(KeychainFragment.class);
        // Before any link, the row's subtitle shows the master key label.
        assertEquals(activity.getString(R.string.label_Master_key), subtitle(activity, 0));

        slide(activity, 0);
        waitFor(garage::isOpen);
        waitFor(() -> subtitle(activity, 0).endsWith(activity.getString(R.string.label_Opened)));
        // Vibration was switched on above, so opening vibrates for 100 ms.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        SoundPool sounds = ReflectionHelpers.getField(app, "soundPool");
        // The sound pool is read from the application's field. Its shadow is told the click
        // finished loading, then asked whether it was played.
        shadowOf(sounds).notifyResourceLoaded(R.raw.satisfying_click, true);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.satisfying_click));

        slide(activity, 0);
        waitFor(() -> !garage.isOpen());
        waitFor(() -> subtitle(activity, 0).endsWith(activity.getString(R.string.label_Closed)));

        row(activity, 0).findViewById(R.id.ivClose).performClick();
        // Connection state 0 is what the gate manager reports once the close icon has ended the
        // link.
        waitFor(() -> app.getGateManager().getConnectionState(garage.getAddress()) == 0);
        waitFor(() -> subtitle(activity, 0).equals(activity.getString(R.string.label_Master_key)));

        slide(activity, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.message_Access_denied),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(yard.isOpen());
        // The wrong PIN used one of the yard's three tries.
        assertEquals(2, yard.getPinTries());
    }

    static View row(MainActivity activity, int position) {
        // Position counts laid-out children, not adapter items.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(position);
    }

    static String subtitle(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.slider_subtitle)).getText().toString();
    }

    /** A finger drags the thumb of the row's slider from its start to the end. */
    static void slide(MainActivity activity, int position) {
        SeekBar bar = row(activity, position).findViewById(R.id.slider_seekbar);
        // Drags along the vertical middle of the bar, up to its full width.
        float y = bar.getHeight() / 2f, end = bar.getWidth();
        long t = SystemClock.uptimeMillis();
        // Down near the start at x=5, then four moves at quarter steps 10 ms apart, e.g. 100, 200,
        // 300, 400 on a 400 px bar, and up at the end at 50 ms. The idle lets the slide's
        // callbacks run.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 4; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, end * i / 4, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, end, y, 0));
        idle(100);
    }
}
