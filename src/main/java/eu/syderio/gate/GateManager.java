/*
 * Drives Bluetooth LE gate, lock and shutter controllers on top of SmartBleManager. The public
 * methods queue batches of connect, discover, read, write, sleep and disconnect commands for one
 * device address, and the overridden GATT callbacks decode each result. Per-device values such as
 * model and firmware codes, the Ibs5 and Ibs7 values, the activate code, the unlock flag and the
 * open and relay stacks live in each BleSocket's key-value store. The write path reads those
 * values to encode PIN, PUK and open values, so within a batch the reads must run before the
 * writes that depend on them. Results and failures go out as broadcasts that carry a Bundle, and
 * then the socket queue is advanced.
 */
package eu.syderio.gate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.text.TextUtils;

import eu.syderio.blelayer.BleCommand;
import eu.syderio.blelayer.BleFilter;
import eu.syderio.blelayer.BleManager;
import eu.syderio.blelayer.BleManagerException;
import eu.syderio.blelayer.SmartBleManager;
import eu.syderio.gatecrypto.Crypto;
import eu.syderio.general.Assets;
import eu.syderio.general.L;
import eu.syderio.keychain.helpers.PreferenceHelper;
import eu.syderio.keychain.services.LogUploadService;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends SmartBleManager with the gate protocol. Outgoing values are built in writeCharacteristic
 * and incoming ones are decoded in onReadWriteChangeCommandDone. The two meet only through keys
 * stored on each device's BleSocket, so a key written in one place must be read under exactly the
 * same string in the other.
 */
public class GateManager extends SmartBleManager {

    /**
     * Socket flag keys. setState raises them when a connect or disconnect is queued, and the
     * connection callbacks lower them. getConnectionStateForView combines them with the real GATT
     * state.
     */
    public static final String SERVICES_DISCOVERED = "services_discovered";
    public static final String DISCONNECTING = "disconnecting";
    public static final String CONNECTING = "connecting";

    /**
     * Standard Bluetooth SIG 16-bit numbers, turned by the inherited get128bitUUID into the string
     * form that is compared against characteristic and service UUIDs throughout this class.
     */
    public static final String GenericAccessProfileService = get128bitUUID(0x1800);
    public static final String DeviceInformationProfileService = get128bitUUID(0x180A);

    public static final String CurrentTimeService = get128bitUUID(0x1805);
    public static final String DeviceName = get128bitUUID(0x2A00);
    public static final String ModelNumber = get128bitUUID(0x2A24);
    public static final String FirmwareRevision = get128bitUUID(0x2A26);
    public static final String HardwareRevision = get128bitUUID(0x2A27);
    public static final String ManufacturerName = get128bitUUID(0x2A29);

    public static final String DateTime = get128bitUUID(0x2A08);
    public static final String DayOfWeek = get128bitUUID(0x2A09);

    /**
     * Vendor characteristic UUIDs, matched with equalsIgnoreCase against the UUID of each command.
     * Each one used in a batch also needs a serviceLink entry in the constructor.
     */
    public static final String Name = "69426c75-6520-7072-6f64-756374731200";

    public static final String Pin = "69426c75-6520-7072-6f64-756374731100";
    public static final String PinState = "69426c75-6520-7072-6f64-756374731101";
    public static final String NewPin = "69426c75-6520-7072-6f64-756374731102";
    public static final String Puk = "69426c75-6520-7072-6f64-756374731103";
    public static final String Ibs5 = "69426c75-6520-7072-6f64-756374731104";
    public static final String PinTries = "69426c75-6520-7072-6f64-756374731105";
    public static final String Ibs7 = "69426c75-6520-7072-6f64-756374731106";
    public static final String PinKey = "69426c75-6520-7072-6f64-756374731400";

    /**
     * onServicesDiscoverDone checks service UUIDs with List.contains, which is case-sensitive,
     * against UUID.toString() output, which is lower case. Keep these service strings in lower
     * case or that check stops matching.
     */
    public static final String IbsecService = "69426c75-6520-7072-6f64-756374731000";
    public static final String PukReset = "69426c75-6520-7072-6f64-756374731300";

    public static final String GateService = "69426c75-6520-6761-7261-6765206f0000";
    public static final String Open = "69426c75-6520-6761-7261-6765206f0100";
    public static final String State = "69426c75-6520-6761-7261-6765206f0101";
    public static final String AutoClose = "69426c75-6520-6761-7261-6765206f0104";
    public static final String Delay = "69426c75-6520-6761-7261-6765206f0105";

    public static final String ShutterService = "69426c75-6520-5368-7574-746572000000";
    public static final String ShutterOpen = "69426c75-6520-5368-7574-746572000100";
    public static final String ShutterState = "69426c75-6520-5368-7574-746572000101";
    public static final String ShutterAutoClose = "69426c75-6520-5368-7574-746572000104";
    public static final String ShutterDelay = "69426c75-6520-5368-7574-746572000105";
    public static final String ShutterTime = "69426c75-6520-5368-7574-746572000106";

    public static final String PukValue = "69426c75-6520-7072-6f64-756374731404";
    public static final String Secret = "69426c75-6520-7072-6f64-756374731405";
    public static final String Puk1Key = "69426c75-6520-7072-6f64-756374731401";
    public static final String Puk2Key = "69426c75-6520-7072-6f64-756374731406";
    public static final String PinValue = "69426c75-6520-7072-6f64-756374731403";
    /**
     * The standard Client Characteristic Configuration descriptor UUID.
     */
    public static final String ClientCharacteristicConfiguration = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Decoded from the first byte of a PinState read. An empty read is treated as
     * PIN_STATE_INVALID_PIN, and only PIN_STATE_VALID_PIN sets the socket's UNLOCKED flag to true.
     */
    public static final byte PIN_STATE_NO_PIN_YET = 0;
    public static final byte PIN_STATE_VALID_PIN = 1;
    public static final byte PIN_STATE_INVALID_PIN = 2;
    public static final byte PIN_STATE_NO_MORE_TRIES = 3;

    public static final String ENABLE = "enable";

    /**
     * Counts name requests per device address since the last startScan. startScan sets it to null
     * and requestNameFromDevice creates it lazily, so each new scan allows up to three name
     * batches per device again.
     */
    private HashMap<String, Integer> scanCounterMap;

    /**
     * Keys shared by the broadcast Bundles and the per-socket store. Receivers read results under
     * these names, so renaming one changes the broadcast contract.
     */
    public static final String ACTIVATE = "activate";
    public static final String BYTE_ARRAY = "byte_array";
    public static final String DELAY = "delay";
    public static final String AUTO_CLOSE = "auto_close";
    public static final String PIN = "pin";
    public static final String NAME = "name";

    public static final String PIN_TRIES = "pin_tries";
    public static final String IS_PUK_SET = "is_puk_set";


    /**
     * Set on the socket once a Puk write completes successfully.
     */
    public static final String PUK_WROTE = "puk_wrote";


    public static final String PUK = "puk";
    public static final String CHARACTERISTIC_UUID = "characteristic_uuid";
    /**
     * BATCH_TYPE and BATCH_DONE go into every command-done broadcast, so listeners can tell which
     * batch produced a result and whether it was that batch's last command.
     */
    public static final String BATCH_TYPE = "batch_type";
    public static final String PIN_STATE = "pin_state";
    public static final String FIRMWARE_REVISION = "firmware_revision";
    public static final String FIRMWARE_REVISION_CODE = "firmware_revision_code";
    public static final String BATCH_DONE = "batch_done";
    public static final String STATE = "state";
    public static final String UNLOCKED = "unlocked";
    public static final String OPEN = "open";
    public static final String CONNECTION_STATE = "connection_state";
    public static final String OPEN_CLOSE_MODE = "open_close_mode";
    public static final String IS_NOT_SUPPORTED = "is_not_supported";
    /**
     * Socket long holding the time, in milliseconds, of the last queued name request.
     * requestNameFromDevice uses it for its 30 second throttle.
     */
    private static final String REQUEST_NAME_TIME = "request_name_time";

    /**
     * Socket keys for the shutter history lists. They are stored with putSerializable, read back
     * with getLinkedList, and limited through addToStack with a size argument of 2. The shutter
     * open decision in writeCharacteristic reads entries 0 and 1.
     */
    private static final String RELAY_STATE_STACK = "relay_state_stack";
    private static final String OPEN_STATE_STACK = "open_state_stack";

    /**
     * Written from Open write responses, State reads and ShutterOpen reads and writes. It is read
     * by the open/close toggle in writeCharacteristic.
     */
    public static final String LAST_OPEN_STATE = "last_open_state";
    /**
     * Socket keys for the values the cipher calls take. Ibs5 and both Ibs7 values are gathered
     * earlier in each batch, and SECRET holds a 16-byte Ibs5 answer.
     */
    public static final String IBS5 = "ibs5";
    public static final String IBS7OLD = "ibs7old";
    public static final String IBS7NEW = "ibs7new";
    public static final String SECRET = "secret";


    /**
     * Stored in scanType by the three search methods so that callers can find out, through
     * getScanType, which kind of search produced a scan result.
     */
    public static final int SCAN_TYPE_SEARCH_DEVICES = 0;
    public static final int SCAN_TYPE_SEARCH_DEVICE = 1;
    public static final int SCAN_TYPE_SEARCH_IN_BACKGROUND = 2;

    private int scanType;

    /**
     * Batch tags put on every queued command. isBatchType checks, the BATCH_INIT unlock gate and
     * the batch-done detection all rely on them. disconnect uses 99, which is not among these
     * constants.
     */
    public static final int BATCH_INIT = 1;
    public static final int BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE = 2;
    public static final int BATCH_INSTANT_OPEN = 3;
    public static final int BATCH_CHANGE_PIN = 5;
    public static final int BATCH_OPEN = 7;
    private static final int BATCH_SET_NAME = 9;
    private static final int BATCH_SET_DELAY = 10;
    private static final int BATCH_SET_AUTOCLOSE = 11;
    public static final int BATCH_ENTER_DEVICE_SETTINGS = 12;
    public static final int BATCH_INSERT_DISCONNECT = 14;


    /**
     * Minimum firmware codes at which isHigherCrypto selects crypto style 1 for each model. A
     * firmware string like "3.0" is parsed to code 30, which meets the gate threshold, while "2.9"
     * gives 29, which does not.
     */
    public static final int FIRMWARE_REVISION_CODE_THRESHOLD_TO_SHUTTER = 10;
    public static final int FIRMWARE_REVISION_CODE_THRESHOLD_TO_LOCK = 10;
    public static final int FIRMWARE_REVISION_CODE_THRESHOLD_TO_GATE = 30;

