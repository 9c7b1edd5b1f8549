/*
 * Checks that system broadcasts reach the app and its BLE layer. Each one is sent through
 * broadcast, which posts it to the application and then lets the main looper run for 100 ms. Boot
 * starts the gate manager, a Bluetooth off sequence stops scanning and shuts the manager down, and
 * an on sequence starts it again. Battery and power broadcasts are checked against a replacement
 * manager put into the app's bleManager field, which records each callback in order. The Wi-Fi
 * network change is checked through the last message logged under the WifiReceiver tag.
 */
package eu.syderio.keychain;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.syderio.gate.GateManager;
import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: system broadcasts: boot starts the BLE layer, Bluetooth off/on reaches it, power and battery reach it, Wi-Fi is logged. */
public class BroadcastsJobTest extends AppRun {

    @Test
    public void bootBluetoothPowerAndWifiBroadcastsReachTheBleLayer() throws Exception {
        // The manager must still be uninitialized here, so the next assertion ties its start to
        // the boot broadcast.
        GateManager gates = app.getGateManager();
        assertFalse(gates.isInitialized());
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(gates.isInitialized());

        // The test waits for a scan on the search page, so the Bluetooth-off broadcasts below have
        // a running scan to stop.
        walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        click(R.id.fab);
        waitForPage(SearchDeviceFragment.class);
        waitFor(gates::isScanning);
        // The adapter is switched off before the broadcasts, so any code that reads the adapter
        // while handling them finds it off, as the intents say.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The states come in the order the platform sends them: turning off, then off. Each
        // carries the state before it as its previous state.
        broadcast(bluetooth(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_ON));
        broadcast(bluetooth(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF));
        assertFalse(gates.isScanning());
        assertFalse(gates.isInitialized());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broadcast(bluetooth(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON));
        assertTrue(gates.isInitialized());

        // the power callbacks of the BLE layer only log, so a manager that notes them stands in
        final List<String> heard = new ArrayList<>();
        // The gates variable still holds the manager that is replaced here, so only the broadcasts
        // below reach the recording one.
        ReflectionHelpers.setField(app, "bleManager", new GateManager() {
            public void onBatteryChanged(Bundle data, int level, int scale, int status, int chargePlug) {
                heard.add("battery " + level + "/" + scale + " " + status + " " + chargePlug);
            }
            public void onBatteryLow(Bundle data) {
                heard.add("low");
            }
            public void onBatteryOkay(Bundle data) {
                heard.add("okay");
            }
            public void onPowerConnected(Bundle data) {
                heard.add("connected");
            }
            public void onPowerDisconnected(Bundle data) {
                heard.add("disconnected");
            }
        });
        // The extras are level 15 of scale 100, discharging, and plug 0. The first recorded entry
        // must carry the same four values as level/scale status plug.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Entries are expected in the order the broadcasts were sent, so a callback run for the
        // wrong action fails the test.
        assertEquals(Arrays.asList("battery 15/100 " + BatteryManager.BATTERY_STATUS_DISCHARGING + " 0", "low", "connected", "okay", "disconnected"), heard);

        // The intent carries only the network info. The SSID in the expected log line therefore
        // has to come from the connection info set on the Wi-Fi service here.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        // Only the newest entry under the tag is compared, so earlier lines from the same receiver
        // do not matter.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WifiReceiver");
        assertEquals("ssid: home", logs.get(logs.size() - 1).msg);
    }

    /**
     * Builds a state-change intent that carries both the new state and the one before it, so a
     * receiver can read either.
     */
    private static Intent bluetooth(int state, int previous) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
    }

    /** Sent by the system to every receiver that listens for it, the manifest's included. */
    private void broadcast(Intent intent) {
        // The idle step lets the receivers, and any work they post to the main looper, run before
        // the caller's assertions.
        app.sendBroadcast(intent);
        idle(100);
    }
}
