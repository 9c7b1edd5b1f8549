/*
 * Callback contract through which the manager reports to its listener: initialisation, Bluetooth
 * state and scan-mode changes, ACL and connection events, battery and power events, the scan
 * lifecycle and the outcome of each queued command. Device-related reports pass typed arguments
 * alongside the Bundle. Both command outcomes name the command by commandType, and only the done
 * variant also carries an rssi.
 */
package eu.syderio.blelayer;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

/**
 * Receives manager events. onBluetoothRestarted is the only callback without a Bundle. Device
 * events carry the address, batch type and name.
 */
public interface IBleManagerCallback {
    void onInitialized(Bundle data);

    void onInitializingFailed(Bundle data, String reason);

    void onBluetoothStateChangedExternal(Bundle data, int state, int previousState);

    void onBluetoothStateChangedInternal(Bundle data, int state, int previousState);

    void onBluetoothScanModeChanged(Bundle data, int scanMode, int previousScanMode);

    void onAclDisconnect(Bundle data, BluetoothDevice bluetoothDevice);

    void onBluetoothConnectionStateChanged(Bundle data, BluetoothDevice bluetoothDevice, int state, int previousState);

    void onBatteryChanged(Bundle data, int level, int scale, int status, int plugged);

    void onBatteryLow(Bundle data);

    void onBatteryOkay(Bundle data);

    void onPowerConnected(Bundle data);

    void onPowerDisconnected(Bundle data);

    void onScanStarted(Bundle data);

    void onScanFound(Bundle data, String deviceAddress, int batchType, String deviceName, int rssi, int rssiAvg);

    void onScanStopped(Bundle data);

    void onScanningFailed(Bundle data, String reason);

    void onBluetoothRestarted();

    void onCommandDone(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType, int rssi);

    void onCommandFailed(Bundle data, String deviceAddress, int batchType, String deviceName, int commandType);
}
