package eu.syderio.keychain;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.standin.CameraStandIn;
import eu.syderio.standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the job tests: the app as the manifest starts it, with the stand-ins of stubs/host
 * running, and the few steps every job test takes (start MainActivity, wait, look, tap).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {CameraStandIn.class, CameraStandIn.Surfaces.class})
public abstract class AppRun {

    protected App app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        StandIns.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Local broadcasts go through one LocalBroadcastManager for the whole run, so the activity
     * and the App of a test end with it and do not hear the next test's broadcasts.
     */
    @After
    public void finishActivity() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        app.unregisterReceivers();
    }

    /** A later start than the first: the walkthrough was seen. */
    protected PreferenceHelper walkthroughSeen() {
        PreferenceHelper prefs = new PreferenceHelper(app);
        prefs.setWalkthroughSkipped(true);
        return prefs;
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(200);
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper for about ms of its clock, letting background threads answer. */
    protected static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, at most 20 s of real time. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment page() {
        return activity.getFragmentHelper().getCurrentFragment();
    }

    protected void waitForPage(final Class<?> page) {
        waitFor(() -> page() != null && page.isInstance(page()) && page().getView() != null);
    }

    /** A finger's tap in the middle of the row at this position of a list. */
    protected static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** In the key's icon picker (the logo panel): icon 3, the colour bar at half, OK. */
    protected void pickIcon3AndHalfColour() {
        click(R.id.vgKeyLogoPanel);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.iv_icon3).performClick();
        ((SeekBar) picker.findViewById(R.id.seekbar_font)).setProgress(50);
        picker.findViewById(R.id.btn_ok).performClick();
        idle(100);
    }

    protected void click(int id) {
        View v = activity.findViewById(id);
        if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        v.performClick();
        idle(100);
    }
}
