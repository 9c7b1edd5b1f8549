package eu.syderio.blelayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.App;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public abstract class BleManager {

    /**
     * Request code for the location permission request
     */
    public static final int RC_REQUEST_LOCATION_PERMISSION = 199;

    /**
     * A field in the Bundle object pointing to the permission which caused the error
     */
    public static final String PERMISSION = "permission";

    /**
     * General UTF-8 String
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * The possible scan intensities to scan for longer or shorter
     */
    public static final int INTERVAL_FAST = 1;

    /**
     * The possible scan intensities to scan for longer or shorter
     */
    public static final int INTERVAL_SLOW = 3;

    /**
     * Queue placement rules, used by both BleSocket and BatchBuilder. INSERT puts the command at
     * the head, in front of the command currently being processed. NEXT puts it at index 1, right
     * behind the head, or at index 0 when the queue is empty. ADD appends it at the tail.
     */
    public static final int PUT_MODE_INSERT = 1;
    public static final int PUT_MODE_NEXT = 2;
    public static final int PUT_MODE_ADD = 3;

    public static final int COMMAND_CONNECT = 1;
    public static final int COMMAND_DISCOVER_SERVICES = 2;
    public static final int COMMAND_DISCONNECT = 3;
    public static final int COMMAND_READ_CHARACTERISTIC = 11;
    public static final int COMMAND_WRITE_CHARACTERISTIC = 12;
    public static final int COMMAND_SET_INDICATOR = 13;
    public static final int COMMAND_READ_RSSI = 21;
    public static final int COMMAND_READ_MTU = 22;
    public static final int COMMAND_READ_DESCRIPTOR = 31;
    public static final int COMMAND_WRITE_DESCRIPTOR = 32;
    public static final int COMMAND_SLEEP = 41;

    /**
     * The key to the elapsed realtime field in the Bundle object
     */
    public static final String ELAPSED_REALTIME = "elapsed_reatime";

    /**
     * The key to the elapsed realtime (nanos) field in the Bundle object
     */
    public static final String ELAPSED_REALTIME_NANOS = "elapsed_reatime_nanos";

    /**
     * A field in the Bundle object pointing to the human readable service UUID which was discovered
     */
    public static final String SERVICE_UUID = "service_uuid";

    /**
     * A field in the Bundle object pointing to the human readable characteristic UUID which is in question now
     */
    public static final String CHARACTERISTIC_UUID = "characteristic_uuid";

    /**
     * A field in the Bundle object pointing to the human readable descriptor UUID which is in question now
     */
    public static final String DESCRIPTOR_UUID = "descriptor_uuid";

    /**
     * A field in the Bundle object pointing to the human readable device address which is in question now
     */
    public static final String DEVICE_ADDRESS = "device_address";

    /**
     * A field in the Bundle object pointing to the String device name which is in question now
     */
    public static final String DEVICE_NAME = "device_name";

    public static final String COMMAND_TYPE = "command_type";

    public static final String BATCH_TYPE = "batch_type";

    /**
     * A field in the Bundle object pointing to the bluetooth adapter rssi value (event)
     */
    public static final String RSSI = "rssi";

    /**
     * The timestamp for now is EPOCH (milliseconds since Jan 1970)
     */
    public static final String TIMESTAMP = "timestamp";

    /**
     * A field in the Bundle object pointing to the ble device mtu (service response)
     */
    public static final String MTU = "mtu";

    /**
     * A field in the Bundle object pointing to the boolean value which enables or disables the indicator
     */
    public static final String ENABLE = "enable";

    /**
     * A field in the Bundle object pointing to the model number code of the device
     */
    public static final String MODEL_NUMBER_CODE = "model_number_code";

    /**
     * A field in the Bundle object pointing to the model number of the device
     */
    public static final String MODEL_NUMBER = "model_number";

    /**
     * Model number code which means this is an immobilizer
     */
    public static final int MODEL_NUMBER_CODE_IMMOBILIZER = 1;

    /**
     * Model number code which means this is a gate
     */
    public static final int MODEL_NUMBER_CODE_GATE = 2;

    /**
     * Model number code which means this is a lock
     */
    public static final int MODEL_NUMBER_CODE_LOCK = 3;

    /**
     * Model number code which means this is a medication device
     */
    public static final int MODEL_NUMBER_CODE_MEDCAP = 4;

    /**
     * Model number code which means this is a shutter
     */
    public static final int MODEL_NUMBER_CODE_SHUTTER = 5;

    /**
     * A field in the Bundle object pointing to the error code describing the fail reason of an error.
     */
    public static final String ERROR_CODE = "error_code";

    /**
     * Used in starting scanning mode, which list record as a default scanning type
     */
    public static final int SCAN_RECORD_TYPE_DEFAULT = 1;

    /**
     * Used in starting scanning mode, which list record as a iBeacon scanning type
     */
    public static final int SCAN_RECORD_TYPE_IBEACON = 2;

    /**
     * This action will be sent locally when the scanner starts scanning.<br>
     * <p><b>Related keys: -</b></p>
     * <br>
     * <p><b>Related error codes: -</b></p>
     */
    public static final String ACTION_SCAN_STARTED = "eu.syderio.blelayer.action_scan_started";

    /**
     * This action will be sent locally when the scanner stops scanning.<br>
     * <p><b>Related keys: -</b></p>
     * <br>
     * <p><b>Related error codes: -</b></p>
     */
    public static final String ACTION_SCAN_STOPPED = "eu.syderio.blelayer.action_scan_stopped";

    /**
     * This action will be sent locally when the scanner finds a device
     * <br>
     * <p><b>Related keys:</b></p>
     * <ul>
     * <li><b>DEVICE_ADDRESS</b></li>
     * <li><b>RSSI</b></li>
     * </ul>
     * <p><b>Related error codes: -</b></p>
     */
    public static final String ACTION_SCAN_FOUND = "eu.syderio.blelayer.action_scan_found";

    /**
     * This action will be sent locally when the bluetooth chip makes a state change (off <-> on)
     * <br>
     * <p><b>Related keys:</b></p>
     * <ul>
     * <li><b>BluetoothAdapter.EXTRA_STATE</b></li>
     * <li><b>BluetoothAdapter.EXTRA_PREVIOUS_STATE</b></li>
     * </ul>
     * <p><b>Related error codes: -</b></p>
     */
    public static final String ACTION_BLUETOOTH_STATE_CHANGED = "eu.syderio.blelayer.action_bluetooth_state_changed";

    /**
     * This action will be sent locally when the BleManager module is initialized properly and ready to use
     * <br>
     * <p><b>Related keys: -</b></p>
     * <br>
     * <p><b>Related error codes: -</b></p>
     */
    public static final String ACTION_INITIALIZED = "eu.syderio.blelayer.action_initialized";

    /**
     * This action will be sent locally when a Command was executed successfully
     */
    public static final String ACTION_COMMAND_DONE = "eu.syderio.blelayer.action_command_done";

    /**
     * This action will be sent locally when a Batch was executed successfully
     */
    public static final String ACTION_BATCH_DONE_PROCESSED = "eu.syderio.blelayer.action_batch_done";

    /**
     * This action will be sent locally when the bluetooth chip made an internal restart
     * <br>
     * <p><b>Related keys: -</b></p>
     * <br>
     * <p><b>Related error codes: -</b></p>
     */
    public static final String ACTION_BLUETOOTH_RESTARTED = "eu.syderio.blelayer.action_bluetooth_restarted";

    /**
     * This action will be sent locally when a Command was not executed successfully
     */
    public static final String ACTION_COMMAND_FAILED = "eu.syderio.blelayer.action_command_failed";

    /**
     * This action will be sent locally when the scanning module is failed to start the scanning
     * <br>
     * <p><b>Related keys:</b></p>
     * <ul>
     * <li><b>ERROR_CODE</b></li>
     * </ul>
     * <p><b>Related error codes:</b></p>
     * <ul>
     * <li>"not_initialized" - It means your module is not initialized</li>
     * <li>"scanning_already_run" - It means your module is already scanning</li>
     * <li>"scanning_failed" - It means something went wrong with the scanning. Check the logcat/stacktrace for more information</li>
     * </ul>
     */
    public static final String ACTION_SCANNING_FAILED = "eu.syderio.blelayer.action_scanning_failed";

    /**
     * This action will be sent locally when the module is failed to initialize properly
     * <br>
     * <p><b>Related keys:</b></p>
     * <ul>
     * <li><b>ERROR_CODE</b></li>
     * </ul>
     * <p><b>Related error codes:</b></p>
     * <ul>
     * <li>"initializing_already_run" - It means your module is already initializing (or initializing failed). The "Initializing" parameter is set to false if the module is not initializing or has failed it</li>
     * <li>"already_initialized" - It means your BleManager module is already initialized</li>
     * <li>"bluetooth_permission_not_granted" - It means you didnt add the BLUETOOTH permission to your AndroidManifest file</li>
     * <li>"bluetooth_admin_permission_not_granted" - It means you didnt add the BLUETOOTH_ADMIN permission to your AndroidManifest file</li>
     * <li>"ble_feature_not_found" - It means your device does not support BLE</li>
     * <li>"unable_to_obtain_bluetooth_adapter" - It means something went wrong with the initializing. Check the logcat/stacktrace for more information</li>
     * <li>"bluetooth_is_disabled" - It means the Bluetooth chip is disabled.  Check the logcat/stacktrace for more information</li>
     * </ul>
     */
    public static final String ACTION_INITIALIZING_FAILED = "eu.syderio.blelayer.action_initializing_failed";

    /**
     * A field in the Bundle object pointing to the error code reported by the scanner (int)
     */
    public static final String EXTRA_ERROR_CODE = "extra_error_code";

    /**
     * The permission which caused the error ({@link android.Manifest.permission} constant)
     * <p><b>Related error codes: -</b></p>
     */
    public static final String EXTRA_PERMISSION = "permission";

    /**
     * Random source for the socket ids
     */
    protected static final Random rnd = new Random();

    /**
     * These flags are volatile because they are read and written from scan callbacks, GATT
     * callbacks and main-looper runnables as well as the caller's thread.
     */
    protected volatile boolean scanning;

    protected volatile boolean initialized;

    protected volatile boolean initializing;

    protected volatile boolean foundSomething;

    protected volatile boolean restarting;

    protected volatile boolean waitingForEnable;

    protected volatile List<BleSocket> socketList;

    /**
     * Bound to the main looper, so every timed runnable here runs on the main thread: stop scan,
     * connect timeout, sleep and restart steps.
     */
    protected volatile Handler handler;

    protected BluetoothManager bluetoothManager;

    protected BluetoothAdapter bluetoothAdapter;

    /**
     * Posted by startScan when a duration is given, and removed by stopScan.
     */
    protected Runnable stopScanRunnable = new Runnable() {

        @Override
        public void run() {
            L.log(getClass(), "stopScanRunnable run. foundSomething: %b", foundSomething);
            stopScan();
        }
    };

    /**
     * Every callback resolves the batch type from the command currently at the head of that
     * device's queue. The subclass hook then knows which batch the event belongs to.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceAddress = gatt.getDevice().getAddress();
            L.log(BleManager.class, "onConnectionStateChange %s status: %s, newState: %s", deviceAddress,
                    getGattStatusName(status), getBluetoothConnectionStateName(newState));

            Bundle data = new Bundle();
            data.putString(DEVICE_ADDRESS, deviceAddress);
            // The name lookup is wrapped so that a failure there still lets the connection state
            // change be delivered, just without DEVICE_NAME.
            try {
                String deviceName = gatt.getDevice().getName();
                data.putString(DEVICE_NAME, deviceName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onConnected(deviceAddress, getBatchType(deviceAddress), data, gatt, status, newState);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(deviceAddress, getBatchType(deviceAddress), data, gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String deviceAddress = gatt.getDevice().getAddress();
            L.log(BleManager.class, "onServicesDiscovered %s, status: %s", deviceAddress, getGattStatusName(status));
            String deviceName = gatt.getDevice().getName();

            Bundle data = new Bundle();
            data.putString(DEVICE_ADDRESS, deviceAddress);
            data.putString(DEVICE_NAME, deviceName);
            onServicesDiscoverDone(deviceAddress, getBatchType(deviceAddress), data, gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String deviceAddress = gatt.getDevice().getAddress();
            L.log(BleManager.class, "onCharacteristicRead %s status: %s", deviceAddress, getGattStatusName(status));
            onCharacteristicReadDone(deviceAddress, getBatchType(deviceAddress), gatt, characteristic, status);
        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            L.log(BleManager.class, "onCharacteristicWrite status: %s", getGattStatusName(status));
            String deviceAddress = gatt.getDevice().getAddress();
            onCharacteristicWriteDone(deviceAddress, getBatchType(deviceAddress), gatt, characteristic, status);
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            L.log(BleManager.class, "onCharacteristicChanged");
            String deviceAddress = gatt.getDevice().getAddress();
            onCharacteristicChangeDone(deviceAddress, getBatchType(deviceAddress), gatt, characteristic);
        }

        @Override
        public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            L.log(BleManager.class, "onDescriptorRead status: %s", getGattStatusName(status));
            String deviceAddress = gatt.getDevice().getAddress();
            onDescriptorReadDone(deviceAddress, getBatchType(deviceAddress), gatt, descriptor, status);
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            L.log(BleManager.class, "onDescriptorWrite status: %s", getGattStatusName(status));
            String deviceAddress = gatt.getDevice().getAddress();
            onDescriptorWriteDone(deviceAddress, getBatchType(deviceAddress), gatt, descriptor, status);
        }

        @Override
        public synchronized void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            L.log(BleManager.class, "onReliableWriteCompleted status: %s", getGattStatusName(status));
            String deviceAddress = gatt.getDevice().getAddress();
            onReliableWriteCompleteDone(deviceAddress, getBatchType(deviceAddress), gatt, status);
        }

        @Override
        public synchronized void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            L.log(BleManager.class, "onReadRemoteRssi rssi: %d, status: %s", rssi, getGattStatusName(status));
            String deviceAddress = gatt.getDevice().getAddress();
            // Times are captured when the callback runs, not when the read was requested.
            long timestamp = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            onReadRemoteRssiDone(deviceAddress, getBatchType(deviceAddress), gatt, rssi, timestamp, elapsedRealtime,
                    elapsedRealtimeNanos, status);
        }

        @Override
        public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            L.log(BleManager.class, "onMtuChanged mtu: %d, status: %s", mtu, getGattStatusName(status));
            String deviceAddress = gatt.getDevice().getAddress();
            onMtuChangeDone(deviceAddress, getBatchType(deviceAddress), gatt, mtu, status);
        }
    };

    protected Context context;

    /**
     * Constructor. Use this as initializer.
     */
    public BleManager() {
        L.log(getClass(), "BleManager constructor called");
        scanning = false;
        initialized = false;
        initializing = false;
        foundSomething = false;
        restarting = false;
        waitingForEnable = false;
        socketList = new LinkedList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    protected android.bluetooth.BluetoothAdapter.LeScanCallback scanCallbackforPreLollipop;

    protected ScanCallback scanCallbackforLollipop;

    /**
     * Get all internal actions from this class
     */
    public static String[] getInternalActions() {
        String[] actions = new String[]{
                ACTION_BLUETOOTH_STATE_CHANGED,
                ACTION_INITIALIZED,
                ACTION_SCAN_STARTED,
                ACTION_SCAN_STOPPED,
                ACTION_SCAN_FOUND,
                ACTION_COMMAND_DONE,
                ACTION_BATCH_DONE_PROCESSED,
                ACTION_BLUETOOTH_RESTARTED,
                ACTION_COMMAND_FAILED,
                ACTION_SCANNING_FAILED,
                ACTION_INITIALIZING_FAILED
        };
        return actions;
    }

    /**
     * Returns an IntentFilter which contains all the internal actions
     */
    public static IntentFilter getInternalIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : getInternalActions()) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * Get all external actions from this class (which come from external sources)
     */
    public static String[] getExternalActions() {
        String[] actions = new String[]{
                BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothAdapter.ACTION_SCAN_MODE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_BATTERY_LOW,
                Intent.ACTION_BATTERY_OKAY,
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED
        };
        return actions;
    }

    /**
     * Returns an IntentFilter which contains all the external actions
     */
    public static IntentFilter getExternalIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : getExternalActions()) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * Initializes the BleManager mService.
     *
     * @param context
     */
    public synchronized void initialize(Context context) throws BleManagerException {
        // Each failed check goes through sendErrorBroadcast with throwException true. That
        // broadcasts ACTION_INITIALIZING_FAILED and then throws BleManagerException, so the method
        // stops at the first failed check and initialized stays false.
        L.log(getClass(), "initialize called");
        this.context = context;

        // Check initialize and initializing
        if (initializing) {
            // These two checks throw before initializing is set, so a rejected second call leaves
            // the flags of the running or finished initialization untouched.
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "initializing_already_run", true);
        }
        if (initialized) {
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "already_initialized", true);
        }
        // Set before the permission and hardware checks. Every later failure path clears it again
        // before throwing, so initialize can be retried.
        initializing = true;

        // Check BLUETOOTH permission
        PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName());
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            initializing = false;
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "bluetooth_permission_not_granted", true);
        }

        // Check BLUETOOTH_ADMIN permission
        hasPerm = pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName());
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            initializing = false;
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "bluetooth_admin_permission_not_granted", true);
        }

        // get BluetoothManager
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            initializing = false;
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "bluetooth_manager_not_available", true);
        }

        // Check BLE feature
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            initializing = false;
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "ble_feature_not_found", true);
        }

        // get BluetoothAdapter
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            initializing = false;
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "unable_to_obtain_bluetooth_adapter", true);
        }

        // Check is the BluetoothAdapter is enabled properly
        if (!bluetoothAdapter.isEnabled()) {
            initializing = false;
            sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "bluetooth_is_disabled", true);
        }

        // Check Location permission
        getLocationPermission(context);

        initializing = false;
        initialized = true;
        sendBroadcast(ACTION_INITIALIZED, null);
    }

    /**
     * You need to call this to begin looking for Bluetooth device. Devices will be found asynchronously and sent as
     * {@link #ACTION_SCAN_FOUND} broadcasts.<br>
     * <p/>
     * The scan stops automatically after scanningDurationMillis if it is positive, otherwise call {@link #stopScan()}.
     *
     * @param scanIntensity          - 0 for low power, 1 for balanced, anything else for low latency scanning (Lollipop and up)
     * @param scanningDurationMillis - millis until the scan stops. Then you will have to call this method again to start a new one.
     * @param bleFilters             - filters, only used from Build.VERSION 21 (Lollipop) on
     */
    @TargetApi(value = 21)
    public synchronized void startScan(final int scanIntensity, final int scanningDurationMillis, BleFilter... bleFilters) throws BleManagerException {
        // Preconditions: initialize must have succeeded and no scan may be running. Otherwise
        // ACTION_SCANNING_FAILED is broadcast and BleManagerException is thrown. A
        // scanningDurationMillis of zero or less means the scan runs until stopScan.
        L.log(getClass(), "startScan called");

        // Check initialized
        if (!initialized) {
            sendErrorBroadcast(ACTION_SCANNING_FAILED, "not_initialized", true);
        }

        // Check scanning already running
        if (scanning) {
            sendErrorBroadcast(ACTION_SCANNING_FAILED, "scanning_already_run", true);
        }

        // Set before the platform scan is started, so a second startScan fails with
        // "scanning_already_run" even while this one is still starting.
        scanning = true;
        foundSomething = false;

        // Below API 21, bleFilters and scanIntensity are ignored. The legacy scanner reports every
        // advertising device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanCallbackforPreLollipop = new android.bluetooth.BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    foundSomething = true;

                    L.log(BleManager.class, "onLeScan: %s", device.getAddress());
                    L.log(BleManager.class, "scanRecord: %s", BleManager.bytesToHex(scanRecord));


                    foundDevice(device, rssi);

                }
            };

            // The legacy start reports failure through its return value. In that case the scanning
            // flag is cleared again and the call throws.
            boolean successful = getBluetoothAdapter().startLeScan(scanCallbackforPreLollipop);
            if (!successful) {
                scanning = false;
                sendErrorBroadcast(ACTION_SCANNING_FAILED, "scanning_failed", true);
            } else {
                sendBroadcast(ACTION_SCAN_STARTED, null);

                if (scanningDurationMillis > 0) {
                    handler.postDelayed(stopScanRunnable, scanningDurationMillis);
                }
            }
        } else {
            // From API 21 on, start failures arrive asynchronously through onScanFailed. That
            // callback clears scanning and broadcasts ACTION_SCANNING_FAILED without throwing.
            // ACTION_SCAN_STARTED has then already been sent.
            scanCallbackforLollipop = new ScanCallback() {

                @TargetApi(value = 21)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    foundSomething = true;
                    if (result != null) {
                        L.log(BleManager.class, "onScanResult: %s", result.getDevice().getAddress());
                        L.log(BleManager.class, "scanRecord: %s", BleManager.bytesToHex(result.getScanRecord().getBytes()));

                        foundDevice(result.getDevice(), result.getRssi());
                    }
                }

                @TargetApi(value = 21)
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    foundSomething = true;
                    if (results != null) {
                        for (ScanResult result : results) {
                            if (result != null) {
                                L.log(BleManager.class, "onBatchScanResults: %s", result.getDevice().getAddress());
                                L.log(BleManager.class, "scanRecord: %s", BleManager.bytesToHex(result.getScanRecord().getBytes()));
                                foundDevice(result.getDevice(), result.getRssi());
                            }
                        }
                    }
                }

                @TargetApi(value = 21)
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);

                    L.log(getClass(), "onScanFailed: %s", getScanFailedName(errorCode));

                    Bundle data = new Bundle();
                    data.putInt(EXTRA_ERROR_CODE, errorCode);
                    data.putString(ERROR_CODE, "scanning_failed");

                    scanning = false;
                    sendBroadcast(ACTION_SCANNING_FAILED, data);
                }
            };
            // Each BleFilter becomes one ScanFilter. A null varargs array or an empty one yields
            // no filters, so all devices are reported.
            List<ScanFilter> filters = new ArrayList<>();

            if (bleFilters != null) {
                for (BleFilter bleFilter : bleFilters) {
                    filters.add(getScanFilter(bleFilter.getServiceUuid(), bleFilter.getDeviceAddress()));
                }
            }

            // scanIntensity is compared with the ScanSettings constants, not with INTERVAL_FAST or
            // INTERVAL_SLOW. The default label sits before the low-latency case and falls through
            // into it, so any unknown value selects SCAN_MODE_LOW_LATENCY.
            int scanMode = ScanSettings.SCAN_MODE_BALANCED;
            switch (scanIntensity) {
                case ScanSettings.SCAN_MODE_LOW_POWER:
                    scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
                    break;
                case ScanSettings.SCAN_MODE_BALANCED:
                    scanMode = ScanSettings.SCAN_MODE_BALANCED;
                    break;
                default:
                case ScanSettings.SCAN_MODE_LOW_LATENCY:
                    scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                    break;
            }

            ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder()
                    .setScanMode(scanMode);

            ScanSettings scanSettings = scanSettingBuilder.build();
            getBluetoothAdapter().getBluetoothLeScanner().startScan(filters, scanSettings, scanCallbackforLollipop);
            sendBroadcast(ACTION_SCAN_STARTED, null);

            if (scanningDurationMillis > 0) {
                handler.postDelayed(stopScanRunnable, scanningDurationMillis);
            }
        }
    }

    /**
     * Builds one ScanFilter. For SCAN_RECORD_TYPE_IBEACON it matches manufacturer data under id
     * 76. For SCAN_RECORD_TYPE_DEFAULT it matches the advertised service UUID. Any other record
     * type leaves the builder without criteria. serviceUuid must be in the standard UUID string
     * form, or UUID.fromString or ParcelUuid.fromString throws.
     */
    @TargetApi(value = 21)
    protected ScanFilter getScanFilter(String serviceUuid, String deviceAddress) {
        ScanFilter.Builder mBuilder = new ScanFilter.Builder();

        int scanRecordType = getScanRecordType(serviceUuid);
        if (scanRecordType == SCAN_RECORD_TYPE_IBEACON) {
            byte[] uuid = getIdAsByte(UUID.fromString(serviceUuid));

            boolean hasDeviceAddress = !TextUtils.isEmpty(deviceAddress);
            // Data and mask must be the same length. The length is 18 bytes for the UUID alone, or
            // 22 when four address bytes are also matched.
            ByteBuffer mManufacturerData = ByteBuffer.allocate(hasDeviceAddress ? 22 : 18);
            ByteBuffer mManufacturerDataMask = ByteBuffer.allocate(hasDeviceAddress ? 22 : 18);

            // A mask byte of 0x00 excludes that position from matching. The first two bytes are
            // left unconstrained, and bytes 2 to 17 carry the 16 UUID bytes.
            for (int i = 0; i < 2; ++i) {
                mManufacturerDataMask.put((byte) 0x00);
            }
            for (int i = 2; i < 18; ++i) {
                mManufacturerDataMask.put((byte) 0x01);
            }
            // Absolute puts write the data buffer directly by index. The mask buffer above is
            // filled with relative puts, so both end up aligned position for position.
            for (int i = 2; i < 18; ++i) {
                mManufacturerData.put(i, uuid[i - 2]);
            }

            if (hasDeviceAddress) {
                for (int i = 18; i < 22; ++i) {
                    mManufacturerDataMask.put((byte) 0x01);
                }
                byte[] bytes = getDeviceAddressByteArray(deviceAddress);
                // Copies address bytes 2 to 5, the last four octets, into positions 18 to 21. For
                // "AA:BB:CC:DD:EE:FF" these are CC DD EE FF.
                for (int i = 0; i < 4; ++i) {
                    mManufacturerData.put(i + 18, bytes[i + 2]);
                }
            }
            mBuilder.setManufacturerData(76, mManufacturerData.array(), mManufacturerDataMask.array());
        } else if (scanRecordType == SCAN_RECORD_TYPE_DEFAULT) {
            mBuilder.setServiceUuid(ParcelUuid.fromString(serviceUuid));
        }

        ScanFilter mScanFilter = mBuilder.build();
        return mScanFilter;
    }

    /**
     * Returns the 16 UUID bytes in the order they appear in the string form, because ByteBuffer
     * defaults to big-endian. For example, 00112233-4455-6677-8899-aabbccddeeff gives 00 11 22 ...
     * FF.
     */
    protected byte[] getIdAsByte(java.util.UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Stop scanning for BluetoothAdapter.
     */
    public synchronized void stopScan() {
        // Does nothing unless the manager is initialized and not initializing. A pending timed
        // stop is always cancelled first, so an old stopScanRunnable cannot end a later scan
        // early.
        L.log(getClass(), "stopScan called");

        if (initialized && !initializing) {
            // Remove stopScanRunnable if necessary
            if (handler != null && stopScanRunnable != null) {
                handler.removeCallbacks(stopScanRunnable);
            }

            if (scanning) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getBluetoothAdapter().stopLeScan(scanCallbackforPreLollipop);
                } else if (getBluetoothAdapter().getBluetoothLeScanner() != null) {
                    // the LE scanner is gone while the adapter turns off, and the scan with it
                    getBluetoothAdapter().getBluetoothLeScanner().stopScan(scanCallbackforLollipop);
                }

                // ACTION_SCAN_STOPPED is sent while scanning is still true. The flag is cleared
                // only afterwards.
                sendBroadcast(ACTION_SCAN_STOPPED, null);
                scanning = false;
            }
        }
    }

    public synchronized void startBeaconScan(int intervalType) {
    }

    public synchronized void stopBeaconScan() {
    }

    /**
     * Restart sequence. If Bluetooth is on, it is disabled, and the real STATE_OFF broadcast
     * reaches onBluetoothStateChanged. If it is already off, a synthetic STATE_OFF is posted after
     * 100 ms so the same path is taken. Either way, enableBluetoothRunnable re-enables the adapter
     * 4000 ms after STATE_OFF. Returns false when a restart is already in progress or disable()
     * refuses.
     */
    public synchronized boolean restartBluetooth() {
        L.log(BleManager.class, "restartBluetooth is started");
        boolean result = false;
        if (!restarting) {
            restarting = true;
            if (getBluetoothAdapter().isEnabled()) {
                result = getBluetoothAdapter().disable();
                restarting = result;
            } else {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onBluetoothStateChanged(new Bundle(), BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_OFF);
                    }
                }, 100);
                result = true;
            }
        }
        return result;
    }

    /**
     * Broadcasts ACTION_SCAN_FOUND with the raw RSSI and timestamps. It also keeps per-socket RSSI
     * sums and counts in 1500 ms slots, so it can report the average of the last closed slot and a
     * three-slot trend. A null device is only logged and nothing is broadcast.
     */
    protected synchronized void foundDevice(BluetoothDevice device, int rssi) {

        if (device != null) {
            String deviceAddress = device.getAddress();
            L.log(getClass(), "foundDevice: %s", deviceAddress);
            long timestamp = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

            Bundle data = new Bundle();
            data.putString(DEVICE_ADDRESS, deviceAddress);
            data.putString(DEVICE_NAME, device.getName());
            data.putInt(RSSI, rssi);

            data.putLong(TIMESTAMP, timestamp);
            data.putLong(ELAPSED_REALTIME, elapsedRealtime);
            data.putLong(ELAPSED_REALTIME_NANOS, elapsedRealtimeNanos);

            BleSocket socket = getBleSocket(deviceAddress);
            socket.putInt(RSSI, rssi);

            // rssi values are accumulated in 1500 ms long time slots
            int interval = 1500;
            // Slot index for this sample, by integer division. For example, timestamps 1,500,000
            // to 1,501,499 ms all map to key 1000, and 1,501,500 starts key 1001.
            long key = timestamp / interval;

            // Load the accumulated values from the socket
            HashMap<Long, Integer> rssiAc = (HashMap<Long, Integer>) socket.getSerializable("rssi_ac_map", new HashMap<Long, Integer>());
            // On first sight of a device the empty default maps are used. They are stored on the
            // socket at the end of this method, so the next call finds them.
            HashMap<Long, Integer> rssiCount = (HashMap<Long, Integer>) socket.getSerializable("rssi_count_map", new HashMap<Long, Integer>());

            // Cleaning map
            Iterator<Map.Entry<Long, Integer>> iter = rssiAc.entrySet().iterator();
            // Drops slots more than 10 slots older than the current one, so with key 1000 only
            // keys 990 to 1000 survive. The socket entry named after the slot key is that slot's
            // "average already sent" flag, and it is removed together with the slot.
            while (iter.hasNext()) {
                Map.Entry<Long, Integer> entry = iter.next();
                if (key - entry.getKey() > 10) {
                    socket.removeKey(String.valueOf(entry.getKey()));
                    iter.remove();
                }
            }
            Iterator<Map.Entry<Long, Integer>> iter1 = rssiCount.entrySet().iterator();
            while (iter1.hasNext()) {
                Map.Entry<Long, Integer> entry = iter1.next();
                if (key - entry.getKey() > 10) {
                    socket.removeKey(String.valueOf(entry.getKey()));
                    iter1.remove();
                }
            }

            int value = rssiAc.containsKey(key) ? rssiAc.get(key) : 0;
            value += rssi;
            rssiAc.put(key, value);

            value = rssiCount.containsKey(key) ? rssiCount.get(key) : 0;
            value += 1;
            rssiCount.put(key, value);

            // Finds the newest slot other than the current one, which is the most recently closed
            // slot. Slots need not be adjacent. If the device was silent for a while, the last
            // slot it was seen in is used. prevKey stays 0 when no earlier slot exists.
            long prevKey = 0L;
            for (long k : rssiAc.keySet()) {
                if (k > prevKey && k != key) {
                    prevKey = k;
                }
            }

            boolean calculated = socket.getBoolean(String.valueOf(prevKey), false);
            // The flag stored under the slot key makes each closed slot's average go out once, in
            // the first scan result after the slot closes. Later results in the same slot carry no
            // "rssi_avg".
            if (!calculated && prevKey > 0 && rssiAc.containsKey(prevKey) && rssiCount.containsKey(prevKey)) {
                socket.putBoolean(String.valueOf(prevKey), true);
                // Integer division truncates toward zero. A sum of -200 over 3 samples gives -66,
                // and -195 over 3 gives -65.
                int rssiAvg = rssiAc.get(prevKey) / rssiCount.get(prevKey);
                L.log(getClass(), "rssiAvg: %d", rssiAvg);
                L.log(getClass(), "prevKey: %d", prevKey);
                L.log(getClass(), "count: %d", rssiCount.get(prevKey));
                data.putInt("rssi_avg", rssiAvg);


                // Searching for third key
                long prevprevKey = 0;
                for (long k : rssiAc.keySet()) {
                    if (k > prevprevKey && k != key && k != prevKey) {
                        prevprevKey = k;
                    }
                }

                // Searching for 4th key
                long prevprevprevKey = 0;
                for (long k : rssiAc.keySet()) {
                    if (k > prevprevprevKey && k != key && k != prevKey && k != prevprevKey) {
                        prevprevprevKey = k;
                    }
                }

                boolean increment = false;
                boolean decrement = false;
                // The trend needs three closed slots. With fewer, both flags are sent as false.
                if (prevprevKey != 0L && prevprevprevKey != 0L) {
                    int prevprevrssiAvg = rssiAc.get(prevprevKey) / rssiCount.get(prevprevKey);
                    L.log(getClass(), "rssiAvg: %d", prevprevrssiAvg);
                    L.log(getClass(), "prevprevKey: %d", prevprevKey);
                    L.log(getClass(), "count: %d", rssiCount.get(prevprevKey));

                    int prevprevprevrssiAvg = rssiAc.get(prevprevprevKey) / rssiCount.get(prevprevprevKey);
                    L.log(getClass(), "rssiAvg: %d", prevprevprevrssiAvg);
                    L.log(getClass(), "prevprevprevKey: %d", prevprevprevKey);
                    L.log(getClass(), "count: %d", rssiCount.get(prevprevprevKey));

                    // rssiAvg is the newest of the three closed slots. Averages of -60, -65, -70
                    // (newest first) set rssi_incremented, and -70, -65, -60 set rssi_decremented.
                    // Three equal averages count as incremented, never as decremented.
                    increment = rssiAvg >= prevprevrssiAvg && prevprevrssiAvg >= prevprevprevrssiAvg;
                    decrement = (rssiAvg < prevprevrssiAvg) && prevprevrssiAvg < prevprevprevrssiAvg;
                }

                L.log(getClass(), "increment: %b", increment);
                data.putBoolean("rssi_incremented", increment);
                data.putBoolean("rssi_decremented", decrement);
            }

            // Writes both maps back under fixed keys, so the slot history lives in the socket
            // Bundle next to the per-slot flags.
            socket.putSerializable("rssi_ac_map", rssiAc);
            socket.putSerializable("rssi_count_map", rssiCount);

            sendBroadcast(ACTION_SCAN_FOUND, data);
        } else {
            L.log(getClass(), "foundDevice which is NULL");
        }
    }

    /**
     * @param deviceAddress          - MAC address
     * @param autoConnect            - This flag indicates whether to automatically connect to the remote device as soon as it becomes available (true), or to directly connect as soon as possible (false).
     * @param maxConnectingDuration- Millis to wait until connection is successful or timeouts.
     */
    protected synchronized BluetoothGatt connect(String deviceAddress, boolean autoConnect, long maxConnectingDuration) {

        // Returns the new BluetoothGatt, or null when no device object was obtained; in that case
        // onCommandFailed gets "connecting_failed". The caller stores the result in the socket, so
        // a null result also clears the socket's gatt. The outcome of the attempt arrives later
        // through gattCallback.onConnectionStateChange.
        L.log(getClass(), "connect to %s is started", deviceAddress);
        BleSocket socket = getBleSocket(deviceAddress);

        final BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(deviceAddress);
        BluetoothGatt gatt = null;
        if (device == null) {
            Log.w(getClass().getSimpleName(), "Device not found.  Unable to connect.");

            Bundle data = new Bundle();
            data.putString(ERROR_CODE, "connecting_failed");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);

        } else {
            // From API 23 the LE transport is requested explicitly. Older versions use the
            // overload without a transport argument.
            gatt = Assets.isMarshmallow() ? device.connectGatt(getContext(), autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE) : device.connectGatt(getContext(), autoConnect, gattCallback);

            // The timeout uses the socket's single stopConnectRunnable instance, which lets
            // forceDisconnect cancel exactly this posting with removeCallbacks. A duration of zero
            // or less posts no timeout.
            if (maxConnectingDuration > 0) {
                handler.postDelayed(socket.getStopConnectRunnable(), maxConnectingDuration);
            }

            L.log(getClass(), "connect to %s is ended", deviceAddress);
        }
        return gatt;
    }


    /**
     * Disconnects the mGatt after the request is successful the mGatt's {@link BluetoothGattCallback} gets
     * a {@link BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)} callback with the state {@code BluetoothGatt}
     *
     * @param deviceAddress
     * @param gatt
     */
    protected synchronized void disconnect(String deviceAddress, BluetoothGatt gatt) {
        // The disconnect result is asynchronous and arrives as STATE_DISCONNECTED in
        // onConnectionStateChange. A null gatt is reported immediately through onCommandFailed
        // with "gatt_is_null".
        L.log(getClass(), "disconnect to %s is started (1)", deviceAddress);

        if (gatt != null) {
            gatt.disconnect();
        } else {
            L.logw(getClass(), "gatt is null");
            Bundle data = new Bundle();
            data.putString(ERROR_CODE, "gatt_is_null");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
        }
        L.log(getClass(), "disconnect to %s is ended (1)", deviceAddress);
    }

    /**
     * Queues the command on the socket for its device address, which is created on first use.
     * Processing starts only when startImmediately is true and the socket is idle. Otherwise the
     * command waits for the running chain to reach it.
     */
    protected synchronized void putCommand(int putMode, BleCommand command, boolean startImmediately) {
        String deviceAddress = command.getDeviceAddress();
        L.log(getClass(), "putCommand deviceAddress: %s, commandType: %s is started", deviceAddress, getCommandTypeName(command.getCommandType()));
        BleSocket socket = getBleSocket(deviceAddress);
        socket.putCommand(putMode, command, startImmediately);
        L.log(getClass(), "putCommand deviceAddress: %s, commandType: %s is ended", deviceAddress, getCommandTypeName(command.getCommandType()));
    }

    /**
     * This function will add the command into the deviceAddress socket queue.
     *
     * @param command
     * @param startImmediately
     */
    protected synchronized void addCommand(BleCommand command, boolean startImmediately) {
        putCommand(PUT_MODE_ADD, command, startImmediately);
    }

    /**
     * This function will insert the command into the deviceAddress socket queue as the first element.
     *
     * @param command
     * @param startImmediately
     */
    protected synchronized void insertCommand(BleCommand command, boolean startImmediately) {
        putCommand(PUT_MODE_INSERT, command, startImmediately);
    }

    /**
     * This function will insert the command into the deviceAddress socket queue as the second element.
     *
     * @param command
     * @param startImmediately
     */
    protected synchronized void nextCommand(BleCommand command, boolean startImmediately) {
        putCommand(PUT_MODE_NEXT, command, startImmediately);
    }

    protected synchronized void addCommand(String deviceAddress, int batchType, int commandType, Bundle data, boolean startImmediately) {
        putCommand(PUT_MODE_ADD, new BleCommand(deviceAddress, batchType, commandType, data), startImmediately);
    }

    protected synchronized void insertCommand(String deviceAddress, int batchType, int commandType, Bundle data, boolean startImmediately) {
        putCommand(PUT_MODE_INSERT, new BleCommand(deviceAddress, batchType, commandType, data), startImmediately);
    }

    protected synchronized void nextCommand(String deviceAddress, int batchType, int commandType, Bundle data, boolean startImmediately) {
        putCommand(PUT_MODE_NEXT, new BleCommand(deviceAddress, batchType, commandType, data), startImmediately);
    }

    /**
     * Add the whole batch at the end of command queue.
     * <p> Processing starts after the last command was added.
     *
     * @param commands - an array of commands which will be added to the sockets command queue.
     */
    protected void addBatch(BleCommand[] commands) {
        // Only the last put passes startImmediately, so the whole batch is queued before its first
        // command can run. An empty array queues nothing and starts nothing.
        for (int i = 0; i < commands.length; i++) {
            putCommand(PUT_MODE_ADD, commands[i], i >= commands.length - 1);
        }
    }

    /**
     * Insert each command of the batch in front of the current queue.
     * <p> Processing starts after the last command was inserted.
     *
     * @param commands - an array of commands which will be inserted into the sockets command queue.
     */
    protected void insertBatch(BleCommand[] commands) {
        // Each command is put at the head in turn, so the batch ends up in reverse order.
        // Inserting [a, b, c] leaves c, b, a in front of the previous queue, and processing starts
        // with c.
        for (int i = 0; i < commands.length; i++) {
            putCommand(PUT_MODE_INSERT, commands[i], i >= commands.length - 1);
        }
    }

    /**
     * Pops head commands while they belong to batchType. It stops at the first command of another
     * batch, so matching commands further back stay queued.
     */
    protected void removeBatch(String deviceAddress, int batchType) {
        BleSocket socket = getBleSocket(deviceAddress);
        socket.removeBatch(batchType);
    }

    /**
     * While disconnected or connecting, any pending connect timeout is cancelled and run at once.
     * That closes the gatt, if any, and reports "stop_connect". When connected, a normal
     * disconnect is requested. In STATE_DISCONNECTING nothing is done.
     */
    public void forceDisconnect(String deviceAddress) {
        L.log(getClass(), "forceDisconnect is started deviceAddress: %s", deviceAddress);

        BleSocket socket = getBleSocket(deviceAddress);
        int connState = getConnectionState(deviceAddress);
        switch (connState) {
            case BluetoothProfile.STATE_DISCONNECTED:
            case BluetoothProfile.STATE_CONNECTING:
                Runnable runnable = socket.getStopConnectRunnable();
                handler.removeCallbacks(runnable);
                runnable.run();
                break;
            case BluetoothProfile.STATE_CONNECTED:
                disconnect(socket.getDeviceAddress(), socket.getBluetoothGatt());
                break;
        }
    }

    /**
     * Get a BleSocket with the corresponding deviceAddress.
     * <p>Create it if necessary and add to the sockets list.
     *
     * @param deviceAddress - device address to decide which BleSocket will be read or created and returned
     */
    public synchronized BleSocket getBleSocket(String deviceAddress) {
        // Returns null for a null or empty address. For any other address it returns the existing
        // socket or creates and registers one, so a socket per seen address stays in socketList.
        BleSocket socket;
        if (TextUtils.isEmpty(deviceAddress)) {
            socket = null;
        } else {
            int index = -1;
            for (int i = 0; i < socketList.size(); i++) {
                if (deviceAddress.equals(socketList.get(i).getDeviceAddress())) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                socket = socketList.get(index);
            } else {
                socket = new BleSocket(deviceAddress);
                socketList.add(socket);
            }
        }

        return socket;
    }

    /**
     * The batch type is taken from the command at the queue head, which is the one being
     * processed. It is 0 for an empty address or an empty queue. GATT callbacks use this to
     * attribute events to a batch.
     */
    protected int getBatchType(String deviceAddress) {
        int result = 0;
        if (TextUtils.isEmpty(deviceAddress)) {
            L.logw(getClass(), "getBatchType is 0 (deviceAddress is empty) deviceAddress: %s", deviceAddress);
        } else {
            BleSocket socket = getBleSocket(deviceAddress);
            if (socket == null) {
                L.logw(getClass(), "getBatchType is 0 (socket is null) deviceAddress: %s", deviceAddress);
            } else {
                BleCommand command = socket.getLastCommand();
                if (command == null) {
                    L.logw(getClass(), "getBatchType is 0 (command is null) deviceAddress: %s", deviceAddress);
                } else {
                    result = command.getBatchType();
                }
            }
        }
        return result;
    }

    protected void readRemoteRssi(String deviceAddress, BluetoothGatt gatt) {
        boolean successful = gatt.readRemoteRssi();
        if (!successful) {
            L.log(getClass(), "readRemoteRssi was unsuccessfully");

            Bundle data = new Bundle();
            data.putString(ERROR_CODE, "reading_rssi_failed");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
        }
    }

    protected void sendErrorBroadcast(String action, String errorCode, boolean throwException) throws BleManagerException {
        sendErrorBroadcast(action, errorCode, null, throwException);
    }

    /**
     * Method used by default to throw an Exception and throwException is true and send related
     * broadcast using the specified action and errorCode
     *
     * @param action         Intent action
     * @param errorCode      extra error code value (or null)
     * @param params         extra error parameters of the specific error (or null)
     * @param throwException flag which indicates whether to throw an exception or not
     * @throws BleManagerException
     */
    protected synchronized void sendErrorBroadcast(String action, String errorCode, Bundle params, boolean throwException) throws BleManagerException {
        // The broadcast is always sent before the optional throw, so receivers learn about the
        // error even when the caller catches the exception. params are merged into the broadcast
        // extras after ERROR_CODE, so a params entry with the same key replaces it.
        Bundle data = new Bundle();
        data.putString(ERROR_CODE, errorCode);
        if (params != null) {
            data.putAll(params);
        }

        sendBroadcast(action, data);

        if (throwException) {
            throw new BleManagerException(errorCode, params);
        }
    }

    protected synchronized void sendBroadcast(String action, Bundle data) {
        L.log(getClass(), "sendBroadcast about %s", action);

        Intent intent = new Intent(action);
        if (data != null) intent.putExtras(data);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected synchronized void removeBleSocket(BleSocket socket) {
        L.log(getClass(), "removeBleSocket deviceAddress: %s", socket != null ? socket.getDeviceAddress() : "null");
    }

    protected App getApp() {
        return App.getInstance();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Returns STATE_DISCONNECTED for an empty address. Otherwise it asks
     * BluetoothManager for the GATT connection state of the remote device. The socket's gatt is
     * only consulted when no device object is returned.
     */
    public synchronized int getConnectionState(String deviceAddress) {
        int connState = BluetoothProfile.STATE_DISCONNECTED;
        if (TextUtils.isEmpty(deviceAddress)) {
            L.logw(getClass(), "getConnectionState deviceAddress is null");
        } else {
            L.logw(getClass(), "getConnectionState (1) deviceAddress: %s", deviceAddress);

            BluetoothDevice device = getBluetoothAdapter().getRemoteDevice(deviceAddress);
            if (device != null) {
                connState = getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);
                L.logw(getClass(), "deviceAddress: %s, connState: %s (1)", deviceAddress,
                        getBluetoothConnectionStateName(connState));
            } else {
                L.logw(getClass(), "getConnectionState (2) deviceAddress: %s", deviceAddress);

                BleSocket socket = getBleSocket(deviceAddress);
                if (socket != null) {
                    BluetoothGatt gatt = socket.getBluetoothGatt();
                    if (socket.getBluetoothGatt() != null) {
                        connState = getBluetoothManager().getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                        L.logw(getClass(), "deviceAddress: %s, connState: %s (2)", deviceAddress,
                                getBluetoothConnectionStateName(connState));
                        return connState;
                    }
                }
                connState = BluetoothAdapter.STATE_DISCONNECTED;
                L.logw(getClass(), "deviceAddress: %s, connState: %s (3)", deviceAddress, getBluetoothConnectionStateName(connState));
            }
        }
        return connState;
    }

    /**
     * Falls back to the application context when initialize was never called, so broadcasts and
     * system services work without it.
     */
    protected synchronized Context getContext() {
        if (context == null) context = App.getInstance().getApplicationContext();
        return context;
    }

    protected synchronized BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null)
            bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager;
    }

    protected synchronized BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) bluetoothAdapter = getBluetoothManager().getAdapter();
        return bluetoothAdapter;
    }

    /**
     * Clears restarting before enabling. waitingForEnable makes the next STATE_ON produce
     * ACTION_BLUETOOTH_RESTARTED in addition to the normal state broadcast.
     */
    private Runnable enableBluetoothRunnable = new Runnable() {

        @Override
        public void run() {
            L.log(BleManager.class, "restartBluetooth is enabling from callback");
            restarting = false;
            waitingForEnable = true;
            getBluetoothAdapter().enable();
        }
    };

    /**
     * The system broadcasts this action to notify your application (of or registered broadcast receiver) of a
     * change in the {@link android.bluetooth.BluetoothAdapter} state.
     * <p>
     * You can see exact state changes with {@link android.bluetooth.BluetoothAdapter#EXTRA_STATE}.
     *
     * @param data          extra data to send
     * @param state         state code
     * @param prevState     previous state code
     * @see BluetoothAdapter#ACTION_STATE_CHANGED
     */
    public synchronized void onBluetoothStateChanged(Bundle data, int state, int prevState) {
        L.log(getClass(), "onBluetoothStateChanged state: %s, prevState: %s", getBluetoothStateName(state), getBluetoothStateName(prevState));

        // Only an OFF seen while restarting schedules the re-enable. Ordinary user toggles pass
        // through without it.
        if (restarting && state == BluetoothAdapter.STATE_OFF) {
            handler.postDelayed(enableBluetoothRunnable, 4000);
        }

        // stopScan runs before initialized is cleared, because stopScan does nothing once the
        // flag is false. After Bluetooth goes off, initialize must be called again before
        // startScan is accepted.
        if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
            if (isScanning()) stopScan();

            initialized = false;
        }

        Bundle bundle = new Bundle();
        bundle.putInt(BluetoothAdapter.EXTRA_STATE, state);
        bundle.putInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE, prevState);
        sendBroadcast(ACTION_BLUETOOTH_STATE_CHANGED, bundle);

        // The RESTARTED broadcast reuses the state bundle, so it carries the same EXTRA_STATE and
        // EXTRA_PREVIOUS_STATE values.
        if (state == BluetoothAdapter.STATE_ON && waitingForEnable) {
            waitingForEnable = false;
            sendBroadcast(ACTION_BLUETOOTH_RESTARTED, bundle);
        }
    }

    /**
     * Broadcast Action: Indicates the Bluetooth scan mode of the local Adapter
     * has changed.
     *
     * @param data         extra data to send
     * @param scanMode     The new scan mode. Can be one of
     *                     {@link BluetoothAdapter#SCAN_MODE_NONE},
     *                     {@link BluetoothAdapter#SCAN_MODE_CONNECTABLE},
     *                     {@link BluetoothAdapter#SCAN_MODE_CONNECTABLE_DISCOVERABLE} or
     *                     {@link BluetoothAdapter#EXTRA_SCAN_MODE}.
     * @param prevScanMode The previous scan mode. Can be one of
     *                     {@link BluetoothAdapter#SCAN_MODE_NONE},
     *                     {@link BluetoothAdapter#SCAN_MODE_CONNECTABLE},
     *                     {@link BluetoothAdapter#SCAN_MODE_CONNECTABLE_DISCOVERABLE} or
     *                     {@link BluetoothAdapter#EXTRA_PREVIOUS_SCAN_MODE}.
     * @see BluetoothAdapter#ACTION_SCAN_MODE_CHANGED
     */
    public void onBluetoothScanModeChanged(Bundle data, int scanMode, int prevScanMode) {
        L.log(getClass(), "onBluetoothScanModeChanged scanMode: %s, prevScanMode: %s", getBluetoothScanModeName(scanMode), getBluetoothScanModeName(prevScanMode));
    }

    /**
     * Broadcast Action: The connection state of the profile has changed.
     * <p/>
     * See {@link BluetoothAdapter#EXTRA_CONNECTION_STATE}
     * and {@link BluetoothAdapter#EXTRA_PREVIOUS_CONNECTION_STATE} for more
     * state.
     *
     * @param data          extra data to send
     * @param device        The Bluetooth device.
     * @param connState     The current connection state. Can be one of
     *                      {@link BluetoothAdapter#STATE_DISCONNECTED},
     *                      {@link BluetoothAdapter#STATE_CONNECTING},
     *                      {@link BluetoothAdapter#STATE_CONNECTED} or
     *                      {@link BluetoothAdapter#STATE_DISCONNECTING}.
     * @param prevConnState The previous connection state. Can be one of
     *                      {@link BluetoothAdapter#STATE_DISCONNECTED},
     *                      {@link BluetoothAdapter#STATE_CONNECTING},
     *                      {@link BluetoothAdapter#STATE_CONNECTED} or
     *                      {@link BluetoothAdapter#STATE_DISCONNECTING}.
     * @see BluetoothAdapter#ACTION_CONNECTION_STATE_CHANGED
     */
    public synchronized void onBluetoothConnectionStateChanged(Bundle data, BluetoothDevice device, int connState, int prevConnState) {
        L.log(getClass(), "onBluetoothConnectionStateChanged deviceAddress: %s, connState: %s, prevConnState: %s",
                device.getAddress(), getBluetoothConnectionStateName(connState), getBluetoothConnectionStateName(prevConnState));
    }

    /**
     * Broadcast Action: Indicates the state of the battery has changed.
     *
     * @param data       extra data to send
     * @param level      Current battery level (0 represents empty, and {@code scale} represents full)
     * @param scale      The maximum battery level. The value is device-specific and doesn't necessarily indicate 100%.
     * @param status     Constant describing the current battery status. Can be one of
     *                   {@link BatteryManager#BATTERY_STATUS_UNKNOWN},
     *                   {@link BatteryManager#BATTERY_STATUS_CHARGING},
     *                   {@link BatteryManager#BATTERY_STATUS_DISCHARGING},
     *                   {@link BatteryManager#BATTERY_STATUS_NOT_CHARGING} or
     *                   {@link BatteryManager#BATTERY_STATUS_FULL}.
     * @param chargePlug Describes the plugged in device. Can be one of
     *                   {@link BatteryManager#BATTERY_PLUGGED_AC},
     *                   {@link BatteryManager#BATTERY_PLUGGED_USB} or
     *                   {@link BatteryManager#BATTERY_PLUGGED_WIRELESS}.
     * @see Intent#ACTION_BATTERY_CHANGED
     */
    public synchronized void onBatteryChanged(Bundle data, int level, int scale, int status, int chargePlug) {
        L.log(getClass(), "onBatteryChanged level: %d, scale: %d, status: %s, chargePlug: %s", level,
                scale, getBatteryStatusName(status), getBatteryPluggedName(chargePlug));
    }

    /**
     * Broadcast Action: Indicates low battery condition on the device.
     * This broadcast corresponds to the "Low battery warning" screen.
     *
     * @param data extra data to send
     * @see Intent#ACTION_BATTERY_LOW
     */
    public synchronized void onBatteryLow(Bundle data) {
        L.log(getClass(), "onBatteryLow");
    }

    /**
     * Broadcast Action: Indicates the battery is now okay after being low.
     * <p>
     * This will be sent after {@link Intent#ACTION_BATTERY_LOW} once the battery has been restored to an okay level.
     *
     * @param data extra data to send
     * @see Intent#ACTION_BATTERY_OKAY
     */
    public synchronized void onBatteryOkay(Bundle data) {
        L.log(getClass(), "onBatteryOkay");
    }

    /**
     * Broadcast Action: External power has been connected to the device.
     * <p>
     * This is intended for applications that wish to register specifically to this notification.
     * Unlike most other broadcasts, applications can only receive these broadcasts by registering
     * for them with {@code Context.registerReceiver}.
     * Once registered, a notification will only be sent once. If they UI needs to be updated on a
     * regular basis, they should also monitor the battery state.
     *
     * @param data extra data to send
     * @see Intent#ACTION_POWER_CONNECTED
     */
    public synchronized void onPowerConnected(Bundle data) {
        L.log(getClass(), "onPowerConnected");
    }

    /**
     * Broadcast Action: External power has been removed from the device.
     * <p>
     * This is intended for applications that wish to register specifically to this notification.
     * Unlike most other broadcasts, applications can only receive these broadcasts by registering
     * for them with {@code Context.registerReceiver}.
     * Once registered, a notification will only be sent once. If they UI needs to be updated on a
     * regular basis, they should also monitor the battery state.
     *
     * @param data extra data to send
     * @see Intent#ACTION_POWER_DISCONNECTED
     */
    public void onPowerDisconnected(Bundle data) {
        L.log(getClass(), "onPowerDisconnected");
    }

    /**
     * Parse all UUIDs from the advertised data
     */
    public static List<UUID> parseUuids(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int remain = buffer.remaining();
            // length of the AD structure
            byte length = buffer.get();
            if (length <= 0 || length > remain) break;

            // AD type
            byte type = buffer.get();
            // Cases that consume their payload use continue. All others leave the switch, and the
            // statement after it skips the length - 1 payload bytes, since the type byte was
            // already read.
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // The length still includes the type byte, so a list of n 16-bit UUIDs has
                    // length 2n + 1. The loop reads n values and leaves length at 1.
                    while (length >= 2) {
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    continue;

                case 0x04: // Partial list of 32 - bit UUIDs
                case 0x05: // Complete list of 32 - bit UUIDs
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    continue;
                case (byte) 0xFF: // Manufacturer specific data
                    if (length == 26) {
                        buffer.getInt(); // skip
                        long msb = buffer.getLong();
                        long lsb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        // skip the last 5 of the 25 payload bytes
                        ((Buffer) buffer).position(buffer.position() + length - 21);
                        continue;
                    }
                    break;
                default:
                    break;
            }
            ((Buffer) buffer).position(buffer.position() + length - 1);
        }

        for (UUID uuid : uuids) {
            L.log(BleManager.class, " uuid: %s", uuid.toString());
        }

        return uuids;
    }

    /**
     * Same AD walk as parseUuids but big-endian, for the manufacturer-data UUID, which is stored
     * most significant byte first.
     */
    public static List<UUID> parseUuidsForiBeacon(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.BIG_ENDIAN);
        while (buffer.remaining() > 2) {
            int remain = buffer.remaining();
            // length of the AD structure
            byte length = buffer.get();
            if (length <= 0 || length > remain) break;

            // AD type
            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (length >= 2) {
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    continue;

                case 0x04: // Partial list of 32 - bit UUIDs
                case 0x05: // Complete list of 32 - bit UUIDs
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (length >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    continue;
                case (byte) 0xFF: // Manufacturer specific data
                    // A length of 26 covers the type byte and a 25-byte payload. The first 4
                    // payload bytes are skipped and the next 16 form the UUID, most significant
                    // half first, so the UUID keeps the byte order of the advertisement.
                    if (length == 26) {
                        buffer.getInt(); // skip
                        long msb = buffer.getLong();
                        long lsb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        // skip the last 5 of the 25 payload bytes
                        ((Buffer) buffer).position(buffer.position() + length - 21);
                        continue;
                    }
                    break;
                default:
                    break;
            }
            ((Buffer) buffer).position(buffer.position() + length - 1);
        }

        for (UUID uuid : uuids) {
            L.log(BleManager.class, " uuid: %s", uuid.toString());
        }

        return uuids;
    }

    /**
     * Only logs byte 28 of the record as an unsigned value. The array must hold at least 29 bytes,
     * or the index throws.
     */
    public static void getBatteryForiBeacon(byte[] advertisedData) {

        L.logw(BleManager.class, "battery: %02d", advertisedData[28] & 0xff);
    }

    /**
     * Returns exactly maxLength bytes: the UTF-8 form of text, zero-padded. Characters are dropped
     * from the end until the encoding fits, so a multi-byte character is never cut in half. For
     * example, "ab€" (5 bytes) with maxLength 4 gives 'a', 'b', 0, 0. An empty text gives all
     * zeros.
     */
    public static byte[] getBytesFromString(String text, int maxLength) {
        byte[] value = new byte[maxLength];
        for (int i = 0; i < value.length; i++) {
            value[i] = 0;
        }
        try {
            byte[] nameInBytes;
            while (true) {
                nameInBytes = text.getBytes(UTF_8);
                int nextLength = text.length() - 1;
                if (nextLength >= 0) {
                    text = text.substring(0, nextLength);
                }
                if (nameInBytes.length > maxLength && nextLength >= 0) {
                    // Continue
                } else {
                    break;
                }
            }
            // The copy is bounded by maxLength as well. If even one character's encoding is longer
            // than maxLength, only its first maxLength bytes are kept.
            System.arraycopy(nameInBytes, 0, value, 0, nameInBytes.length < maxLength ? nameInBytes.length : maxLength);
        } catch (UnsupportedEncodingException e) {
            // The fallback writes five fixed bytes, so it needs maxLength of at least 5.
            value[0] = (byte) 'i';
            value[1] = (byte) 'B';
            value[2] = (byte) 'l';
            value[3] = (byte) 'u';
            value[4] = (byte) 'e';
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Decodes at most maxLength bytes as UTF-8 after dropping trailing zero bytes. Zeros inside
     * the text are kept. For example, {0x41, 0x42, 0, 0} gives "AB", and all zeros give "".
     * defaultValue is used only if UTF-8 is unsupported.
     */
    public static String getStringFromBytes(byte[] value, int maxLength, String defaultValue) {
        int length = maxLength <= value.length ? maxLength : value.length;
        for (int i = length - 1; i >= 0; i--) {
            if (value[i] != 0) {
                break;
            }
            length = i;
        }
        String name;
        try {
            byte[] nameInBytes = Arrays.copyOfRange(value, 0, length);
            name = new String(nameInBytes, UTF_8);
        } catch (UnsupportedEncodingException e) {
            name = defaultValue;
        }
        return name;
    }

    /**
     * Parses the address as one hex number after removing the colons. "00:00:00:00:01:0A" gives
     * 0x10A = 266. An empty or null address gives 0, and non-hex text makes Long.parseLong throw
     * NumberFormatException.
     */
    public static long getDeviceAddressLong(String address) {
        if (TextUtils.isEmpty(address)) {
            return 0L;
        }
        return Long.parseLong(address.replace(":", ""), 16);
    }

    /**
     * Splits on ':' and parses each part as hex into six bytes. "AA:..." gives (byte) 0xAA = -86.
     * An empty or null address gives six zero bytes, and more than six parts overflow the array.
     */
    public static byte[] getDeviceAddressByteArray(String address) {
        byte[] macAddress;
        if (TextUtils.isEmpty(address)) {
            macAddress = new byte[]{
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
        } else {
            String[] split = address.split(":");
            macAddress = new byte[6];
            for (int i = 0; i < split.length; i++) {
                macAddress[i] = (byte) Integer.parseInt(split[i], 16);
            }
        }
        return macAddress;
    }

    /**
     * Inverse of getDeviceAddressLong. The hex form is left-padded to 12 uppercase digits, and
     * colons are inserted from the right so earlier insert positions stay valid. 266 gives
     * "00000000010A" and then "00:00:00:00:01:0A".
     */
    public static String getDeviceAddressString(long address) {
        String hex = Long.toHexString(address);
        hex = String.format("%12s", hex).replace(' ', '0').toUpperCase();

        StringBuilder builder = new StringBuilder(hex);
        for (int i = 10; i >= 2; i -= 2) {
            builder.insert(i, ":");
        }
        return builder.toString();
    }

    public static void requestEnableBluetooth(Activity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, requestCode);
    }

    public static void requestEnableBluetooth(Fragment fragment, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        fragment.startActivityForResult(enableBtIntent, requestCode);
    }

    /**
     * Explicitly ask the default adapter to turn on bluetooth.
     *
     * @return the result of {@link BluetoothAdapter#enable()}
     */
    public boolean enableBluetooth() {
        return getBluetoothAdapter().enable();
    }

    /**
     * Explicitly ask the default adapter to turn off bluetooth.
     *
     * @return the result of {@link BluetoothAdapter#disable()}
     */
    public boolean disableBluetooth() {
        return getBluetoothAdapter().disable();
    }

    /**
     * Only on API 23 and up. Prefers ACCESS_FINE_LOCATION if the manifest requests it, otherwise
     * ACCESS_COARSE_LOCATION. If the chosen permission is not granted, it clears initializing,
     * broadcasts the failure with the permission under PERMISSION, and throws.
     */
    protected void getLocationPermission(Context context) throws BleManagerException {
        // With Android 6 API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Coarse or Fine Location permission
            PackageManager packageManager = context.getPackageManager();
            String permission = null;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                List<String> permissionList = Arrays.asList(packageInfo.requestedPermissions);

                // Choose FINE permission on priority
                if (permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permission = Manifest.permission.ACCESS_FINE_LOCATION;
                }
                // ... otherwise use COARSE permission if exists
                else if (permissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                initializing = false;
                Bundle extras = new Bundle();
                extras.putString(PERMISSION, permission);
                sendErrorBroadcast(ACTION_INITIALIZING_FAILED, "location_permission_denied", extras, true);
            }
        }
    }

    /**
     * Expands a 16-bit id with the Bluetooth base UUID. 0x180F gives
     * "0000180f-0000-1000-8000-00805f9b34fb".
     */
    public static final String get128bitUUID(int uuid16bit) {
        return String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16bit);
    }

    /**
     * Uppercase hex, two characters per byte. {0x0A, (byte) 0xFF} gives "0AFF", and null or empty
     * input gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        if (bytes != null && bytes.length != 0) {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            result = new String(hexChars);
            result = result.toUpperCase();
        }
        return result;
    }

    /**
     * Expects an even-length hex string. "0AFF" gives {0x0A, -1}. With an odd length, charAt(i +
     * 1) throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Reverses the array in place and ignores null.
     */
    public static void reverse(byte[] array) {
        if (array != null) {
            for (int i = 0, j = array.length - 1; j > i; j--, i++) {
                byte tmp = array[j];
                array[j] = array[i];
                array[i] = tmp;
            }
        }
    }

    public static String getCommandTypeName(int commandType) {
        String commandTypeName;
        switch (commandType) {
            case COMMAND_CONNECT:
                commandTypeName = "COMMAND_CONNECT";
                break;
            case COMMAND_DISCOVER_SERVICES:
                commandTypeName = "COMMAND_DISCOVER_SERVICES";
                break;
            case COMMAND_DISCONNECT:
                commandTypeName = "COMMAND_DISCONNECT";
                break;
            case COMMAND_SLEEP:
                commandTypeName = "COMMAND_SLEEP";
                break;
            case COMMAND_READ_RSSI:
                commandTypeName = "COMMAND_READ_RSSI";
                break;
            case COMMAND_READ_CHARACTERISTIC:
                commandTypeName = "COMMAND_READ_CHARACTERISTIC";
                break;
            case COMMAND_WRITE_CHARACTERISTIC:
                commandTypeName = "COMMAND_WRITE_CHARACTERISTIC";
                break;
            case COMMAND_READ_DESCRIPTOR:
                commandTypeName = "COMMAND_READ_DESCRIPTOR";
                break;
            case COMMAND_WRITE_DESCRIPTOR:
                commandTypeName = "COMMAND_WRITE_DESCRIPTOR";
                break;
            case COMMAND_SET_INDICATOR:
                commandTypeName = "COMMAND_SET_INDICATOR";
                break;
            default:
                commandTypeName = String.format("UNKNOWN COMMAND TYPE: %d", commandType);
                break;
        }
        return commandTypeName;
    }

    public static String getBluetoothStateName(int state) {
        String stateName;
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                stateName = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                stateName = "STATE_TURNING_ON";
                break;
            case BluetoothAdapter.STATE_ON:
                stateName = "STATE_ON";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                stateName = "STATE_TURNING_OFF";
                break;
            default:
                stateName = "UNKNOWN BLUETOOTH STATE: " + String.valueOf(state);
                break;
        }
        return stateName;
    }

    public static String getBluetoothConnectionStateName(int state) {
        String stateName;
        switch (state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                stateName = "STATE_DISCONNECTED";
                break;
            case BluetoothAdapter.STATE_CONNECTING:
                stateName = "STATE_CONNECTING";
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                stateName = "STATE_CONNECTED";
                break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                stateName = "STATE_DISCONNECTING";
                break;
            default:
                stateName = "UNKNOWN BLUETOOTH CONNECTION STATE: " + String.valueOf(state);
                break;
        }
        return stateName;
    }

    public static String getBatteryStatusName(int state) {
        String stateName;
        switch (state) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                stateName = "BATTERY_STATUS_UNKNOWN";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                stateName = "BATTERY_STATUS_CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                stateName = "BATTERY_STATUS_DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                stateName = "BATTERY_STATUS_NOT_CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                stateName = "BATTERY_STATUS_FULL";
                break;
            default:
                stateName = "UNKNOWN BATTERY STATUS: " + String.valueOf(state);
                break;
        }
        return stateName;
    }

    public static String getBluetoothScanModeName(int scanMode) {
        String modeName;
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                modeName = "SCAN_MODE_CONNECTABLE";
                break;
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                modeName = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                break;
            case BluetoothAdapter.SCAN_MODE_NONE:
                modeName = "SCAN_MODE_NONE";
                break;
            default:
                modeName = "UNKNOWN SCAN MODE: " + String.valueOf(scanMode);
                break;
        }
        return modeName;
    }

    public static String getBatteryPluggedName(int state) {
        String stateName;
        switch (state) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                stateName = "BATTERY_PLUGGED_AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                stateName = "BATTERY_PLUGGED_USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                stateName = "BATTERY_PLUGGED_WIRELESS";
                break;
            default:
                stateName = "UNKNOWN BATTERY PLUGGED: " + String.valueOf(state);
                break;
        }
        return stateName;
    }

    @TargetApi(value = 21)
    public static String getScanFailedName(int errorCode) {
        String errorName;
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                errorName = "SCAN_FAILED_ALREADY_STARTED";
                break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                errorName = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                break;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                errorName = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                errorName = "SCAN_FAILED_INTERNAL_ERROR";
                break;
            default:
                errorName = "UNKNOWN SCAN FAILED ERRORCODE: " + String.valueOf(errorCode);
                break;
        }
        return errorName;
    }

    public static String getGattStatusName(int state) {
        String stateName;
        switch (state) {
            case BluetoothGatt.GATT_SUCCESS:
                stateName = "GATT_SUCCESS";
                break;
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                stateName = "GATT_READ_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                stateName = "GATT_WRITE_NOT_PERMITTED";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                stateName = "GATT_INSUFFICIENT_AUTHENTICATION";
                break;
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                stateName = "GATT_REQUEST_NOT_SUPPORTED";
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                stateName = "GATT_INSUFFICIENT_ENCRYPTION";
                break;
            case BluetoothGatt.GATT_INVALID_OFFSET:
                stateName = "GATT_INVALID_OFFSET";
                break;
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                stateName = "GATT_INVALID_ATTRIBUTE_LENGTH";
                break;
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                stateName = "GATT_CONNECTION_CONGESTED";
                break;
            case BluetoothGatt.GATT_FAILURE:
                stateName = "GATT_FAILURE";
                break;
            default:
                stateName = "UNKNOWN GATT STATUS: " + String.valueOf(state);
                break;
        }
        return stateName;
    }

    public synchronized Bundle getBleSocketData(String deviceAddress) {
        BleSocket socket = getBleSocket(deviceAddress);
        // getBleSocket has already created the socket as a side effect for a non-empty address.
        // The ternary only avoids dereferencing the null socket returned for an empty one.
        return TextUtils.isEmpty(deviceAddress) ? null : socket.getData();
    }

    public synchronized List<String> getConnectedDeviceAddresses() {
        List<String> devices = new ArrayList<String>();

        for (BleSocket socket : socketList) {
            String addr = socket.getDeviceAddress();
            if (getConnectionState(addr) == BluetoothProfile.STATE_CONNECTED) {
                devices.add(addr);
            }
        }
        return devices;
    }

    public synchronized List<BleDevice> getConnectedDevices() {
        List<BleDevice> devices = new ArrayList<>();

        for (BleSocket socket : socketList) {
            String addr = socket.getDeviceAddress();
            if (getConnectionState(addr) == BluetoothProfile.STATE_CONNECTED) {
                BluetoothDevice remoteDevice = getBluetoothAdapter().getRemoteDevice(addr);
                String name = remoteDevice != null ? remoteDevice.getName() : null;
                // Only name and address are known here, so 0 is passed for the third BleDevice
                // field.
                devices.add(new BleDevice(name, addr, 0));
            }
        }

        return devices;
    }

    /**
     * Integer.MIN_VALUE marks an unknown RSSI.
     */
    public static String getReadableRssi(int rssi) {
        return rssi != Integer.MIN_VALUE ? String.format("%ddB", rssi) : "INVALID RSSI VALUE";
    }

    public boolean isBluetoothRestarting() {
        return restarting;
    }

    public int getBluetoothState() {
        return getBluetoothAdapter().getState();
    }


    /**
     * Scan record type function must be implemented and returns one of the scan record types (SCAN_RECORD_TYPE_DEFAULT, SCAN_RECORD_TYPE_IBEACON).
     */
    protected abstract int getScanRecordType(String serviceUuid);

    /**
     * Subclass hooks for GATT results. They run on the thread that delivers the
     * BluetoothGattCallback events, not on the handler's main looper.
     */
    protected abstract void onCharacteristicChangeDone(String deviceAddress, int batchType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void onCharacteristicReadDone(String deviceAddress, int batchType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onCharacteristicWriteDone(String deviceAddress, int batchType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onCommandFailed(String deviceAddress, int batchType, BleSocket socket, Bundle data);

    protected abstract void onConnected(String deviceAddress, int batchType, Bundle data, BluetoothGatt gatt, int status, int newState);

    protected abstract void onDescriptorReadDone(String deviceAddress, int batchType, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void onDescriptorWriteDone(String deviceAddress, int batchType, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void onDisconnected(String deviceAddress, int batchType, Bundle data, BluetoothGatt gatt, int status, int newState);

    protected abstract void onMtuChangeDone(String deviceAddress, int batchType, BluetoothGatt gatt, int mtu, int status);

    protected abstract void onReadRemoteRssiDone(String deviceAddress, int batchType, BluetoothGatt gatt, int rssi, long timestamp, long elapsedRealtime, long elapsedRealtimeNanos, int status);

    protected abstract void onReliableWriteCompleteDone(String deviceAddress, int batchType, BluetoothGatt gatt, int status);

    protected abstract void onServicesDiscoverDone(String deviceAddress, int batchType, Bundle data, BluetoothGatt gatt, int status);

    protected abstract void onSleepDone(String deviceAddress, int batchType);

    protected abstract void readCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void readDescriptor(String deviceAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, BluetoothGatt gatt, BluetoothGattDescriptor descriptor);

    protected abstract void setCharacteristicNotification(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Bundle data);

    protected abstract void writeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Bundle data);

    protected abstract void writeDescriptor(String deviceAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, Bundle data);

    protected void preProcessCommand(BleSocket socket, BleCommand currentCommand) {

    }

    /**
     * Collects commands for one device and one batch type with the same placement rules as the
     * socket queue. build() returns a new array, and getCommands exposes the live list.
     */
    public class BatchBuilder {
        protected final String deviceAddress;
        protected final LinkedList<BleCommand> commands;
        protected final int batchType;

        public BatchBuilder(int batchType, String deviceAddress) {
            this.batchType = batchType;
            this.deviceAddress = deviceAddress;
            this.commands = new LinkedList<>();
        }

        public String getDeviceAddress() {
            return deviceAddress;
        }

        public int getBatchType() {
            return batchType;
        }

        /**
         * Add the command at the end of the batch.
         *
         * @param command
         * @return this builder
         */
        public BatchBuilder addCommand(BleCommand command) {
            put(PUT_MODE_ADD, command);
            return this;
        }

        public BatchBuilder insertCommand(BleCommand command) {
            put(PUT_MODE_INSERT, command);
            return this;
        }

        public BatchBuilder addConnectCommand(long timeout, boolean autoConnect) {
            put(PUT_MODE_ADD, BleCommand.createConnectCommand(deviceAddress, batchType, timeout, autoConnect));
            return this;
        }

        public BatchBuilder addSleepCommand(long sleep) {
            put(PUT_MODE_ADD, BleCommand.createSleepCommand(deviceAddress, batchType, sleep));
            return this;
        }

        public BatchBuilder addDiscoverServices() {
            put(PUT_MODE_ADD, BleCommand.createDiscoverServicesCommand(deviceAddress, batchType));
            return this;
        }

        public BatchBuilder addDisconnect() {
            put(PUT_MODE_ADD, BleCommand.createDisconnectCommand(deviceAddress, batchType));
            return this;
        }

        public BatchBuilder addReadCharacteristicCommand(String serviceUuid, String characteristicUuid) {
            put(PUT_MODE_ADD, BleCommand.createReadCharacteristicCommand(deviceAddress, batchType,
                    serviceUuid, characteristicUuid));
            return this;
        }

        public BatchBuilder addWriteCharacteristicCommand(String serviceUuid, String characteristicUuid, Bundle data) {
            put(PUT_MODE_ADD, BleCommand.createWriteCharacteristicCommand(deviceAddress, batchType,
                    serviceUuid, characteristicUuid, data));
            return this;
        }

        public BatchBuilder addReadDescriptorCommand(String serviceUuid, String characteristicUuid, String descriptorUuid) {
            put(PUT_MODE_ADD, BleCommand.createReadDescriptorCommand(deviceAddress, batchType,
                    serviceUuid, characteristicUuid, descriptorUuid));
            return this;
        }

        public BatchBuilder addWriteDescriptorCommand(String serviceUuid, String characteristicUuid, String descriptorUuid, Bundle data) {
            put(PUT_MODE_ADD, BleCommand.createWriteDescriptorCommand(deviceAddress, batchType,
                    serviceUuid, characteristicUuid, descriptorUuid, data));
            return this;
        }

        public BatchBuilder addSetIndicatorCommand(String serviceUuid, String characteristicUuid, boolean enable) {
            put(PUT_MODE_ADD, BleCommand.createSetIndicatorCommand(deviceAddress, batchType,
                    serviceUuid, characteristicUuid, enable));
            return this;
        }

        protected void put(int putMode, BleCommand command) {

            switch (putMode) {
                case PUT_MODE_ADD:
                    this.commands.addLast(command);
                    break;

                case PUT_MODE_INSERT:
                    this.commands.addFirst(command);
                    break;

                // Index 1 keeps the head in place. In an empty list, NEXT acts like ADD.
                case PUT_MODE_NEXT:
                    int location = commands.size() > 0 ? 1 : 0;
                    L.log(getClass(), "putCommand location: %d", location);
                    commands.add(location, command);

                    break;
            }
        }

        public LinkedList<BleCommand> getCommands() {
            return commands;
        }

        public BleCommand[] build() {
            return this.commands.toArray(new BleCommand[0]);
        }
    }

    /**
     * Per-device command queue plus a free-form Bundle of device state. The head of commandQueue
     * is the command being processed. It stays there until confirmCommand or removeCommand pops
     * it, which is how getBatchType and getLastCommand see the running command.
     */
    public class BleSocket {
        protected final String deviceAddress;
        protected volatile LinkedList<BleCommand> commandQueue;
        protected final Bundle data;
        protected final long id;
        protected volatile boolean processing;


        protected BluetoothGatt bluetoothGatt;

        public BleSocket(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            // Random id used by equals, so two sockets with the same address are still different
            // sockets.
            this.id = rnd.nextLong();
            this.commandQueue = new LinkedList<>();
            this.data = new Bundle();
            this.processing = false;
            bluetoothGatt = null;
        }

        protected synchronized void putCommand(int putMode, BleCommand command, boolean startImmediately) {
            L.log(getClass(), "putCommand deviceAddress: %s, commandType: %s",
                    deviceAddress, getCommandTypeName(command.getCommandType()));

            switch (putMode) {
                case PUT_MODE_ADD:
                    commandQueue.addLast(command);
                    break;

                case PUT_MODE_INSERT:
                    commandQueue.addFirst(command);
                    break;

                case PUT_MODE_NEXT:
                    int location = commandQueue.size() > 0 ? 1 : 0;
                    L.log(getClass(), "putCommand location: %d", location);
                    commandQueue.add(location, command);

                    break;
            }

            // A command put while another is in progress only waits in the queue. The running
            // chain picks it up when it reaches it.
            if (!processing && startImmediately) {
                processCommand();
            }
        }

        /**
         * Runs the head command without removing it. preProcessCommand sees the head first, even
         * when the queue is empty and it is null. An empty queue only clears the processing flag.
         */
        public synchronized void processCommand() {
            preProcessCommand(this, commandQueue.peekFirst());
            processing = true;

            L.log(getClass(), "processCommand called");
            L.log(getClass(), " commandQueue size: %d", commandQueue != null ? commandQueue.size() : -1);
            L.log(getClass(), " commandQueue: \n -" + TextUtils.join(";\n -", commandQueue));
            BleCommand command = commandQueue.peekFirst();

            if (command == null) {
                processing = false;
            } else {
                L.log(getClass(), "process: %s", command.toString());
                int connState = getConnectionState(deviceAddress);

                BluetoothGattService serviceGatt = null;
                // Service and characteristic are looked up only when the command names them.
                // Otherwise they stay null, and the read, write and indicator hooks receive null.
                if (command.getServiceUuid() != null && bluetoothGatt != null) {
                    serviceGatt = bluetoothGatt.getService(UUID.fromString(command.getServiceUuid()));
                }
                BluetoothGattCharacteristic characteristic = null;
                if (command.getCharacteristicUuid() != null && serviceGatt != null) {
                    characteristic = serviceGatt.getCharacteristic(UUID.fromString(command.getCharacteristicUuid()));
                }

                L.log(getClass(), "process states: connState: %s, bluetoothGatt: %s, serviceGatt: %s, characteristic: %s,", getBluetoothConnectionStateName(connState),
                        bluetoothGatt != null ? "has" : "none",
                        serviceGatt != null ? "has" : "none",
                        characteristic != null ? "has" : "none");
                switch (command.getCommandType()) {
                    case COMMAND_CONNECT:
                        // Connecting is only started from STATE_DISCONNECTED. If already
                        // connected, the command is confirmed and the next one processed in a
                        // posted runnable, so it runs later on the main looper rather than inside
                        // this call. Any other state fails with "wrong_connection_state". The
                        // command's data supplies "auto_connect" (default false) and
                        // "max_connecting_duration" (default 0, meaning no timeout).
                        if (connState == BluetoothProfile.STATE_DISCONNECTED) {
                            bluetoothGatt = connect(deviceAddress, command.getData().getBoolean("auto_connect", false), command.getData().getLong("max_connecting_duration"));
                        } else if (connState == BluetoothProfile.STATE_CONNECTED) {
                            // Already connected, continue with the next command
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    BleSocket socket = getBleSocket(deviceAddress);
                                    socket.confirmCommand();
                                    socket.processCommand();
                                }
                            });
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_DISCOVER_SERVICES:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            boolean asynch = bluetoothGatt.discoverServices();
                            if (!asynch) {
                                L.log(getClass(), "discoverServices was unsuccessful");

                                Bundle data = new Bundle();
                                data.putString(ERROR_CODE, "discovering_services_failed");
                                onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                            }
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_DISCONNECT:
                        // When already disconnected, the command is popped and the next one runs
                        // synchronously within this same call.
                        if (connState == BluetoothProfile.STATE_DISCONNECTED) {
                            // Already disconnected, continue with the next command
                            confirmCommand();
                            processCommand();
                        } else {
                            disconnect(deviceAddress, bluetoothGatt);
                        }
                        break;
                    case COMMAND_SLEEP:

                        // The "sleep" value is in milliseconds. Zero or less still completes
                        // asynchronously, on the next main-looper pass, so onSleepDone never runs
                        // inside processCommand.
                        long sleep = command.getData().getLong("sleep", 0);
                        if (sleep > 0) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    onSleepDone(deviceAddress, getBatchType(deviceAddress));
                                }
                            }, sleep);
                        } else {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    onSleepDone(deviceAddress, getBatchType(deviceAddress));
                                }
                            });
                        }

                        break;
                    case COMMAND_READ_RSSI:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            readRemoteRssi(deviceAddress, bluetoothGatt);
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_READ_MTU:
                        break;
                    case COMMAND_READ_CHARACTERISTIC:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            if (characteristic == null) {
                                L.logw(getClass(), "characteristic is null");
                            }
                            readCharacteristic(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), bluetoothGatt, characteristic);
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_WRITE_CHARACTERISTIC:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            writeCharacteristic(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), bluetoothGatt, characteristic, command.getData());
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_READ_DESCRIPTOR:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            // Descriptor commands require that service and characteristic were
                            // found above, because the descriptor is looked up on the
                            // characteristic.
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(command.getDescriptorUuid()));
                            readDescriptor(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), command.getDescriptorUuid(), bluetoothGatt, descriptor);
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_WRITE_DESCRIPTOR:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(command.getDescriptorUuid()));
                            writeDescriptor(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), command.getDescriptorUuid(), bluetoothGatt, descriptor, command.getData());
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                    case COMMAND_SET_INDICATOR:
                        if (connState == BluetoothProfile.STATE_CONNECTED) {
                            setCharacteristicNotification(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), bluetoothGatt, characteristic, command.getData());
                        } else {
                            Bundle data = new Bundle();
                            data.putString(ERROR_CODE, "wrong_connection_state");
                            onCommandFailed(deviceAddress, getBatchType(deviceAddress), getBleSocket(deviceAddress), data);
                        }
                        break;
                }
            }
        }

        public synchronized String getDeviceAddress() {
            return deviceAddress;
        }

        public synchronized boolean isProcessing() {
            return processing;
        }

        public synchronized void setBluetoothGatt(BluetoothGatt gatt) {
            bluetoothGatt = gatt;
        }

        public synchronized BluetoothGatt getBluetoothGatt() {
            return bluetoothGatt;
        }

        /**
         * Pops and returns the head command, or null when the queue is empty. It does not start
         * the next command; callers call processCommand themselves.
         */
        public synchronized BleCommand confirmCommand() {
            L.log(getClass(), "confirmCommand %s", deviceAddress);
            BleCommand command = commandQueue.pollFirst();
            L.log(getClass(), "confirmCommand deviceAddress: %s, commandType: %s",
                    command != null ? command.getDeviceAddress() : "null", command != null ? getCommandTypeName(command.getCommandType()) : "null");

            return command;
        }

        /**
         * Pops the head exactly like confirmCommand. Only the log text differs.
         */
        public synchronized BleCommand removeCommand() {
            L.log(getClass(), "removeCommand %s", deviceAddress);
            BleCommand command = commandQueue.pollFirst();
            L.log(getClass(), "removeCommand deviceAddress: %s, commandType: %s",
                    command != null ? command.getDeviceAddress() : "null", command != null ? getCommandTypeName(command.getCommandType()) : "null");

            return command;
        }

        /**
         * Pops commands from the head while the head belongs to the batch.
         */
        public void removeBatch(int batchType) {
            BleCommand command = getLastCommand();

            while (command != null && command.isBatchType(batchType)) {
                confirmCommand();
                command = getLastCommand();
            }
        }

        /**
         * Returns the head of the queue, which is the command being processed, without removing
         * it.
         */
        public BleCommand getLastCommand() {
            L.log(getClass(), "getLastCommand %s", deviceAddress);
            BleCommand command = commandQueue.peekFirst();
            L.log(getClass(), "getLastCommand deviceAddress: %s, commandType: %s",
                    command != null ? command.getDeviceAddress() : "null", command != null ? getCommandTypeName(command.getCommandType()) : "null");
            return command;
        }

        /**
         * Get the next command from command queue
         *
         * @return second command in queue if exists, otherwise null
         */
        public BleCommand nextCommand() {
            // Second element, the command that PUT_MODE_NEXT places.
            return commandQueue.size() >= 2 ? commandQueue.get(1) : null;
        }

        public synchronized Bundle getData() {
            return data;
        }

        public void putInt(String key, int value) {
            this.data.putInt(key, value);
        }

        public void putString(String key, String value) {
            this.data.putString(key, value);
        }

        public void putByteArray(String key, byte[] value) {
            this.data.putByteArray(key, value);
        }

        public byte[] getByteArray(String key) {
            return this.data.getByteArray(key);
        }

        public int getInt(String key, int defaultValue) {
            return this.data.getInt(key, defaultValue);
        }

        public String getString(String key) {
            return this.data.getString(key);
        }

        public long getId() {
            return id;
        }

        public synchronized int getCommandSize() {
            return this.commandQueue.size();
        }

        public synchronized void clearCommands() {
            L.log(getClass(), "clearCommands deviceAddress: %s", deviceAddress);
            this.commandQueue.clear();
        }

        /**
         * Connect timeout. It closes the gatt and reports "stop_connect" through onCommandFailed.
         * With no gatt yet, it only logs.
         */
        private final Runnable stopConnectRunnable = new Runnable() {

            @Override
            public void run() {
                L.logw(BleSocket.class, "stopConnectRunnable deviceAddress: %s", deviceAddress);

                if (bluetoothGatt != null) {
                    bluetoothGatt.close();

                    Bundle data = new Bundle();
                    data.putString(ERROR_CODE, "stop_connect");
                    onCommandFailed(deviceAddress, getBatchType(deviceAddress), BleSocket.this, data);
                } else {
                    L.logw(BleSocket.class, "cant close bluetoothGatt deviceAddress: %s", deviceAddress);
                }
            }
        };

        public Runnable getStopConnectRunnable() {
            return stopConnectRunnable;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof BleSocket) {
                BleSocket socket = (BleSocket) o;
                isEqual = socket.getId() == getId();
            } else {
                isEqual = super.equals(o);
            }
            return isEqual;
        }

        public Serializable getSerializable(String key) {
            return data.getSerializable(key);
        }

        /**
         * The default is returned but not stored. Callers must put the value back to keep changes.
         */
        public Serializable getSerializable(String key, Serializable defaultValue) {
            Serializable value = getSerializable(key);
            if (value == null) value = defaultValue;

            return value;
        }


        /**
         * Unchecked cast. The stored value must be a LinkedList, or a ClassCastException is
         * thrown.
         */
        public <E> LinkedList<E> getLinkedList(String key) {
            Serializable value = getSerializable(key);
            return value == null ? null : (LinkedList<E>) value;
        }

        public void putSerializable(String key, Serializable object) {
            data.putSerializable(key, object);
        }

        public void putBoolean(String key, boolean value) {
            data.putBoolean(key, value);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return data.getBoolean(key, defaultValue);
        }

        public void putLong(String key, long value) {
            data.putLong(key, value);
        }

        public void removeKey(String key) {
            this.data.remove(key);
        }

        public boolean containsKey(String key) {
            return this.data.containsKey(key);
        }

        public long getLong(String key, long value) {
            return this.data.getLong(key, value);
        }

        public String getString(String key, String defaultValue) {
            return this.data.getString(key, defaultValue);
        }

        public List<BleCommand> getCommands() {
            return this.commandQueue;
        }
    }
}
