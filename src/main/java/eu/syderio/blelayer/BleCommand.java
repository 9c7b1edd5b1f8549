/*
 * Describes one BLE operation as a target device address, a batch type, a command type taken from
 * the BleManager constants, and a Bundle of parameters. Service, characteristic and descriptor
 * UUIDs are not fields. They live in that bundle under service_uuid, characteristic_uuid and
 * descriptor_uuid, so the getters, setters and static factories all share the same keys. Most
 * factories build a fresh bundle, but the write factories add the UUIDs to the bundle the caller
 * passes in. toString resolves command and GATT names through BleManager and GateManager for
 * logging.
 */
package eu.syderio.blelayer;

import android.os.Bundle;

import eu.syderio.gate.GateManager;

public class BleCommand {

    /**
     * Package-private fields, readable directly by other classes in eu.syderio.blelayer.
     */
    String deviceAddress;
    int batchType;
    int commandType;
    /**
     * Holds every per-command parameter, UUIDs included; it must be non-null, because the getters,
     * setters and put helpers use it without a check.
     */
    Bundle data;

    /**
     * The UUIDs pass through the setters and are stored in the given bundle; a null argument is
     * stored as a null entry, replacing any value already under that key.
     */
    public BleCommand(String deviceAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, int batchType, int commandType, Bundle data) {

        this.deviceAddress = deviceAddress;
        this.batchType = batchType;
        this.commandType = commandType;
        this.data = data;
        setServiceUuid(serviceUuid);
        setCharacteristicUuid(characteristicUuid);
        setDescriptorUuid(descriptorUuid);
    }

    /**
     * Keeps the bundle as given; any UUIDs must already be in it under the same keys the getters
     * read.
     */
    public BleCommand(String deviceAddress, int batchType, int commandType, Bundle data) {
        this.deviceAddress = deviceAddress;
        this.batchType = batchType;
        this.commandType = commandType;
        this.data = data;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getCommandType() {
        return commandType;
    }

    public boolean isCommandType(int commandType) {
        return this.commandType == commandType;
    }

    /**
     * Returns null when the key was never set, for example on connect, disconnect or RSSI
     * commands.
     */
    public String getServiceUuid() {
        return data.getString("service_uuid");
    }

    public String getCharacteristicUuid() {
        return data.getString("characteristic_uuid");
    }

    public String getDescriptorUuid() {
        return data.getString("descriptor_uuid");
    }

    public void setServiceUuid(String serviceUuid) {
        this.data.putString("service_uuid", serviceUuid);
    }

    public void setCharacteristicUuid(String characteristicUuid) {
        this.data.putString("characteristic_uuid", characteristicUuid);
    }

    public void setDescriptorUuid(String descriptorUuid) {
        this.data.putString("descriptor_uuid", descriptorUuid);
    }

    public Bundle getData() {
        return data;
    }

    public int getBatchType() {
        return batchType;
    }

    @Override
    public String toString() {
        String result;

        // Only characteristic, indicator and descriptor commands also print service and
        // characteristic names resolved through GateManager (the descriptor UUID is not printed).
        // Every other type, unknown ones included via default, prints just the address and command
        // name.
        switch (commandType) {
            // connect, discover services, disconnect
            case BleManager.COMMAND_CONNECT:
            case BleManager.COMMAND_DISCOVER_SERVICES:
            case BleManager.COMMAND_DISCONNECT:
                result = String.format("BleCommand [deviceAddress: %s, %s]", deviceAddress, BleManager.getCommandTypeName(commandType));
                break;
            // characteristic read, write, set indicator
            case BleManager.COMMAND_READ_CHARACTERISTIC:
            case BleManager.COMMAND_WRITE_CHARACTERISTIC:
            case BleManager.COMMAND_SET_INDICATOR:
                result = String.format("BleCommand [deviceAddress: %s, %s, %s, %s]", deviceAddress, BleManager.getCommandTypeName(commandType), GateManager.getServiceName(getServiceUuid()), GateManager.getCharacteristicName(getCharacteristicUuid()));
                break;
            // RSSI
            case BleManager.COMMAND_READ_RSSI:
            case BleManager.COMMAND_READ_MTU:
                result = String.format("BleCommand [deviceAddress: %s, %s]", deviceAddress, BleManager.getCommandTypeName(commandType));
                break;
            // descriptor read, write
            case BleManager.COMMAND_READ_DESCRIPTOR:
            case BleManager.COMMAND_WRITE_DESCRIPTOR:
                result = String.format("BleCommand [deviceAddress: %s, %s, %s, %s]", deviceAddress, BleManager.getCommandTypeName(commandType), GateManager.getServiceName(getServiceUuid()), GateManager.getCharacteristicName(getCharacteristicUuid()));
                break;
            // sleep
            case BleManager.COMMAND_SLEEP:
                result = String.format("BleCommand [deviceAddress: %s, %s]", deviceAddress, BleManager.getCommandTypeName(commandType));
                break;
            default:
                result = String.format("BleCommand [deviceAddress: %s, %s]", deviceAddress, BleManager.getCommandTypeName(commandType));
                break;
        }
        return result;
    }

    /**
     * These helpers write straight into the same bundle that getData returns, so a put under an
     * existing key, UUID keys included, replaces that entry.
     */
    public void putInt(String key, int value) {
        data.putInt(key, value);
    }

    public void putString(String key, String value) {
        data.putString(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        data.putByteArray(key, value);
    }

    public byte[] getByteArray(String key) {
        return data.getByteArray(key);
    }

    /**
     * Returns 0 when the key is absent or holds a non-int value, as Bundle.getInt does.
     */
    public int getInt(String key) {
        return data.getInt(key);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    public boolean isBatchType(int batchType) {
        return this.batchType == batchType;
    }

    /**
     * Returns this so calls can be chained, unlike the void put methods above.
     */
    public BleCommand putStringArray(String key, String[] value) {
        data.putStringArray(key, value);
        return this;
    }

    /**
     * Stores the timeout as a long under max_connecting_duration and the flag under auto_connect,
     * where whatever executes the command can read them from getData.
     */
    public static BleCommand createConnectCommand(String deviceAddress, int batchType, long connectionTimeout, boolean autoConnect) {
        Bundle data = new Bundle();
        data.putLong("max_connecting_duration", connectionTimeout);
        data.putBoolean("auto_connect", autoConnect);

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_CONNECT, data);
        return command;
    }

    public static BleCommand createDiscoverServicesCommand(String deviceAddress, int batchType) {
        Bundle data = new Bundle();

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_DISCOVER_SERVICES, data);
        return command;
    }

    public static BleCommand createDisconnectCommand(String deviceAddress, int batchType) {
        Bundle data = new Bundle();

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_DISCONNECT, data);
        return command;
    }


