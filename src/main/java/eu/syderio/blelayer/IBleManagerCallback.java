package eu.syderio.blelayer;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

/**
 * Receives manager events. onBluestoothRestarted is the only callback without a Bundle. Device
 * events carry the address, RSSI and an int socket.
 */
public interface IBleManagerCallback {
    void onInitialized(Bundle data);

    void onInitializingFailed(Bundle data, String reason);

    void onBluetoothStateChangedExternal(Bundle data, int state, int previousState);

    void onBluetoothStateChangedInternal(Bundle data, int state, int previousState);

    void onBluetoothScanModeChanged(Bundle data, int state, int previousState);

    void onAclDisconnect(Bundle data, BluetoothDevice bluetoothDevice);

    void onBluetoothConnectionStateChanged(Bundle data, BluetoothDevice bluetoothDevice, int status, int newState);

    void onBatteryChanged(Bundle data, int status, int health, int plugged, int level);

    void onBatteryLow(Bundle data);

    void onBatteryOkay(Bundle data);

    void onPowerConnected(Bundle data);

    void onPowerDisonnected(Bundle data);

    void onScanStarted(Bundle data);

    /**
     * onScanFound and onCommandDone share one parameter order. onCommandFailed puts rssi before
     * batchType, so match arguments by name, not position.
     */
    void onScanFound(Bundle data, String batchType, int command, String deviceAddress, int rssi, int socket);

    void onScanStopped(Bundle data);

    void onScanningFailed(Bundle data, String reason);

    void onBluestoothRestarted();

    void onCommandDone(Bundle data, String batchType, int command, String deviceAddress, int rssi, int socket);

    void onCommandFailed(Bundle data, String deviceAddress, int rssi, String batchType, int socket);
}