    /**
     * Maps each characteristic UUID to its owning service. Every command built in this class
     * passes null as the service and names only the characteristic, so a characteristic added to a
     * batch needs an entry here as well.
     */
    public GateManager() {
        serviceLink.put(DeviceName, GenericAccessProfileService);
        serviceLink.put(ModelNumber, DeviceInformationProfileService);
        serviceLink.put(FirmwareRevision, DeviceInformationProfileService);
        serviceLink.put(HardwareRevision, DeviceInformationProfileService);
        serviceLink.put(ManufacturerName, DeviceInformationProfileService);

        serviceLink.put(Pin, IbsecService);

        serviceLink.put(PinState, IbsecService);

        serviceLink.put(NewPin, IbsecService);

        serviceLink.put(Ibs5, IbsecService);

        serviceLink.put(Puk, IbsecService);

        serviceLink.put(PinTries, IbsecService);

        serviceLink.put(Ibs7, IbsecService);

        serviceLink.put(Name, IbsecService);

        serviceLink.put(Open, GateService);
        serviceLink.put(State, GateService);
        serviceLink.put(AutoClose, GateService);
        serviceLink.put(Delay, GateService);
        serviceLink.put(PukReset, IbsecService);

        serviceLink.put(PinKey, IbsecService);
        serviceLink.put(Puk1Key, IbsecService);
        serviceLink.put(Puk2Key, IbsecService);
        serviceLink.put(Secret, IbsecService);
        serviceLink.put(PinValue, IbsecService);
        serviceLink.put(PukValue, IbsecService);

        serviceLink.put(DateTime, CurrentTimeService);
        serviceLink.put(DayOfWeek, CurrentTimeService);

        serviceLink.put(ShutterOpen, ShutterService);
        serviceLink.put(ShutterState, ShutterService);
        serviceLink.put(ShutterAutoClose, ShutterService);
        serviceLink.put(ShutterDelay, ShutterService);
        serviceLink.put(ShutterTime, ShutterService);
    }

    /**
     * Only ShutterService gets the default scan record type. Any other UUID, including null or
     * empty, is handled as an iBeacon record.
     */
    @Override
    protected int getScanRecordType(String serviceUuid) {
        if(!TextUtils.isEmpty(serviceUuid) && serviceUuid.equals(ShutterService)) {
            return SCAN_RECORD_TYPE_DEFAULT;
        }

        return SCAN_RECORD_TYPE_IBEACON;
    }

    /**
     * Low-latency scan with duration 0 that matches either ShutterService or GateService
     * advertisements. It differs from searchDevice only in the scanType that it records.
     */
    public synchronized void searchDevices() throws BleManagerException {
        scanType = SCAN_TYPE_SEARCH_DEVICES;
        startScan(ScanSettings.SCAN_MODE_LOW_LATENCY, 0, new BleFilter(ShutterService, null),
                new BleFilter(GateService, null));
    }

    /**
     * Same scan as searchDevices, but it records SCAN_TYPE_SEARCH_DEVICE so that callers can
     * handle results as a search for a single device.
     */
    public synchronized void searchDevice() throws BleManagerException {
        scanType = SCAN_TYPE_SEARCH_DEVICE;
        startScan(ScanSettings.SCAN_MODE_LOW_LATENCY, 0, new BleFilter(ShutterService, null),
                new BleFilter(GateService, null));
    }

    /**
     * The caller supplies the scan mode, and only GateService advertisements are matched, so
     * shutters are not found by a background search.
     */
    public synchronized void searchInBackground(int scanIntensity) throws BleManagerException {
        scanType = SCAN_TYPE_SEARCH_IN_BACKGROUND;
        startScan(scanIntensity, 0, new BleFilter(GateService, null));
    }

    @Override
    public synchronized void startScan(int scanIntensity, int duration, BleFilter... filters) throws BleManagerException {
        // Clearing the counter map here is what resets the three-requests-per-scan limit in
        // requestNameFromDevice.
        scanCounterMap = null;

        super.startScan(scanIntensity, duration, filters);
    }

