/*
 * Configures a SingleKeyWidget through SingleKeyWidgetConfigureActivity and drives it through
 * Robolectric's ShadowAppWidgetManager. Configuration is tried first with no keys stored and then
 * with no widget id. It is then run for a bound id, where the second spinner entry binds the
 * widget to DOOR. The tap helper clicks the widget root, finds the started
 * InstantOpenIntentService and runs its handleIntent. The test then polls the gate's state and the
 * widget background, read as the drawable's source resource id.
 */
package eu.syderio.keychain;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import eu.syderio.keychain.services.InstantOpenIntentService;
import eu.syderio.keychain.widgets.SingleKeyWidget;
import eu.syderio.keychain.widgets.SingleKeyWidgetConfigureActivity;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static eu.syderio.keychain.KeyPopupJobTest.ownKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: a home-screen widget for one of my keys; its tap opens the gate, its colour follows the link, and it still opens after the app refreshed it. */
public class WidgetJobTest extends AppRun {

    /**
     * Two gate addresses; the widget is bound to the second one.
     */
    static final String GARAGE = "00:0B:57:21:00:01", DOOR = "00:0B:57:21:00:02";

    @Test
    public void configuredWidgetOpensItsGateAndShowsTheState() throws Exception {
        GateStandIn garage = new GateStandIn(GARAGE, "Garage", 2, "2.5", "0B572100010000000001", "1234567890ABCD", "121212", 3, false, 32768, false);
        GateStandIn door = new GateStandIn(DOOR, "Door", 2, "2.5", "0B572100020000000002", "1234567890ABCE", "343434", 3, false, 32768, false);
        Gates.install(garage, door);
        // with no key stored yet, add has nothing to place and the configuration stays open
        Activity empty = Robolectric.buildActivity(SingleKeyWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 20)).setup().get();
        empty.findViewById(R.id.add_button).performClick();
        assertFalse(empty.isFinishing());
        ownKey(app, GARAGE, "Garage", "121212", "SN2101");
        ownKey(app, DOOR, "Door", "343434", "SN2102");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadowWidgets = shadowOf(widgets);
        // With recreation on, every update builds new views, so the final tap exercises the
        // rebuilt views' click intent rather than the first one.
        shadowWidgets.setAlwaysRecreateViewsDuringUpdate(true);

        // the home screen starts the configuration without a widget id: nothing is placed
        Activity unplaced = Robolectric.buildActivity(SingleKeyWidgetConfigureActivity.class).setup().get();
        assertTrue(unplaced.isFinishing());
        // RESULT_CANCELED tells the host not to place a widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unplaced).getResultCode());

        int id = 21;
        // The id is bound to the SingleKeyWidget provider before configuration, so the widget
        // manager can return views for it.
        shadowWidgets.bindAppWidgetId(id, new ComponentName(app, SingleKeyWidget.class));
        Activity configure = Robolectric.buildActivity(SingleKeyWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        Spinner keys = configure.findViewById(R.id.spinner);
        // One entry per owned key; index 1 is DOOR, the key owned second.
        assertEquals(2, keys.getCount());
        keys.setSelection(1);
        configure.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result intent carries back the same widget id together with RESULT_OK.
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The widget text shows the gate's address, not the key name.
        assertEquals(DOOR, ((TextView) shadowWidgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(R.drawable.widget_bg_close, background(shadowWidgets, id));

        tap(shadowWidgets, id);
        // The tap opens DOOR and switches the background to widget_bg_open, while GARAGE stays
        // closed.
        waitFor(() -> door.isOpen() && background(shadowWidgets, id) == R.drawable.widget_bg_open);
        assertFalse(garage.isOpen());
        // Polls until the gate closes again and the background returns to widget_bg_close.
        waitFor(() -> !door.isOpen() && background(shadowWidgets, id) == R.drawable.widget_bg_close);

        // App.onCommandDone rebuilt the widget's views: the new ones still open the gate
        tap(shadowWidgets, id);
        waitFor(door::isOpen);
    }

    private static int background(ShadowAppWidgetManager widgets, int id) {
        // Used to tell the open and closed backgrounds apart by resource id.
        return shadowOf(widgets.getViewFor(id).getBackground()).getCreatedFromResId();
    }

    /** A tap on the widget: its PendingIntent starts the service, which the system then runs. */
    private void tap(ShadowAppWidgetManager widgets, int id) {
        View root = widgets.getViewFor(id);
        assertTrue(root.performClick());
        Intent started;
        // Skips any other services the app started until the InstantOpenIntentService intent is
        // found.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(InstantOpenIntentService.class.getName()));
        // Started services are not run automatically here, so handleIntent processes the captured
        // intent on the test thread.
        Robolectric.buildIntentService(InstantOpenIntentService.class, started).handleIntent();
    }
}
