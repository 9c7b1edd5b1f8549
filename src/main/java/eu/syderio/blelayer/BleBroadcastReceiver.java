/*
 * Turns broadcast intents into calls on the IBleManagerCallback supplied at construction. It
 * handles the library's own eu.syderio.blelayer.action_* events plus system Bluetooth adapter,
 * ACL, battery and power broadcasts. For each intent, onReceive unpacks the extras into typed
 * arguments with fallback defaults, logs them, and invokes the one matching callback method.
 * Actions that match no branch are ignored.
 */
package eu.syderio.blelayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import eu.syderio.general.L;

public class BleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Receives every dispatched event; when it is null, onReceive logs that fact and drops the
     * broadcast without looking at the action.
     */
    protected final IBleManagerCallback callback;


    public BleBroadcastReceiver(IBleManagerCallback callback) {
        super();

        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which no equalsIgnoreCase check below accepts, so
        // such a broadcast is only logged.
        String action = intent != null ? intent.getAction() : null;
        // Substituting an empty Bundle for missing extras lets every branch call getString/getInt
        // without null checks; absent keys then yield the stated default, or null/0 where none is
        // given.
        Bundle data = intent != null ? (intent.getExtras() != null ? intent.getExtras() : new Bundle()) : new Bundle();

        L.log(getClass(), "onReceive action: %s", action);

        if (callback == null) {
            L.log(getClass(), "callback is null");
        } else if ("eu.syderio.blelayer.action_initialized".equalsIgnoreCase(action)) {
            callback.onInitialized(data);
        } else if ("eu.syderio.blelayer.action_scan_started".equalsIgnoreCase(action)) {
            callback.onScanStarted(data);
        } else if ("eu.syderio.blelayer.action_scan_stopped".equalsIgnoreCase(action)) {
            callback.onScanStopped(data);
        } else if ("eu.syderio.blelayer.action_scan_found".equalsIgnoreCase(action)) {
            // Actions are matched case-insensitively. Here rssi falls back to 0 when absent, while
            // rssi_avg falls back to Integer.MIN_VALUE, a value no real reading takes, marking the
            // average as missing.
            String deviceAddress = data.getString("device_address");
            int batchType = data.getInt("batch_type", 0);
            String deviceName = data.getString("device_name", "");
            int rssi = data.getInt("rssi", 0);
            int rssiAvg = data.getInt("rssi_avg", Integer.MIN_VALUE);

            callback.onScanFound(data, deviceAddress, batchType, deviceName, rssi, rssiAvg);
        } else if ("eu.syderio.blelayer.action_command_done".equalsIgnoreCase(action)) {
            String deviceAddress = data.getString("device_address");
            int batchType = data.getInt("batch_type", 0);
            String deviceName = data.getString("device_name", "");
            int commandType = data.getInt("command_type", 0);
            // Unlike the scan branch, a missing rssi here defaults to Integer.MIN_VALUE; the
            // command type and rssi go through BleManager's name/readable helpers only for the log
            // line.
            int rssi = data.getInt("rssi", Integer.MIN_VALUE);

            L.log(getClass(), "deviceAddress: %s, deviceName: %s, commandType: %s, rssi: %s", deviceAddress, deviceName, BleManager.getCommandTypeName(commandType), BleManager.getReadableRssi(rssi));

            callback.onCommandDone(data, deviceAddress, batchType, deviceName, commandType, rssi);
        } else if ("eu.syderio.blelayer.action_initializing_failed".equalsIgnoreCase(action)) {
            // error_code is read as a string and is null when the sender did not include it.
            String errorCode = data.getString("error_code");
            callback.onInitializingFailed(data, errorCode);
        } else if ("eu.syderio.blelayer.action_scanning_failed".equalsIgnoreCase(action)) {
            String errorCode = data.getString("error_code");
            callback.onScanningFailed(data, errorCode);
        } else if ("eu.syderio.blelayer.action_command_failed".equalsIgnoreCase(action)) {
            String deviceAddress = data.getString("device_address");
            int batchType = data.getInt("batch_type", 0);
            String deviceName = data.getString("device_name", "");
            int commandType = data.getInt("command_type", 0);
            int rssi = data.getInt("rssi", Integer.MIN_VALUE);

            L.log(getClass(), "deviceAddress: %s, deviceName: %s, commandType: %s, rssi: %s", deviceAddress, deviceName, BleManager.getCommandTypeName(commandType), BleManager.getReadableRssi(rssi));

            // The same extras as for command_done are unpacked and logged, but only address, batch
            // type, name and command type are forwarded to onCommandFailed.
            callback.onCommandFailed(data, deviceAddress, batchType, deviceName, commandType);
        } else if ("eu.syderio.blelayer.action_bluetooth_restarted".equalsIgnoreCase(action)) {
            callback.onBluetoothRestarted();
        } else if ("eu.syderio.blelayer.action_bluetooth_state_changed".equalsIgnoreCase(action)) {
            // The library's own state-change action carries the same EXTRA_STATE keys as the
            // system broadcast below, but goes to the Internal callback, so the two sources stay
            // distinguishable; missing keys read as 0.
            int state = data.getInt(BluetoothAdapter.EXTRA_STATE);
            int prev_state = data.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);

            L.log(getClass(), "state: %d\nprev_state: %d", state, prev_state);

            callback.onBluetoothStateChangedInternal(data, state, prev_state);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int state = data.getInt(BluetoothAdapter.EXTRA_STATE);
            int prev_state = data.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);

            L.log(getClass(), "state: %d\nprev_state: %d", state, prev_state);

            callback.onBluetoothStateChangedExternal(data, state, prev_state);
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int conn_state = data.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
            int prev_conn_state = data.getInt(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE);
            // EXTRA_DEVICE is taken from the extras bundle as a Parcelable, and its address is
            // logged before the callback runs.
            BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            L.log(getClass(), "conn_state: %d\nprev_conn_state: %d\ndevice address: %s", conn_state, prev_conn_state, device.getAddress());

            callback.onBluetoothConnectionStateChanged(data, device, conn_state, prev_conn_state);

        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equalsIgnoreCase(action)) {
            int scanMode = data.getInt(BluetoothAdapter.EXTRA_SCAN_MODE);
            int prevScanMode = data.getInt(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE);
            L.log(getClass(), "scanMode: %d\nprevScanMode: %d", scanMode, prevScanMode);

            callback.onBluetoothScanModeChanged(data, scanMode, prevScanMode);
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
            // ACL connected and disconnect-requested events are only logged; no callback method is
            // invoked for them.
            BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            L.log(getClass(), "device address: %s", device.getAddress());
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            L.log(getClass(), "device address: %s", device.getAddress());
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            L.log(getClass(), "device address: %s", device.getAddress());

            callback.onAclDisconnect(data, device);

        } else if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(action)) {
            // Battery extras are read from the intent itself, with -1 standing for an absent
            // value.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Integer percentage, truncated: level 7 on scale 9 gives 700 / 9 = 77. It is only
            // logged; the callback receives the raw level and scale.
            int battPct = level * 100 / scale;
            L.log(getClass(), "level: %d\nscale: %d\ncharged: %d", level, scale, battPct);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            callback.onBatteryChanged(data, level, scale, status, chargePlug);

        } else if (Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(action)) {

            // Battery-low/okay and power connected/disconnected broadcasts carry no unpacked
            // fields, so the callback receives just the extras bundle.
            callback.onBatteryLow(data);

        } else if (Intent.ACTION_BATTERY_OKAY.equalsIgnoreCase(action)) {

            callback.onBatteryOkay(data);

        } else if (Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(action)) {

            callback.onPowerConnected(data);

        } else if (Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase(action)) {

            callback.onPowerDisconnected(data);

        }


    }

}