    /**
     * Queues a connect-read-disconnect batch to learn the name of a device seen in a scan, after a
     * series of guards that each return silently. The guards are: a 30 second throttle per device,
     * a device already flagged as not supported, a name batch already queued for this device, any
     * name batch queued for another device, and the per-scan limit of three requests.
     */
    public void requestNameFromDevice(String deviceAddress) {
        BleManager.BleSocket socket = getBleSocket(deviceAddress);

        long last_time = socket.getLong(REQUEST_NAME_TIME, 0L);

        // Example: if the last request was at time t, a call at t plus 29 seconds is dropped and a
        // call at t plus 30 seconds continues.
        if(System.currentTimeMillis() - last_time < 30*1000) {
            L.logw(getClass(), "requestNameFromDevice intercept (time)");
            return;
        }

        // IS_NOT_SUPPORTED is set by onServicesDiscoverDone when a name batch finds neither
        // service combination, so such devices are not contacted again.
        if(socket.getBoolean(IS_NOT_SUPPORTED, false)) {
            L.logw(getClass(), "requestNameFromDevice intercept (not supported)");
            return;
        }

        for(BleCommand command : socket.getCommands()) {
            if(command.isBatchType(BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE)) {
                L.logw(getClass(), "requestNameFromDevice intercept (already queued)");
                return;
            }
        }

        // socketList includes this device's socket, but that one was already checked above. Any
        // other socket holding a name batch therefore ends the call, so only one name batch is
        // queued across all devices at a time.
        int concurrentRequestCounter = 0;

        for(BleManager.BleSocket socket1 : socketList) {
            boolean onlyConcurrentRequestOrOpen = false;
            for (BleCommand command :socket1.getCommands()) {
                if(command.isBatchType(BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE)) {
                    onlyConcurrentRequestOrOpen = true;
                    break;
                }
            }
            if(onlyConcurrentRequestOrOpen) {
                concurrentRequestCounter++;
                if(concurrentRequestCounter >= 1) {
                    return;
                }
            }
        }

        // The first call for an address stores 1, then 2, then 3. The fourth computes 4 and
        // returns without storing. Any exception here is only printed, and the request still goes
        // ahead.
        try {
            if(scanCounterMap == null) {
                scanCounterMap = new HashMap<>();
            }
            int count = 1;

            if (scanCounterMap.containsKey(deviceAddress)) {
                count = scanCounterMap.get(deviceAddress) + 1;
                if(count >= 4) {
                    return;
                }
            }
            scanCounterMap.put(deviceAddress, count);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The timestamp is written before queuing, so the 30 second window starts even if the
        // connect later fails.
        socket.putLong(REQUEST_NAME_TIME, System.currentTimeMillis());
        // The connect uses a 10000 ms value, shorter than the 15000 ms of the interactive batches.
        // ModelNumber and Puk are read before Name, and all results arrive through
        // onReadWriteChangeCommandDone as broadcasts. Only the final addCommand passes true; the
        // others pass false.
        addCommand(BleCommand.createConnectCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE, 10*1000, false), false);
        addCommand(BleCommand.createDiscoverServicesCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE), false);
        addCommand(BleCommand.createSleepCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE, 100), false);
        addCommand(BleCommand.createReadCharacteristicCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE, null, ModelNumber), false);
        addCommand(BleCommand.createReadCharacteristicCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE, null, Puk), false);
        addCommand(BleCommand.createReadRssiCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE), false);
        addCommand(BleCommand.createReadCharacteristicCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE, null, Name), false);
        addCommand(BleCommand.createDisconnectCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE), false);
        addCommand(BleCommand.createSleepCommand(deviceAddress, BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE, 100), true);
    }

    /**
     * Checks the key expiry, which can throw GateManagerException, and then queues the BATCH_INIT
     * sequence. The sequence connects, discovers services, reads model, firmware, Ibs5 and Ibs7,
     * writes a new Ibs7, reads Puk, writes the stored PIN and reads PinState. It then adds a
     * model-specific tail. If PinState is not valid, onReadWriteChangeCommandDone removes the rest
     * of this batch.
     */
    public synchronized void init(String deviceAddress) throws GateManagerException {
        PreferenceHelper sharedPref = new PreferenceHelper(getContext());

        checkIsExpired(deviceAddress, sharedPref);

        // The 100 ms sleep after connecting comes before service discovery.
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_INIT, deviceAddress);
        builder.addConnectCommand(15*1000, false).addSleepCommand(100);

        // ModelNumber and FirmwareRevision must be read before any Pin, Puk or Delay command,
        // because isHigherCrypto and isDelay32bit take their codes from those reads. The Ibs7 read
        // stores the old value and the Ibs7 write stores a fresh random value. Both are inputs to
        // the PIN encryption that follows.
        builder.addDiscoverServices();

        // look if it is Shutter, Lock or not Ibsec

        builder.addReadCharacteristicCommand(null, ModelNumber)
                .addReadCharacteristicCommand(null, FirmwareRevision)
                .addReadCharacteristicCommand(null, Ibs5)
                .addReadCharacteristicCommand(null, Ibs7)
                .addWriteCharacteristicCommand(null, Ibs7, new Bundle())
                .addReadCharacteristicCommand(null, Puk);

        Bundle bundle = new Bundle();
        // The PIN array comes from preferences. writeCharacteristic encrypts it with the Ibs
        // values gathered earlier in the batch before sending.
        bundle.putByteArray(PIN, sharedPref.getPinCodeArray(deviceAddress));

        builder.addWriteCharacteristicCommand(null, Pin, bundle);
        builder.addReadCharacteristicCommand(null, PinState);

        // The tail is chosen from the model code saved in preferences, not from the ModelNumber
        // read in this batch, because the whole batch is built before anything is read. If the
        // saved code matches no model, the batch ends after PinState.
        if(sharedPref.getModelCode(deviceAddress) == MODEL_NUMBER_CODE_GATE) {
            builder.addReadCharacteristicCommand(null, Delay);
            builder.addReadCharacteristicCommand(null, State);
            Bundle openDisableBundle = new Bundle();
            openDisableBundle.putInt(OPEN, 1);
            // Because this command is tagged BATCH_INIT, writeCharacteristic sets the open value
            // only when the socket's UNLOCKED flag is true, or absent, at write time.
            builder.addWriteCharacteristicCommand(null, Open, openDisableBundle);
        }

        else if(sharedPref.getModelCode(deviceAddress) == MODEL_NUMBER_CODE_LOCK) {
            builder.addReadCharacteristicCommand(null, Delay);
            builder.addReadCharacteristicCommand(null, State);
            Bundle openDisableBundle = new Bundle();
            openDisableBundle.putInt(OPEN, 1);
            builder.addWriteCharacteristicCommand(null, Open, openDisableBundle);
        }

        else if(sharedPref.getModelCode(deviceAddress) == MODEL_NUMBER_CODE_SHUTTER) {
            builder.addReadCharacteristicCommand(null, ShutterOpen);
            builder.addReadCharacteristicCommand(null, ShutterState);
            // Enables the indicator on ShutterState, then writes ShutterOpen with 3.
            // writeCharacteristic replaces 3 with a value chosen from the relay and open stacks.
            builder.addSetIndicatorCommand(null, ShutterState, true);
            Bundle openDisableBundle = new Bundle();
            openDisableBundle.putInt(OPEN, 3);
            builder.addWriteCharacteristicCommand(null, ShutterOpen, openDisableBundle);
        }

        addBatch(builder.build());
    }

    /**
     * Skipped entirely for access type 2. Otherwise it throws if the key is already flagged
     * expired. It also throws once the stored expiration time has passed, and only in that second
     * case does it first persist the expired flag and start a log upload with code 5. An
     * expiration value of 0 or less means no expiry date.
     */
    private void checkIsExpired(String deviceAddress, PreferenceHelper helper) throws GateManagerException {
        if(helper.getAccessType(deviceAddress) != 2) {
            if(helper.isExpired(deviceAddress)) {
                throw new GateManagerException("key_expired_already");
            } else {
                long expirationDateUnix = helper.getExpirationDate(deviceAddress);
                long currentUnix = System.currentTimeMillis();

                // Both values are milliseconds since the epoch. For example, an expiration of 1000
                // and a current time of 1001 marks the key expired.
                if(expirationDateUnix > 0 && currentUnix > expirationDateUnix) {
                    helper.setExpire(deviceAddress, true);
                    LogUploadService.startActionLogUpload(getApp(), helper.getSharedKeyId(deviceAddress), helper.getSerialNumber(deviceAddress), currentUnix, 5);
                    throw new GateManagerException("key_expired_expiration_date");
                }
            }
        }
    }

    /**
     * Returns early if a settings batch is already queued for this device, before checking expiry.
     * It then queues the same secured prefix as init, followed by reads of Name, Delay and
     * AutoClose for the settings screen. Reading Delay also sets OPEN_CLOSE_MODE on the socket.
     */
    public synchronized void enterDeviceSettings(String deviceAddress) throws GateManagerException {

        BleManager.BleSocket socket = getBleSocket(deviceAddress);

        for(BleCommand command : socket.getCommands()) {
            if(command.isBatchType(BATCH_ENTER_DEVICE_SETTINGS)) {
                return;
            }
        }

        PreferenceHelper sharedPref = new PreferenceHelper(getContext());

        checkIsExpired(deviceAddress, sharedPref);

        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_ENTER_DEVICE_SETTINGS, deviceAddress);
        builder.addConnectCommand(15*1000, false).addSleepCommand(100);

        builder.addDiscoverServices();

        // look if it is Shutter, Lock or not Ibsec

        builder.addReadCharacteristicCommand(null, ModelNumber)
                .addReadCharacteristicCommand(null, FirmwareRevision)
                .addReadCharacteristicCommand(null, Ibs5)
                .addReadCharacteristicCommand(null, Ibs7)
                .addWriteCharacteristicCommand(null, Ibs7, new Bundle())
                .addReadCharacteristicCommand(null, Puk);

        Bundle pinBundle = new Bundle();
        pinBundle.putByteArray(PIN, sharedPref.getPinCodeArray(deviceAddress));

        builder.addWriteCharacteristicCommand(null, Pin, pinBundle);
        builder.addReadCharacteristicCommand(null, PinState);
        builder.addReadCharacteristicCommand(null, Name);
        builder.addReadCharacteristicCommand(null, Delay);
        builder.addReadCharacteristicCommand(null, AutoClose);

        addBatch(builder.build());
    }

    /**
     * Does not check expiry. It writes the PUK, waits one second and writes a new PIN to NewPin.
     * It then writes the same PIN to Pin and reads PinState to confirm the device accepts it. The
     * new PIN reaches preferences only when the NewPin write completes successfully.
     */
    public void changePin(String deviceAddress, String puk) throws UnsupportedEncodingException {
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_CHANGE_PIN, deviceAddress);
        builder.addConnectCommand(15*1000, false).addSleepCommand(100);

        builder.addDiscoverServices();

        // look if it is Shutter, Lock or not Ibsec

        builder.addReadCharacteristicCommand(null, ModelNumber)
                .addReadCharacteristicCommand(null, FirmwareRevision)
                .addReadCharacteristicCommand(null, Ibs5)
                .addReadCharacteristicCommand(null, Ibs7)
                .addWriteCharacteristicCommand(null, Ibs7, new Bundle())
                .addReadCharacteristicCommand(null, Puk);

        Bundle pukBundle = new Bundle();
        pukBundle.putString(PUK, puk);
        // writeCharacteristic encrypts the PUK string. For higher-crypto devices with no stored
        // activate code, the completion of this write inserts an Ibs5 read, which derives the
        // activate code that the NewPin encryption below needs.
        builder.addWriteCharacteristicCommand(null, Puk, pukBundle);

        builder.addSleepCommand(1*1000);

        Bundle newPinBundle = new Bundle();
        // The same array goes into both the NewPin and Pin bundles, so the check after the change
        // tests the new value.
        byte[] pinInHex = Assets.generateNewPinArray();
        newPinBundle.putByteArray(PIN,  pinInHex);

        builder.addWriteCharacteristicCommand(null, NewPin, newPinBundle);

        Bundle pinBundle = new Bundle();
        pinBundle.putByteArray(PIN, pinInHex);

        builder.addWriteCharacteristicCommand(null, Pin, pinBundle);
        builder.addReadCharacteristicCommand(null, PinState);

        addBatch(builder.build());
    }

    /**
     * Queues only the write, with no connect, discover or disconnect around it.
     * writeCharacteristic encodes the name into a 20-byte field.
     */
    public void setName(String deviceAddress, String name) {
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_SET_NAME, deviceAddress);

        Bundle bundle = new Bundle();
        bundle.putString(NAME, name);

        builder.addWriteCharacteristicCommand(null, Name, bundle);

        addBatch(builder.build());
    }

    /**
     * Queues only the write. writeCharacteristic clamps the value to 0 and to 0x003fffff or
     * 0xffff, depending on isDelay32bit.
     */
    public void setDelay(String deviceAddress, int delay) {
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_SET_DELAY, deviceAddress);

        Bundle bundle = new Bundle();
        bundle.putInt(DELAY, delay);

        builder.addWriteCharacteristicCommand(null, Delay, bundle);

        addBatch(builder.build());
    }

    /**
     * Queues only the write, sending 1 for true and 0 for false as a single unsigned byte.
     */
    public void setAutoClose(String deviceAddress, boolean enable) {
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_SET_AUTOCLOSE, deviceAddress);

        Bundle bundle = new Bundle();
        bundle.putInt(AUTO_CLOSE, enable ? 1 : 0);

        builder.addWriteCharacteristicCommand(null, AutoClose, bundle);

        addBatch(builder.build());
    }

    /**
     * One-shot open. It connects, runs the secured prefix, checks the PIN, writes Open with 1,
     * waits 200 ms, disconnects and waits 500 ms. It writes Open for every model, with no shutter
     * branch. Its batch type is not BATCH_INIT, so the UNLOCKED check in writeCharacteristic does
     * not hold back the open value and a failed PinState does not cut the batch short.
     */
    public void instantOpen(String deviceAddress) throws GateManagerException {
        PreferenceHelper sharedPref = new PreferenceHelper(getContext());

        checkIsExpired(deviceAddress, sharedPref);

        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_INSTANT_OPEN, deviceAddress);
        builder.addConnectCommand(15*1000, false);

        builder.addDiscoverServices();

        builder.addReadCharacteristicCommand(null, ModelNumber)
                .addReadCharacteristicCommand(null, FirmwareRevision)
                .addReadCharacteristicCommand(null, Ibs5)
                .addReadCharacteristicCommand(null, Ibs7)
                .addWriteCharacteristicCommand(null, Ibs7, new Bundle())
                .addReadCharacteristicCommand(null, Puk);

        Bundle bundle = new Bundle();
        bundle.putByteArray(PIN, sharedPref.getPinCodeArray(deviceAddress));

        builder.addWriteCharacteristicCommand(null, Pin, bundle);
        builder.addReadCharacteristicCommand(null, PinState);

        Bundle openBundle = new Bundle();
        openBundle.putInt(OPEN, 1);
        builder.addWriteCharacteristicCommand(null, Open, openBundle);

        builder.addSleepCommand(200);
        builder.addDisconnect();
        builder.addSleepCommand(500);

        addBatch(builder.build());
    }

    /**
     * Same command sequence as instantOpen but tagged BATCH_INIT. The Open write therefore gets a
     * value only when the socket is unlocked. An invalid PinState removes the remaining BATCH_INIT
     * commands, including the trailing disconnect, and OPEN_CLOSE_MODE can turn the 1 into a
     * toggle.
     */
    public synchronized void connectOpenClose(String deviceAddress) throws GateManagerException {
        PreferenceHelper sharedPref = new PreferenceHelper(getContext());

        checkIsExpired(deviceAddress, sharedPref);

        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_INIT, deviceAddress);
        builder.addConnectCommand(15*1000, false);

        builder.addDiscoverServices();

        // look if it is Shutter, Lock or not Ibsec

        builder.addReadCharacteristicCommand(null, ModelNumber)
                .addReadCharacteristicCommand(null, FirmwareRevision)
                .addReadCharacteristicCommand(null, Ibs5)
                .addReadCharacteristicCommand(null, Ibs7)
                .addWriteCharacteristicCommand(null, Ibs7, new Bundle())
                .addReadCharacteristicCommand(null, Puk);

        Bundle bundle = new Bundle();
        bundle.putByteArray(PIN, sharedPref.getPinCodeArray(deviceAddress));

        builder.addWriteCharacteristicCommand(null, Pin, bundle);
        builder.addReadCharacteristicCommand(null, PinState);

        Bundle openBundle = new Bundle();
        openBundle.putInt(OPEN, 1);
        builder.addWriteCharacteristicCommand(null, Open, openBundle);

        builder.addSleepCommand(200);
        builder.addDisconnect();
        builder.addSleepCommand(500);

        addBatch(builder.build());
    }

    /**
     * For an already connected device. It re-reads PinState and then queues the open write for the
     * model code saved in preferences. An unrecognised code queues only the read.
     */
    public synchronized void open(String deviceAddress) {
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(BATCH_OPEN, deviceAddress);

        builder.addReadCharacteristicCommand(null, PinState);

        PreferenceHelper sharedPref = new PreferenceHelper(getApp());

        if(sharedPref.getModelCode(deviceAddress) == MODEL_NUMBER_CODE_GATE) {
            Bundle openDisableBundle = new Bundle();
            openDisableBundle.putInt(OPEN, 1);
            builder.addWriteCharacteristicCommand(null, Open, openDisableBundle);
        } else if(sharedPref.getModelCode(deviceAddress) == MODEL_NUMBER_CODE_LOCK) {
            Bundle openDisableBundle = new Bundle();
            openDisableBundle.putInt(OPEN, 1);
            builder.addWriteCharacteristicCommand(null, Open, openDisableBundle);
        }
        else if(sharedPref.getModelCode(deviceAddress) == MODEL_NUMBER_CODE_SHUTTER) {
            Bundle openDisableBundle = new Bundle();
            openDisableBundle.putInt(OPEN, 3);
            // 3 makes writeCharacteristic pick the shutter value from the relay and open stacks.
            builder.addWriteCharacteristicCommand(null, ShutterOpen, openDisableBundle);
        }

        addBatch(builder.build());
    }

    public void disconnect(String deviceAddress) {
        // Batch type 99 keeps these two commands separate from any named batch. The 500 ms sleep
        // follows the disconnect.
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(99, deviceAddress);
        builder.addDisconnect().addSleepCommand(500);

        addBatch(builder.build());
    }

    public void disconnectAll() {
        // Each failure is printed and the loop continues, so one bad socket does not stop the
        // remaining disconnects.
        for(BleManager.BleSocket bleSocket : socketList) {
            try {
                String deviceAddress = bleSocket.getDeviceAddress();
                disconnect(deviceAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes the outgoing value for the characteristic being written, then starts the GATT write.
     * The socket's last command identifies the batch, which matters for the BATCH_INIT unlock
     * gate. Reads from the socket store provide the Ibs values, model and firmware codes, and open
     * history. If no branch matches, the characteristic is written with whatever value it already
     * holds.
     */
    @Override
    protected synchronized void writeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, Bundle data) {
        BleManager.BleSocket socket = getBleSocket(deviceAddress);
        BleCommand command = socket.getLastCommand();

        if (Name.equalsIgnoreCase(characteristicUuid)) {
            String name = data.getString(NAME);
            // Encoded with a length of 20, matching the 20 used by getStringFromBytes when Name is
            // read back.
            byte[] val = getBytesFromString(name, 20);
            characteristic.setValue(val);
        } else if (Open.equalsIgnoreCase(characteristicUuid)) {
            // during init the open value is only set once the pin was accepted
            if(command == null || !command.isBatchType(BATCH_INIT) || socket.getBoolean(UNLOCKED, true)) {
                // In OPEN_CLOSE_MODE, which is set when Delay reads 0, the requested value is
                // ignored and the opposite of LAST_OPEN_STATE is sent. A last state of 1 sends 0,
                // and 0 or no stored value sends 1.
                int openState = data.getInt(OPEN);
                if(socket.getBoolean(OPEN_CLOSE_MODE, false)) {
                    int lastOpenState = socket.getInt(LAST_OPEN_STATE, 0);
                    if(lastOpenState == 1) {
                        openState = 0;
                    } else {
                        openState = 1;
                    }
                }
                L.logw(getClass(), "Open state to %d", openState);
                characteristic.setValue(openState, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
        } else if (ShutterOpen.equalsIgnoreCase(characteristicUuid)) {
            if(command == null || !command.isBatchType(BATCH_INIT) || socket.getBoolean(UNLOCKED, true)) {
                // Only the value 3 is replaced. Any other requested value is written unchanged.
                int openState = data.getInt(OPEN);
                if(openState == 3) {
                    int lastOpenState = socket.getInt(LAST_OPEN_STATE, 0);
                    LinkedList<Integer> relayStateList = socket.getLinkedList(RELAY_STATE_STACK);
                    LinkedList<Integer> openStateStack = socket.getLinkedList(OPEN_STATE_STACK);

                    // These strings are built only for the log calls below.
                    String relayStateStackString = "relay_state_stack: ";
                    String openStateStackString = "open_state_stack: ";

                    if(relayStateList != null) {
                        for (Integer relayState : relayStateList) {
                            relayStateStackString += relayState + ", ";
                        }
                    }

                    if(openStateStack != null) {
                        for (Integer openStateForLoop : openStateStack) {
                            openStateStackString += openStateForLoop + ", ";
                        }
                    }

                    L.logw(getClass(), relayStateStackString);
                    L.logw(getClass(), openStateStackString);

                    L.logw(getClass(), "last_open_state" + ":" + lastOpenState);

                    // pick the next shutter command from the last relay and open states
                    if (relayStateList == null || relayStateList.size() <= 0) {
                        openState = 1;
                    } else {
                        Integer integer = relayStateList.get(0);
                        if (integer == 0) {
                            if (openStateStack != null && openStateStack.size() > 0) {
                                if (openStateStack.get(0) > 0) {
                                    if (openStateStack.get(0) == 1) {
                                        openState = 2;
                                    } else {
                                        openState = 1;
                                    }
                                } else if (openStateStack.size() >= 2 && openStateStack.get(1) > 0) {
                                    if (openStateStack.get(1) == 1) {
                                        openState = 2;
                                    } else {
                                        openState = 1;
                                    }
                                } else {
                                    openState = 1;
                                }
                            } else {
                                openState = 1;
                            }
                        } else {
                            openState = 0;
                        }
                    }
                }
                L.logw(getClass(), "Open state to %d", openState);
                characteristic.setValue(openState, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
        } else if (Puk.equalsIgnoreCase(characteristicUuid)) {
            // Encrypts the PUK into 16 bytes. If anything throws, the exception is printed and 16
            // zero bytes are written. Higher crypto with the PUK already set uses the first 10
            // UTF-8 bytes, zero-padded by copyOf and passed through reverse, as both data and key
            // with style 1. Higher crypto without a set PUK uses those 10 bytes as data, the full
            // UTF-8 bytes as key, and style 0. Older firmware uses the full bytes for both with
            // style 0.
            String stringPuk = data.getString(PUK);
            byte[] valuePuk = new byte[16];
            try {
                byte[] ibs5 = socket.getByteArray(IBS5);
                byte[] ibs7old = socket.getByteArray(IBS7OLD);
                byte[] ibs7new = socket.getByteArray(IBS7NEW);

                L.log(getClass(), "ibs5: %s", bytesToHex(ibs5));
                L.log(getClass(), "ibs7old: %s", bytesToHex(ibs7old));
                L.log(getClass(), "ibs7new: %s", bytesToHex(ibs7new));
                L.log(getClass(), "IS_PUK_SET: %b", socket.getBoolean(IS_PUK_SET, false));
                if(isHigherCrypto(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))) {
                    byte[] varPuk = stringPuk.getBytes("UTF-8");
                    // For an 8-character ASCII PUK, copyOf adds two zero bytes to reach 10, and a
                    // longer PUK is cut to 10 bytes.
                    byte[] puk16bit2 = Arrays.copyOf(varPuk, 10);
                    reverse(puk16bit2);
                    if(socket.getBoolean(IS_PUK_SET, false)) {
                        valuePuk = encrypt(puk16bit2,
                                puk16bit2,
                                ibs5,
                                ibs7old,
                                ibs7new,
                                new byte[] {},
                                true, 1);
                    } else {
                        valuePuk = encrypt(puk16bit2,
                                stringPuk.getBytes("UTF-8"),
                                ibs5,
                                ibs7old,
                                ibs7new,
                                new byte[] {},
                                true, 0);
                    }
                } else {
                    valuePuk = encrypt(stringPuk.getBytes("UTF-8"),
                            stringPuk.getBytes("UTF-8"),
                            ibs5,
                            ibs7old,
                            ibs7new,
                            new byte[] {},
                            true, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            PreferenceHelper sharedPreferences = new PreferenceHelper(getContext());
            // Keeps the plain UTF-8 PUK on the socket under PUK. The 16-byte Ibs5 answer later
            // uses its first 10 bytes as the key for deriving the activate code. If UTF-8 is
            // unavailable, the platform default charset is used instead.
            if (isHigherCrypto(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0)) && TextUtils.isEmpty(sharedPreferences.getActivateCode(deviceAddress))) {
                byte[] puk_write_16 = null;
                try {
                    puk_write_16 = stringPuk.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    puk_write_16 = stringPuk.getBytes();
                }
                socket.putByteArray(PUK, puk_write_16);
            }

            characteristic.setValue(valuePuk);
        } else if (NewPin.equalsIgnoreCase(characteristicUuid)) {
            // The plain PIN array goes onto the socket under PIN before encryption. The NewPin
            // completion handler copies it to preferences only after the device acknowledges the
            // write.
            byte[] pin = data.getByteArray(PIN);
            socket.putByteArray(PIN, pin);
            byte[] valuePin = new byte[16];
            try {
                byte[] ibs5 = socket.getByteArray(IBS5);
                byte[] ibs7old = socket.getByteArray(IBS7OLD);
                byte[] ibs7new = socket.getByteArray(IBS7NEW);
                L.log(getClass(), "ibs5: %s", bytesToHex(ibs5));
                L.log(getClass(), "ibs7old: %s", bytesToHex(ibs7old));
                L.log(getClass(), "ibs7new: %s", bytesToHex(ibs7new));
                if(isHigherCrypto(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))) {
                    // The activate code is taken from the socket first, which is where the Ibs5
                    // secret path puts it. Otherwise it comes from the hex string in preferences.
                    // Higher crypto encrypts with it using style 1, while older firmware passes an
                    // empty activate with style 0.
                    byte[] activate = socket.getByteArray(ACTIVATE);
                    L.log(getClass(), "activate: %s", bytesToHex(activate));
                    if(activate == null || activate.length <= 0) {
                        PreferenceHelper sharedPref = new PreferenceHelper(getContext());
                        activate = hexStringToByteArray(sharedPref.getActivateCode(deviceAddress));
                        L.log(getClass(), "activate: %s", bytesToHex(activate));
                    }
                    byte[] cut6bytes = Arrays.copyOf(pin, 6);
                    reverse(cut6bytes);
                    valuePin = encrypt(
                            pin,
                            pin,
                            ibs5,
                            ibs7old,
                            ibs7new,
                            activate,
                            false, 1);
                } else {
                    valuePin = encrypt(
                            pin,
                            pin,
                            ibs5,
                            ibs7old,
                            ibs7new,
                            new byte[] {},
                            false, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            characteristic.setValue(valuePin);
        } else if (Pin.equalsIgnoreCase(characteristicUuid)) {
            // Same encoding as NewPin, but nothing is stored, because the PIN already comes from
            // preferences or from changePin's new array.
            byte[] pin = data.getByteArray(PIN);
            byte[] valuePin = new byte[16];
            try {
                byte[] ibs5 = socket.getByteArray(IBS5);
                byte[] ibs7old = socket.getByteArray(IBS7OLD);
                byte[] ibs7new = socket.getByteArray(IBS7NEW);
                L.log(getClass(), "ibs5: %s", bytesToHex(ibs5));
                L.log(getClass(), "ibs7old: %s", bytesToHex(ibs7old));
                L.log(getClass(), "ibs7new: %s", bytesToHex(ibs7new));
                if(isHigherCrypto(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))) {
                    byte[] activate = socket.getByteArray(ACTIVATE);
                    L.log(getClass(), "activate: %s", bytesToHex(activate));
                    if(activate == null || activate.length <= 0) {
                        PreferenceHelper sharedPref = new PreferenceHelper(getContext());
                        activate = hexStringToByteArray(sharedPref.getActivateCode(deviceAddress));
                        L.log(getClass(), "activate: %s", bytesToHex(activate));
                    }

                    byte[] cut6bytes = Arrays.copyOf(pin, 6);
                    reverse(cut6bytes);
                    valuePin = encrypt(
                            pin,
                            pin,
                            ibs5,
                            ibs7old,
                            ibs7new,
                            activate,
                            false, 1);
                } else {
                    valuePin = encrypt(
                            pin,
                            pin,
                            ibs5,
                            ibs7old,
                            ibs7new,
                            new byte[] {},
                            false, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            characteristic.setValue(valuePin);
        } else if (Ibs7.equalsIgnoreCase(characteristicUuid)) {
            // Each write sends four fresh SecureRandom bytes and ignores the bundle. The write
            // completion stores the first four bytes of the characteristic value as IBS7NEW, so
            // the encryption that follows uses exactly what was sent.
            byte[] ibs7new = new byte[4];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ibs7new);
            L.log(getClass(), "ibs7new: %s", bytesToHex(ibs7new));
            characteristic.setValue(ibs7new);
        } else if (Delay.equalsIgnoreCase(characteristicUuid)) {
            int delay = data.getInt(DELAY);
            // Negative values become 0. The format and upper bound follow isDelay32bit, as in the
            // read path. For example, 70000 on a 16-bit device is sent as 65535, and on a 32-bit
            // device it is sent unchanged. Values above 0x003fffff, which is 4194303, are capped.
            if(delay < 0) {
                delay = 0;
            }
            if(isDelay32bit(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))){
                if(delay > 0x003fffff) {
                    delay = 0x003fffff;
                }
                characteristic.setValue(delay, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            } else {
                if(delay > 0xffff) {
                    delay = 0xffff;
                }
                characteristic.setValue(delay, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            }
        } else if (ShutterTime.equalsIgnoreCase(characteristicUuid)) {
            // Sent as UINT32 without the clamping that Delay gets.
            int delay = data.getInt(DELAY);
            characteristic.setValue(delay, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        } else if (AutoClose.equalsIgnoreCase(characteristicUuid)) {
            int autoClose = data.getInt(AUTO_CLOSE);
            characteristic.setValue(autoClose, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (PukReset.equalsIgnoreCase(characteristicUuid)) {
            // The bytes under BYTE_ARRAY are written as given.
            byte[] reset = data.getByteArray(BYTE_ARRAY);
            characteristic.setValue(reset);
        }

        // When the platform refuses to start the write, the failure goes through onCommandFailed
        // with "writing_characteristic_failed". That handler skips a failed Open command and
        // inserts a 1000 ms sleep for any other command.
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            L.log(getClass(), "writeCharacteristic was unsuccessful");

            data.putString("error_code", "writing_characteristic_failed");
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, data);
        }
    }

    /**
     * Model and firmware codes come from the socket with a default of 0, so before ModelNumber and
     * FirmwareRevision are read, and for unknown models, the result is false. Example: a gate at
     * firmware 30 gives true and at 29 gives false, while a lock or shutter needs only 10.
     */
    boolean isHigherCrypto(int modelCode, int firmwareCode) {
        boolean isGreaterThanThreshold = false;

        if(modelCode == MODEL_NUMBER_CODE_GATE && firmwareCode >= FIRMWARE_REVISION_CODE_THRESHOLD_TO_GATE) {
            isGreaterThanThreshold = true;

        } else if (modelCode == MODEL_NUMBER_CODE_LOCK && firmwareCode >= FIRMWARE_REVISION_CODE_THRESHOLD_TO_LOCK) {
            isGreaterThanThreshold = true;

        } else if (modelCode == MODEL_NUMBER_CODE_SHUTTER && firmwareCode >= FIRMWARE_REVISION_CODE_THRESHOLD_TO_SHUTTER) {
            isGreaterThanThreshold = true;
        }

        L.logw(getClass(), "higherCrypto: %b", isGreaterThanThreshold);
        return isGreaterThanThreshold;
    }

    /**
     * Decides both the write format and the read width of Delay and ShutterDelay. A gate needs
     * firmware code 22 or more, for example a revision of "2.2", and a lock or shutter needs 10 or
     * more. Anything else uses 16 bits.
     */
    boolean isDelay32bit(int modelCode, int firmwareCode) {
        boolean result = false;

        if(modelCode == MODEL_NUMBER_CODE_GATE && firmwareCode >= 22) {
            result = true;
        } else if (modelCode == MODEL_NUMBER_CODE_LOCK && firmwareCode >= 10) {
            result = true;
        } else if (modelCode == MODEL_NUMBER_CODE_SHUTTER && firmwareCode >= 10) {
            result = true;
        }

        L.logw(getClass(), "delay32bit: %b", result);

        return result;
    }

    /**
     * Null and non-numeric text both give 0, so an unreadable model or firmware string falls into
     * the lowest tier of isHigherCrypto and isDelay32bit.
     */
    private static int parseCode(String text) {
        if(text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * getIntValue returns null when the value is too short for the format, and that case is turned
     * into 0.
     */
    private static int readInt(BluetoothGattCharacteristic characteristic, int formatType) {
        Integer value = characteristic.getIntValue(formatType, 0);
        return value != null ? value : 0;
    }

    @Override
    protected synchronized void onConnected(String deviceAddress, int batchType, Bundle data, BluetoothGatt bluetoothGatt, int status, int newState) {
        // super runs first, then the socket flags are updated. CONNECTING is cleared and
        // SERVICES_DISCOVERED is reset until discovery completes on this connection.
        super.onConnected(deviceAddress, batchType, data, bluetoothGatt, status, newState);
        getBleSocket(deviceAddress).putBoolean(CONNECTING, false);
        getBleSocket(deviceAddress).putBoolean(SERVICES_DISCOVERED, false);

        PreferenceHelper preferenceHelper = new PreferenceHelper(getApp());

        // A single-use key, for any access type other than 2, is marked expired as soon as a
        // connection is made, so the next checkIsExpired call throws. The expiredNow flag tells
        // onDisconnected to upload the log once.
        if(getConnectionState(deviceAddress) == BluetoothProfile.STATE_CONNECTED) {
            if(preferenceHelper.getAccessType(deviceAddress) != 2) {
                if(preferenceHelper.isSingleUse(deviceAddress)) {
                    preferenceHelper.setExpire(deviceAddress, true);
                    preferenceHelper.setExpiredNow(deviceAddress, true);
                }
            }
        }
    }

    @Override
    protected synchronized void onServicesDiscoverDone(String deviceAddress, int batchType, Bundle data, BluetoothGatt bluetoothGatt, int status) {
        super.onServicesDiscoverDone(deviceAddress, batchType, data, bluetoothGatt, status);
        // getConnectionStateForView stops reporting connecting once this flag is true.
        getBleSocket(deviceAddress).putBoolean(SERVICES_DISCOVERED, true);

        // Only name batches check the services. A device with the Ibsec service but neither the
        // gate nor the shutter service is flagged IS_NOT_SUPPORTED and gets an immediate
        // disconnect command with batch type 0.
        if(batchType == BATCH_GET_NAME_FROM_DISCONNECTED_DEVICE) {
            List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
            List<String> uuids = new ArrayList<>();
            for (BluetoothGattService gattService : gattServices) {
                uuids.add(gattService.getUuid().toString());
            }
            if((uuids.contains(IbsecService) && uuids.contains(GateService))) {
                L.log(getClass(), "IT IS GATE OR LOCK");
            } else if ((uuids.contains(IbsecService) && uuids.contains(ShutterService))) {
                L.log(getClass(), "IT IS SHUTTER");
            } else {
                L.log(getClass(), "IT IS NOT GATE");
                getBleSocket(deviceAddress).putBoolean(IS_NOT_SUPPORTED, true);
                nextCommand(BleCommand.createDisconnectCommand(deviceAddress, 0), true);
            }
        }
    }

    @Override
    protected synchronized void onDisconnected(String deviceAddress, int batchType, Bundle data, BluetoothGatt bluetoothGatt, int status, int newState) {
        super.onDisconnected(deviceAddress, batchType, data, bluetoothGatt, status, newState);
        // All three transition flags are cleared so getConnectionStateForView reports plain
        // disconnected.
        getBleSocket(deviceAddress).putBoolean(SERVICES_DISCOVERED, false);
        getBleSocket(deviceAddress).putBoolean(DISCONNECTING, false);
        getBleSocket(deviceAddress).putBoolean(CONNECTING, false);

        PreferenceHelper preferenceHelper = new PreferenceHelper(getApp());
        // The log upload runs only for a single-use key that expired during this connection.
        // expiredNow is then cleared so later disconnects do not upload again.
        if(preferenceHelper.getAccessType(deviceAddress) != 2
                && preferenceHelper.isSingleUse(deviceAddress)
                && preferenceHelper.isExpired(deviceAddress)
                && preferenceHelper.isExpiredNow(deviceAddress)) {
            LogUploadService.startActionLogUpload(getApp(), preferenceHelper.getSharedKeyId(deviceAddress), preferenceHelper.getSerialNumber(deviceAddress), System.currentTimeMillis(), 5);
            preferenceHelper.setExpiredNow(deviceAddress, false);
        }
    }

    @Override
    protected void onCommandFailed(String deviceAddress, int batchType, BleManager.BleSocket socket, Bundle data) {

        // A missing error code becomes the string "null", which falls into the last branch and
        // confirms the current command.
        String errorCode = data.getString("error_code", "null");

        L.log(getClass(), "onCommandFailed deviceAddress: %s, errorCode: %s", deviceAddress, errorCode);

        BleCommand command = socket.getLastCommand();

        L.log(getClass(), "onCommandFailed deviceAddress: %s, command: %s", deviceAddress, command != null ? command.toString() : "null");

        // Captured before any handling. The broadcast below re-reads the state, while the flag
        // cleanup uses this earlier value.
        int connectionState = getConnectionState(deviceAddress);

        // For "wrong_command_handler", the pending stop-connect callback is cancelled. Unless the
        // current command is already a disconnect, confirmCommand is called repeatedly until it
        // returns a disconnect command or null.
        if(errorCode.equals("wrong_command_handler")) {
            handler.removeCallbacks(socket.getStopConnectRunnable());

            // drop queued commands up to the next disconnect command
            if(command != null && !command.isCommandType(COMMAND_DISCONNECT)) {
                BleCommand closeCommand = null;
                do {
                    closeCommand = socket.confirmCommand();
                } while (closeCommand != null && !closeCommand.isCommandType(COMMAND_DISCONNECT));
            }
        }

        else if(errorCode.equals("stop_connect")) {
            // For "stop_connect", draining happens only when the current command is a connect.
            // Listeners then get a command-done broadcast marked COMMAND_DISCONNECT.
            handler.removeCallbacks(socket.getStopConnectRunnable());

            // a pending connect is dropped up to the next disconnect command
            if(command != null && command.isCommandType(COMMAND_CONNECT)) {
                BleCommand closeCommand = null;
                do {
                    closeCommand = socket.confirmCommand();
                } while (closeCommand != null && !closeCommand.isCommandType(COMMAND_DISCONNECT));

                Bundle bundle = new Bundle();
                bundle.putString("device_address", deviceAddress);
                bundle.putInt("command_type", COMMAND_DISCONNECT);
                sendBroadcast("eu.syderio.blelayer.action_command_done", bundle);
            }
        }

        else if(errorCode.equals("writing_characteristic_failed") || errorCode.equals("reading_characteristic_failed")) {
            if(command != null && Open.equals(command.getCharacteristicUuid())) {
                socket.confirmCommand();
            } else {
                insertCommand(BleCommand.createSleepCommand(command.getDeviceAddress(), command.getBatchType(), 1000), true);
            }
        }
        else {
            socket.confirmCommand();
        }

        // The failure broadcast reuses the caller's bundle, adding the address and the current
        // connection state.
        data.putString("device_address", deviceAddress);
        data.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, getConnectionState(deviceAddress));
        sendBroadcast("eu.syderio.blelayer.action_command_failed", data);
        if(connectionState == BluetoothProfile.STATE_DISCONNECTED && socket != null) {
            socket.removeKey(SERVICES_DISCOVERED);
            socket.removeKey(DISCONNECTING);
            socket.removeKey(CONNECTING);
        }
        // The queue always moves on after a failure.
        socket.processCommand();
    }

    /**
     * Handles each read, write or change completion. A first look at the next command gives an
     * early batchDone value, which the Puk-write path broadcasts. On success the value is decoded
     * per characteristic into the bundle and the socket store. Read and write completions then
     * confirm the command, broadcast command-done and, when it applies, batch-done, and process
     * the next command. Failures are mapped to an error code and handed to onCommandFailed.
     */
    @Override
    protected synchronized void onReadWriteChangeCommandDone(String deviceAddress, int batchType, int commandType, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, String serviceUuid, String characteristicUuid, int status) {
        BleManager.BleSocket socket = getBleSocket(deviceAddress);
        socket.setBluetoothGatt(bluetoothGatt);
        BleCommand next = socket.nextCommand();

        boolean batchDone = true;

        if (next != null) {
            // The batch is done when the next queued command belongs to a different batch type or
            // no command is queued.
            batchDone = !next.isBatchType(batchType);
        }

        Bundle bundle = new Bundle();
        bundle.putString(CHARACTERISTIC_UUID, characteristicUuid);
        bundle.putInt(BATCH_TYPE, batchType);
        bundle.putBoolean(BATCH_DONE, batchDone);
        bundle.putString("device_address", deviceAddress);
        bundle.putInt("command_type", commandType);

        L.logw(getClass(), "onCommandDone status: %s", getGattStatusName(status));

        if (status == BluetoothGatt.GATT_SUCCESS) {

            L.log(getClass(), "onCommandDone commandType %s", getCommandTypeName(commandType));

            byte[] value = characteristic.getValue();

            if (PinState.equalsIgnoreCase(characteristicUuid)) {
                // Example: a first byte of 3 gives PIN_STATE_NO_MORE_TRIES, so UNLOCKED becomes
                // false. In a BATCH_INIT batch, the remaining commands of that batch are removed.
                byte pinState = value != null && value.length > 0 ? value[0] : PIN_STATE_INVALID_PIN;
                bundle.putInt(PIN_STATE, pinState);
                socket.putInt(PIN_STATE, pinState);
                L.log(getClass(), " PIN_STATE: %s", getPinStateName(pinState));

                final boolean unlocked = pinState == PIN_STATE_VALID_PIN;
                socket.putBoolean(UNLOCKED, unlocked);

                if(!unlocked && batchType == BATCH_INIT) {
                    socket.removeBatch(batchType);
                }

            } else if (ModelNumber.equalsIgnoreCase(characteristicUuid)) {
                String modelNumber = characteristic.getStringValue(0);
                L.log(getClass(), " MODEL NUMBER: %s", modelNumber);

                // The code is stored under the literal "model_number_code", the key that
                // isHigherCrypto and isDelay32bit callers read.
                int modelNumberCode = parseCode(modelNumber);

                L.log(getClass(), " MODEL NUMBER CODE: %d", modelNumberCode);

                bundle.putString("model_number", modelNumber);
                bundle.putInt("model_number_code", modelNumberCode);

                socket.putString("model_number", modelNumber);
                socket.putInt("model_number_code", modelNumberCode);

            } else if (FirmwareRevision.equalsIgnoreCase(characteristicUuid)) {
                String firmwareRevision = characteristic.getStringValue(0);
                L.log(getClass(), " FIRMWARE REVISION: %s", firmwareRevision);

                int firmwareRevisionNumberCode;

                {
                    // The text before the first '-' is kept, or a leading '-' is dropped, then the
                    // dots are removed and the rest is parsed. "3.0-beta" gives 30, "-2.2" gives
                    // 22 and "1.2.3" gives 123. "-1-2" keeps "1-2", which fails to parse and gives
                    // 0.
                    String full = firmwareRevision != null ? firmwareRevision : "";
                    String halfChecked = "";
                    int cutIndex = full.indexOf("-");

                    if(cutIndex < 0) {
                        halfChecked = full;
                    } else if (cutIndex == 0) {
                        halfChecked = full.substring(1);
                    } else {
                        halfChecked = full.substring(0, cutIndex);
                    }

                    String checked = halfChecked.replaceAll("\\.", "");

                    firmwareRevisionNumberCode = parseCode(checked);
                }

                L.log(getClass(), " FIRMWARE REVISION CODE: %d", firmwareRevisionNumberCode);

                bundle.putString(FIRMWARE_REVISION, firmwareRevision);
                bundle.putInt(FIRMWARE_REVISION_CODE, firmwareRevisionNumberCode);

                socket.putString(FIRMWARE_REVISION, firmwareRevision);
                socket.putInt(FIRMWARE_REVISION_CODE, firmwareRevisionNumberCode);

            } else if (Name.equalsIgnoreCase(characteristicUuid)) {

                L.log(getClass(), " NAME HEX: %s", bytesToHex(value));

                // Decoded with a length of 20 and "Gate" as the third argument.
                String name = getStringFromBytes(value, 20, "Gate");
                L.log(getClass(), " NAME: %s", name);

                bundle.putString(NAME, name);

                socket.putString(NAME, name);
            } else if (DeviceName.equalsIgnoreCase(characteristicUuid)) {

                L.log(getClass(), " NAME HEX: %s", bytesToHex(value));

                // DeviceName is stored under the same NAME key, so whichever name is read last
                // overwrites the other.
                String name = getStringFromBytes(value, 20, "Gate");
                L.log(getClass(), " NAME: %s", name);

                bundle.putString(NAME, name);

                socket.putString(NAME, name);
            } else if (Ibs5.equalsIgnoreCase(characteristicUuid)) {

                L.log(getClass(), " Ibs5: %s", bytesToHex(value));

                // A 10-byte answer is stored as IBS5. A 16-byte answer is treated as the secret
                // for deriving the activate code. Any other length is only passed on in the bundle
                // under BYTE_ARRAY.
                if(value.length == 10) {
                    byte[] ibs5 = new byte[10];
                    System.arraycopy(value, 0, ibs5, 0, 10);

                    socket.putByteArray(IBS5, ibs5);

                    bundle.putByteArray(IBS5, ibs5);

                    L.log(getClass(), " IBS5: %s", bytesToHex(ibs5));
                } else if (value.length == 16) {
                    byte[] secret = new byte[16];
                    System.arraycopy(value, 0, secret, 0, 16);
                    socket.putByteArray(SECRET, secret);
                    L.log(getClass(), " SECRET: %s", bytesToHex(secret));

                    // The 16-byte path needs IBS5, both Ibs7 values and the plain PUK that the Puk
                    // write stored. The secret and the first 10 PUK bytes each go through reverse,
                    // are decrypted, and the result goes through reverse again. Its first 6 bytes
                    // become the activate code, which is saved on the socket and as hex in
                    // preferences. Any exception is printed and leaves the stored code unchanged.
                    byte[] ibs5 = socket.getByteArray(IBS5);
                    byte[] ibs7old = socket.getByteArray(IBS7OLD);
                    byte[] ibs7new = socket.getByteArray(IBS7NEW);
                    byte[] puk = socket.getByteArray(PUK);

                    L.log(getClass(), "ibs5: %s", bytesToHex(ibs5));
                    L.log(getClass(), "ibs7old: %s", bytesToHex(ibs7old));
                    L.log(getClass(), "ibs7new: %s", bytesToHex(ibs7new));
                    L.log(getClass(), "puk present: %b", puk != null);

                    try {
                        reverse(secret);

                        L.log(getClass(), " REVERSE SECRET: %s", bytesToHex(secret));

                        puk = Arrays.copyOf(puk, 10);
                        reverse(puk);

                        byte[] decrypt = decrypt(secret, puk, ibs5, ibs7old, ibs7new);

                        L.log(getClass(), " RAW ACTIVATE: %s", bytesToHex(decrypt));

                        reverse(decrypt);

                        L.log(getClass(), " REVERSE RAW ACTIVATE: %s", bytesToHex(decrypt));

                        byte[] activate = new byte[6];
                        System.arraycopy(decrypt, 0, activate, 0, 6);
                        socket.putByteArray(ACTIVATE, activate);

                        L.log(getClass(), " ACTIVATE: %s", bytesToHex(activate));

                        socket.putByteArray(ACTIVATE, activate);

                        PreferenceHelper sharedPref = new PreferenceHelper(getContext());
                        sharedPref.setActivateCode(deviceAddress, bytesToHex(activate));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                bundle.putByteArray(BYTE_ARRAY, value);

            } else if (PinTries.equalsIgnoreCase(characteristicUuid)) {
                // UINT8 at offset 0, giving 0 when the value is empty.
                int pinTries = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);

                bundle.putInt(PIN_TRIES, pinTries);

                socket.putInt(PIN_TRIES, pinTries);

                L.log(getClass(), " PIN_TRIES: %d", pinTries);

            } else if (NewPin.equalsIgnoreCase(characteristicUuid)) {

                // The PIN reaches preferences only here, after the device has accepted the NewPin
                // write.
                byte[] pin = socket.getByteArray(PIN);
                L.log(getClass(), "NEW PIN WROTE");
                PreferenceHelper sharedPreferences = new PreferenceHelper(getContext());
                sharedPreferences.setPinCodeArray(deviceAddress, pin);

            } else if (Puk.equalsIgnoreCase(characteristicUuid)) {

                if(commandType == COMMAND_READ_CHARACTERISTIC) {
                    // A read answer whose first byte is 0x01 means the PUK is set. The Puk write
                    // encoding reads this flag to pick its key.
                    final boolean isPukSet = value != null && value.length > 0 && value[0] == 0x01;

                    bundle.putBoolean(IS_PUK_SET, isPukSet);
                    socket.putBoolean(IS_PUK_SET, isPukSet);

                    L.log(getClass(), " IS_PUK_SET: %b" , isPukSet);
                } else if(commandType == COMMAND_WRITE_CHARACTERISTIC) {
                    socket.putBoolean(PUK_WROTE, true);
                    PreferenceHelper sharedPreferences = new PreferenceHelper(getContext());
                    // For higher crypto with no stored activate code, this branch confirms the Puk
                    // write, inserts an Ibs5 read tagged BATCH_INIT, broadcasts command-done and
                    // processes the queue itself. The same test below then returns early, so the
                    // command is not confirmed twice. The two tests must stay identical.
                    if (isHigherCrypto(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0)) && TextUtils.isEmpty(sharedPreferences.getActivateCode(deviceAddress))) {
                        socket.confirmCommand();
                        insertCommand(BleCommand.createReadCharacteristicCommand(deviceAddress, BATCH_INIT, null, Ibs5), false);
                        sendBroadcast("eu.syderio.blelayer.action_command_done", bundle);
                        socket.processCommand();
                    }
                }
            } else if (Ibs7.equalsIgnoreCase(characteristicUuid)) {
                if(commandType == COMMAND_READ_CHARACTERISTIC) {
                    // The first four bytes are stored as IBS7OLD. A shorter answer is zero-padded,
                    // and a null answer gives four zero bytes.
                    byte[] ibs7old = value != null ? Arrays.copyOf(value, 4) : new byte[4];

                    bundle.putByteArray(BYTE_ARRAY, value);

                    socket.putByteArray(IBS7OLD, ibs7old);

                    L.log(getClass(), " IBS7OLD: %s" , bytesToHex(value));
                } else if(commandType == COMMAND_WRITE_CHARACTERISTIC) {
                    // The value just sent by writeCharacteristic becomes IBS7NEW. The Ibs7 read
                    // always comes first in the batches, so both values are present before Pin or
                    // Puk is written.
                    byte[] ibs7new = value != null ? Arrays.copyOf(value, 4) : new byte[4];

                    L.log(getClass(), " IBS7NEW: %s" , bytesToHex(ibs7new));

                    socket.putByteArray(IBS7NEW, ibs7new);
                }
            } else if (Open.equalsIgnoreCase(characteristicUuid)) {
                // Only write completions update LAST_OPEN_STATE from Open. Reads of Open are only
                // reported in the bundle.
                int lastOpenState = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);
                L.logw(getClass(), "Last Open State: %d", lastOpenState);

                if(commandType == COMMAND_WRITE_CHARACTERISTIC) {
                    socket.putInt(LAST_OPEN_STATE, lastOpenState);
                }

                bundle.putInt(OPEN, lastOpenState);
            } else if (State.equalsIgnoreCase(characteristicUuid)) {
                // Every State read updates LAST_OPEN_STATE, which the open/close toggle uses for
                // its next write.
                int lastOpenState = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);
                L.logw(getClass(), "Last Open State: %d", lastOpenState);

                socket.putInt(LAST_OPEN_STATE, lastOpenState);

                bundle.putInt(OPEN, lastOpenState);
            } else if (ShutterState.equalsIgnoreCase(characteristicUuid)) {
                Integer shutterState = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);
                L.logw(getClass(), "Last Open State: %d", shutterState);

                LinkedList<Integer> relayStateList = socket.getLinkedList(RELAY_STATE_STACK);

                String relayStateStackString = "relay_state_stack: ";

                if(relayStateList != null) {
                    for (Integer relayState : relayStateList) {
                        relayStateStackString += relayState + ", ";
                    }
                }

                L.logw(getClass(), relayStateStackString);

                // Each ShutterState result, whatever command type delivers it, is added to the
                // relay list with a size argument of 2. The list is then stored back on the
                // socket.
                relayStateList = addToStack(relayStateList, shutterState, 2);

                relayStateStackString = "relay_state_stack: ";

                if(relayStateList != null) {
                    for (Integer relayState : relayStateList) {
                        relayStateStackString += relayState + ", ";
                    }
                }

                L.logw(getClass(), relayStateStackString);

                socket.putSerializable(RELAY_STATE_STACK, relayStateList);

                bundle.putInt(OPEN, shutterState);
            } else if (Delay.equalsIgnoreCase(characteristicUuid)) {
                int delay = 0;

                // The width depends on the stored model and firmware codes, so this read must come
                // after ModelNumber and FirmwareRevision. A delay of 0 switches the socket into
                // OPEN_CLOSE_MODE, where Open writes toggle instead of sending the requested
                // value.
                if(isDelay32bit(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))) {
                    delay = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32);
                } else {
                    delay = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16);
                }

                socket.putBoolean(OPEN_CLOSE_MODE, delay == 0);

                L.log(getClass(), "Delay: %d", delay);

                bundle.putInt(DELAY, delay);
            } else if (ShutterTime.equalsIgnoreCase(characteristicUuid)) {
                // Always read as UINT32, matching the write path.
                int delay = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32);

                L.log(getClass(), "ShutterTime: %d", delay);

                bundle.putInt(DELAY, delay);
            } else if(AutoClose.equalsIgnoreCase(characteristicUuid)) {
                int autoClose = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);

                L.log(getClass(), "AutoClose: %d", autoClose);

                bundle.putInt(AUTO_CLOSE, autoClose);
            } else if(ShutterOpen.equalsIgnoreCase(characteristicUuid)) {
                Integer shutterOpen = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);
                L.logw(getClass(), "Open State: %d", shutterOpen);

                // Read and write completions update LAST_OPEN_STATE and the open list in the same
                // way. Other command types only report the value.
                if(commandType == COMMAND_WRITE_CHARACTERISTIC) {
                    socket.putInt(LAST_OPEN_STATE, shutterOpen);

                    LinkedList<Integer> openStateStack = socket.getLinkedList(OPEN_STATE_STACK);
                    openStateStack = addToStack(openStateStack, shutterOpen, 2);
                    socket.putSerializable(OPEN_STATE_STACK, openStateStack);
                } else if(commandType == COMMAND_READ_CHARACTERISTIC) {
                    socket.putInt(LAST_OPEN_STATE, shutterOpen);

                    LinkedList<Integer> openStateStack = socket.getLinkedList(OPEN_STATE_STACK);
                    openStateStack = addToStack(openStateStack, shutterOpen, 2);
                    socket.putSerializable(OPEN_STATE_STACK, openStateStack);
                }

                bundle.putInt(OPEN, shutterOpen);
            } else if (ShutterDelay.equalsIgnoreCase(characteristicUuid)) {
                int delay = 0;

                // Same width rule and OPEN_CLOSE_MODE update as Delay.
                if(isDelay32bit(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))) {
                    delay = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT32);
                } else {
                    delay = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16);
                }

                socket.putBoolean(OPEN_CLOSE_MODE, delay == 0);

                L.log(getClass(), "Delay: %d", delay);

                bundle.putInt(DELAY, delay);
            } else if(ShutterAutoClose.equalsIgnoreCase(characteristicUuid)) {
                int autoClose = readInt(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8);

                L.log(getClass(), "AutoClose: %d", autoClose);

                bundle.putInt(AUTO_CLOSE, autoClose);
            } else if(Secret.equalsIgnoreCase(characteristicUuid)) {
                L.log(getClass(), " Secret: %s", bytesToHex(value));
            } else if(Puk1Key.equalsIgnoreCase(characteristicUuid)) {
                L.log(getClass(), " Puk1Key: %s", bytesToHex(value));
            } else if(Puk2Key.equalsIgnoreCase(characteristicUuid)) {
                L.log(getClass(), " Puk2Key: %s", bytesToHex(value));
            } else if(PinKey.equalsIgnoreCase(characteristicUuid)) {
                L.log(getClass(), " PinKey: %s", bytesToHex(value));
            } else if(PinValue.equalsIgnoreCase(characteristicUuid)) {
                L.log(getClass(), " PinValue: %s", bytesToHex(value));
            } else if(PukValue.equalsIgnoreCase(characteristicUuid)) {
                L.log(getClass(), " PukValue: %s", bytesToHex(value));
            }

            PreferenceHelper sharedPreferences = new PreferenceHelper(getContext());
            // Only read and write completions advance the queue here. Other command types, such as
            // the indicator setup, get no confirm or broadcast from this method.
            if (commandType == COMMAND_READ_CHARACTERISTIC || commandType == COMMAND_WRITE_CHARACTERISTIC) {
                // a PUK write that still needs the activate code was already handled above
                if(Puk.equalsIgnoreCase(characteristicUuid)
                        && commandType == COMMAND_WRITE_CHARACTERISTIC
                        && isHigherCrypto(socket.getInt("model_number_code", 0), socket.getInt(FIRMWARE_REVISION_CODE, 0))
                        && TextUtils.isEmpty(sharedPreferences.getActivateCode(deviceAddress))) {
                    return;
                }

                // Looked up again because handling above may have changed the queue.
                next = socket.nextCommand();
                if (next != null) {
                    batchDone = !next.isBatchType(batchType);
                } else {
                    batchDone = true;
                }

                bundle.putBoolean(BATCH_DONE, batchDone);

                // The command is confirmed before the broadcasts, so listeners that queue more
                // work see the updated queue.
                socket.confirmCommand();
                sendBroadcast("eu.syderio.blelayer.action_command_done", bundle);
                if(batchDone)
                    sendBroadcast("eu.syderio.blelayer.action_batch_done", bundle);
                socket.processCommand();
            }
        } else {

            bundle.putInt("gatt_status", status);

            // Command types other than read and write report "general", which onCommandFailed
            // handles by confirming the command.
            String errorCode = "general";
            switch (commandType) {
                case COMMAND_WRITE_CHARACTERISTIC:
                    errorCode = "writing_characteristic_failed";
                    break;
                case COMMAND_READ_CHARACTERISTIC:
                    errorCode = "reading_characteristic_failed";
                    break;
            }

            bundle.putString("error_code", errorCode);
            onCommandFailed(deviceAddress, getBatchType(deviceAddress), socket, bundle);
        }
    }

    @Override
    protected synchronized void putCommand(int putMode, BleCommand command, boolean startImmediately) {
        // Runs after the base class has queued the command.
        super.putCommand(putMode, command, startImmediately);
        setState(command);
    }

    /* +++ STATE +++ */
    protected void setState(BleCommand command) {
        // Only a connect queued while disconnected raises CONNECTING, and only a disconnect queued
        // while connected raises DISCONNECTING. Commands queued in any other state leave the flags
        // alone.
        if(getConnectionState(command.getDeviceAddress()) == BluetoothProfile.STATE_DISCONNECTED && command.isCommandType(COMMAND_CONNECT)) {
            getBleSocket(command.getDeviceAddress()).putBoolean(CONNECTING, true);
        }
        if(getConnectionState(command.getDeviceAddress()) == BluetoothProfile.STATE_CONNECTED && command.isCommandType(COMMAND_DISCONNECT)) {
            getBleSocket(command.getDeviceAddress()).putBoolean(DISCONNECTING, true);
        }
    }


    /* +++ Cryptography +++ */

    private byte[] encrypt(byte[] bytesToEncrypt, byte[] key, byte[] ibs5, byte[] ibs7old, byte[] ibs7new, byte[] activate, boolean isPuk, int crypto_style) throws Exception {
        // Calls Crypto.crypt with mode 1 and the given style, then copyOf fixes the result at 16
        // bytes. A 32-byte output is cut to its first 16 bytes, and a shorter one is zero-padded
        // to 16.
        L.log(getClass(), "Encrypting %d bytes", bytesToEncrypt.length);

        L.log(getClass(),"Encrypting " + (isPuk ? "PUK code" : "PIN code") + " with type: " + crypto_style);

        Crypto crypto = new Crypto();

        byte[] bArray = crypto.crypt(
                1,
                bytesToEncrypt,
                key,
                ibs5,
                ibs7old,
                ibs7new,
                activate,
                true,
                isPuk,
                crypto_style
        );

        L.log(getClass(), String.format("Encrypted. Cipher length %d bytes, hex string: %s", bArray.length, bytesToHex(bArray)));

        byte[] bArCipherText = Arrays.copyOf(bArray, 16);

        return bArCipherText;
    }

    private byte[] decrypt(byte[] bytesToDecrypt, byte[] key, byte[] ibs5, byte[] ibs7old, byte[] ibs7new) throws Exception {
        // Calls Crypto.crypt with mode 2, style 1 and a one-byte activate array {0}, and returns
        // the result at full length. The Ibs5 handler keeps the first 6 bytes after passing them
        // through reverse.
        L.log(getClass(), "Decrypting %d bytes: %s", bytesToDecrypt.length, bytesToHex(bytesToDecrypt));

        Crypto crypto = new Crypto();

        byte[] bArray = crypto.crypt(
                2,
                bytesToDecrypt,
                key,
                ibs5,
                ibs7old,
                ibs7new,
                new byte[]{0},
                false,
                true,
                1
        );

        L.log(getClass(), String.format("Decrypted. Cipher length %d bytes, hex string: %s", bArray.length, bytesToHex(bArray)));

        return bArray;
    }

    /* +++ General +++ */

    public static String getPinStateName(byte pinState) {
        // Any byte outside 0 to 3 is returned as an "UNKNOWN STATE" text that includes its value.
        String name;
        switch(pinState) {
            case PIN_STATE_NO_PIN_YET:
                name = "STATE_NO_PIN_YET";
                break;
            case PIN_STATE_VALID_PIN:
                name = "STATE_VALID_PIN";
                break;
            case PIN_STATE_INVALID_PIN:
                name = "STATE_INVALID_PIN";
                break;
            case PIN_STATE_NO_MORE_TRIES:
                name = "STATE_NO_MORE_TRIES";
                break;
            default:
                name = "UNKNOWN STATE: " + pinState;
        }
        return name;
    }

    /**
     * Readable names for the characteristics listed here. The key and value characteristics such
     * as PinKey, Secret and PukValue return the "Unknown characteristicUuid" text.
     */
    public static String getCharacteristicName(String characteristicUuid) {
        String name;

        if (DeviceName.equalsIgnoreCase(characteristicUuid)) {
            name = "DeviceName";
        } else if (ModelNumber.equalsIgnoreCase(characteristicUuid)) {
            name = "ModelNumber";
        } else if (FirmwareRevision.equalsIgnoreCase(characteristicUuid)) {
            name = "FirmwareRevision";
        } else if (HardwareRevision.equalsIgnoreCase(characteristicUuid)) {
            name = "HardwareRevision";
        } else if (ManufacturerName.equalsIgnoreCase(characteristicUuid)) {
            name = "ManufacturerName";
        } else if (Pin.equalsIgnoreCase(characteristicUuid)) {
            name = "Pin";
        } else if (PinState.equalsIgnoreCase(characteristicUuid)) {
            name = "PinState";
        } else if (NewPin.equalsIgnoreCase(characteristicUuid)) {
            name = "NewPin";
        } else if (Puk.equalsIgnoreCase(characteristicUuid)) {
            name = "Puk";
        } else if (Ibs5.equalsIgnoreCase(characteristicUuid)) {
            name = "Ibs5";
        } else if (PinTries.equalsIgnoreCase(characteristicUuid)) {
            name = "PinTries";
        } else if (Ibs7.equalsIgnoreCase(characteristicUuid)) {
            name = "Ibs7";
        } else if (Name.equalsIgnoreCase(characteristicUuid)) {
            name = "Name";
        } else if (Open.equalsIgnoreCase(characteristicUuid)) {
            name = "Open";
        } else if (State.equalsIgnoreCase(characteristicUuid)) {
            name = "State";
        } else if (AutoClose.equalsIgnoreCase(characteristicUuid)) {
            name = "AutoClose";
        } else if (Delay.equalsIgnoreCase(characteristicUuid)) {
            name = "Delay";
        } else if (ShutterOpen.equalsIgnoreCase(characteristicUuid)) {
            name = "ShutterOpen";
        } else if (ShutterDelay.equalsIgnoreCase(characteristicUuid)) {
            name = "ShutterDelay";
        } else if (ShutterState.equalsIgnoreCase(characteristicUuid)) {
            name = "ShutterState";
        } else if (ShutterAutoClose.equalsIgnoreCase(characteristicUuid)) {
            name = "ShutterAutoClose";
        } else if (ShutterTime.equalsIgnoreCase(characteristicUuid)) {
            name = "ShutterTime";
        } else if (PukReset.equalsIgnoreCase(characteristicUuid)) {
            name = "PukReset";
        } else {
            name = "Unknown characteristicUuid: " + characteristicUuid;
        }

        return name;
    }

    /**
     * Case-insensitive lookup of a readable service name, with the UUID itself shown for anything
     * unlisted.
     */
    public static String getServiceName(String serviceUuid) {
        String name;

        if(GenericAccessProfileService.equalsIgnoreCase(serviceUuid)) {
            name = "GenericAccessProfileService";
        } else if(DeviceInformationProfileService.equalsIgnoreCase(serviceUuid)) {
            name = "DeviceInformationProfileService";
        } else if(GateService.equalsIgnoreCase(serviceUuid)) {
            name = "GateService";
        } else if(ShutterService.equalsIgnoreCase(serviceUuid)) {
            name = "ShutterService";
        } else if(CurrentTimeService.equalsIgnoreCase(serviceUuid)) {
            name = "CurrentTimeService";
        } else if(IbsecService.equalsIgnoreCase(serviceUuid)) {
            name = "IbsecService";
        } else {
            name = "Unknown serviceUuid: " + serviceUuid;
        }

        return name;
    }

    /* +++ States +++*/

    public boolean isUnlocked(String deviceAddress) {
        // This is false until a PinState read sets it, and afterwards it reflects the most recent
        // read.
        if(getBleSocket(deviceAddress).getBoolean(UNLOCKED, false))
            return true;
        else
            return false;
    }

    /**
     * While disconnected or connecting, the pending stop-connect callback is cancelled and run at
     * once. While connected, a disconnect is placed as the next command with
     * BATCH_INSERT_DISCONNECT. While disconnecting, nothing is done. The result is true in every
     * case.
     */
    public boolean disconnectAllowingStateLoss(String deviceAddress) {
        L.log(getClass(), "disconnectAllowingStateLoss is started deviceAddress: %s", deviceAddress);
        BleManager.BleSocket socket = getBleSocket(deviceAddress);
        int connectionState = getConnectionState(deviceAddress);
        switch (connectionState) {
            case BluetoothProfile.STATE_DISCONNECTED:
            case BluetoothProfile.STATE_CONNECTING:
                Runnable stopConnectRunnable = socket.getStopConnectRunnable();
                handler.removeCallbacks(stopConnectRunnable);
                stopConnectRunnable.run();
                break;
            case BluetoothProfile.STATE_CONNECTED:
                nextCommand(BleCommand.createDisconnectCommand(deviceAddress, BATCH_INSERT_DISCONNECT), true);
                break;
        }
        return true;
    }

    public int getConnectionStateForView(String deviceAddress) {
        int connectionState = getConnectionState(deviceAddress);

        // Example: a device that is connected but whose services are not yet discovered reports
        // connecting. If DISCONNECTING is also set, the later check wins and the result is
        // disconnecting. A disconnected device with CONNECTING set reports connecting.
        switch (connectionState) {
            case BluetoothGatt.STATE_DISCONNECTED:
                boolean isConnecting = isConnecting(deviceAddress);

                if(isConnecting)
                    connectionState = BluetoothGatt.STATE_CONNECTING;

                break;
            case BluetoothGatt.STATE_CONNECTED:
                boolean isServicesDiscovered = isServicesDiscovered(deviceAddress);

                if(!isServicesDiscovered)
                    connectionState = BluetoothGatt.STATE_CONNECTING;

                boolean isDisconnecting = isDisconnecting(deviceAddress);

                if(isDisconnecting)
                    connectionState = BluetoothGatt.STATE_DISCONNECTING;

                break;
        }
        return connectionState;
    }

    public boolean isConnecting(String deviceAddress) {
        // All three flag getters return false until setState or a callback has written the flag
        // for this socket.
        return getBleSocket(deviceAddress).getBoolean(CONNECTING, false);
    }

    public boolean isDisconnecting(String deviceAddress) {
        return getBleSocket(deviceAddress).getBoolean(DISCONNECTING, false);
    }

    public boolean isServicesDiscovered(String deviceAddress) {
        return getBleSocket(deviceAddress).getBoolean(SERVICES_DISCOVERED, false);
    }

    @Override
    protected void preProcessCommand(BleManager.BleSocket socket, BleCommand command) {
        super.preProcessCommand(socket, command);

        if(command != null) {
            String deviceAddress = command.getDeviceAddress();
            int connectionState = getConnectionState(deviceAddress);

            if (command.isBatchType(BATCH_ENTER_DEVICE_SETTINGS)) {
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {

                }
            }
        }
    }

    /**
     * Until a search method runs, this holds 0, the value of SCAN_TYPE_SEARCH_DEVICES.
     */
    public int getScanType() {
        return scanType;
    }
}