    /**
     * The sleep duration is stored as a long under the key sleep.
     */
    public static BleCommand createSleepCommand(String deviceAddress, int batchType, long sleep) {
        Bundle data = new Bundle();
        data.putLong("sleep", sleep);

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_SLEEP, data);
        return command;
    }

    public static BleCommand createReadCharacteristicCommand(String deviceAddress, int batchType, String serviceUuid, String characteristicUuid) {
        Bundle data = new Bundle();
        data.putString("service_uuid", serviceUuid);
        data.putString("characteristic_uuid", characteristicUuid);

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_READ_CHARACTERISTIC, data);
        return command;
    }

    /**
     * Unlike the read factories, this one uses the caller's bundle and adds the UUIDs to it, so
     * the caller's object is changed and becomes the command's own data; it must be non-null.
     */
    public static BleCommand createWriteCharacteristicCommand(String deviceAddress, int batchType, String serviceUuid, String characteristicUuid, Bundle data) {
        data.putString("service_uuid", serviceUuid);
        data.putString("characteristic_uuid", characteristicUuid);
        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_WRITE_CHARACTERISTIC, data);
        return command;
    }

    public static BleCommand createReadDescriptorCommand(String deviceAddress, int batchType, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        Bundle data = new Bundle();
        data.putString("service_uuid", serviceUuid);
        data.putString("characteristic_uuid", characteristicUuid);
        data.putString("descriptor_uuid", descriptorUuid);

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_READ_DESCRIPTOR, data);
        return command;
    }

    /**
     * Like the characteristic write factory, this one adds all three UUIDs to the caller's bundle
     * and keeps that same object as the command's data.
     */
    public static BleCommand createWriteDescriptorCommand(String deviceAddress, int batchType, String serviceUuid, String characteristicUuid, String descriptorUuid, Bundle data) {
        data.putString("service_uuid", serviceUuid);
        data.putString("characteristic_uuid", characteristicUuid);
        data.putString("descriptor_uuid", descriptorUuid);
        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_WRITE_DESCRIPTOR, data);
        return command;
    }

    public static BleCommand createReadRssiCommand(String deviceAddress, int batchType) {
        Bundle data = new Bundle();
        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_READ_RSSI, data);
        return command;
    }

    /**
     * The enable flag is stored as a boolean under enable, next to the service and characteristic
     * UUIDs.
     */
    public static BleCommand createSetIndicatorCommand(String deviceAddress, int batchType, String serviceUuid, String characteristicUuid, boolean enable) {

        Bundle data = new Bundle();
        data.putBoolean("enable", enable);
        data.putString("service_uuid", serviceUuid);
        data.putString("characteristic_uuid", characteristicUuid);

        BleCommand command = new BleCommand(deviceAddress, batchType, BleManager.COMMAND_SET_INDICATOR, data);
        return command;
    }

}
