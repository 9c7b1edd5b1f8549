/*
 * Installs two gates and starts with location permission denied. It then follows
 * SearchDeviceFragment from the permission prompt through a grant, the search, and Bluetooth being
 * switched off and enabled again, to a tap on the first gate found. assertState checks the bottom
 * bar's state line and button after each change. List rows are read by child index: both gates
 * appear at rows 1 and 2 of the three children. Tapping Garage opens QrScanFragment with its
 * address, name and is_puk_set false.
 */
package eu.syderio.keychain;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import eu.syderio.general.Assets;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.QrScanFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the FAB opens the device search, which names the unknown gates it finds and lists them. */
public class SearchJobTest extends AppRun {

    @Test
    public void findsNamesAndListsTwoGatesAfterPermissionAndBluetooth() {
        // Garage passes null where Yard passes two strings; the tap on Garage later hands on
        // is_puk_set false.
        GateStandIn garage = new GateStandIn("00:07:80:2D:FD:A1", "Garage", 2, "2.5", "00112233445566778899", null, null, 3, false, 32768, false);
        GateStandIn yard = new GateStandIn("00:07:80:2D:FD:A2", "Yard", 2, "3.1", "0A0B0C0D0E0F10111213", "1234567890ABCD", "135790", 3, false, 0, true);
        yard.setRssi(-80);
        Gates.install(garage, yard);
        // Permissions are denied before the activity starts, so the search page opens in its
        // permission-denied state with an Allow button.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        click(R.id.fab);
        waitForPage(SearchDeviceFragment.class);
        assertState(R.string.label_permission_denied, R.string.btn_allow);

        // the user allows the location request the page made
        assertEquals(198, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is delivered to the activity by hand, with one permission and its granted
        // result.
        activity.onRequestPermissionsResult(198, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        assertState(R.string.label_Searching_devices, 0);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Three children once both gates are listed; the titles are read from rows 1 and 2.
        waitFor(() -> list.getChildCount() == 3);
        // A title joins the gate name with Assets.getOfficalName for model code 2, in parentheses.
        assertEquals("Garage (" + Assets.getOfficalName(2) + ")", title(list, 1));
        assertEquals("Yard (" + Assets.getOfficalName(2) + ")", title(list, 2));
        assertEquals("00:07:80:2D:FD:A2", ((TextView) list.getChildAt(2).findViewById(R.id.sub_info_text)).getText().toString());

        // Bluetooth switched off and on again from the page
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter is set off and the matching state-change broadcast is sent, so the page
        // receives the broadcast while the adapter also reports disabled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        idle(100);
        assertState(R.string.label_Bluetooth_disabled, R.string.btn_ENABLE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter enabled again, the Enable button takes the page back to searching.
        click(R.id.tvStateFunction);
        assertState(R.string.label_Searching_devices, 0);

        tapRow(list, 1);
        waitForPage(QrScanFragment.class);
        assertEquals("00:07:80:2D:FD:A1", page().getArguments().getString("device_address"));
        assertEquals("Garage", page().getArguments().getString("device_name"));
        assertFalse(page().getArguments().getBoolean("is_puk_set"));
    }

    /** The state line of the bottom bar and its button (0: hidden). */
    private void assertState(int text, int button) {
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.tvStateIndicator)).getText().toString());
        TextView function = activity.findViewById(R.id.tvStateFunction);
        // Visibility is compared as a boolean, so INVISIBLE and GONE both count as hidden.
        assertEquals(button != 0, function.getVisibility() == View.VISIBLE);
        if (button != 0) assertEquals(activity.getString(button), function.getText().toString());
    }

    private static String title(RecyclerView list, int row) {
        // getChildAt indexes laid-out children, so a row can be read only while it is on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.info_text)).getText().toString();
    }

}
