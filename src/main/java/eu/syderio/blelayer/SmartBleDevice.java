/*
 * Subclass of BleDevice that adds nothing; its constructor passes name, address and rssi straight
 * to the superclass.
 */
package eu.syderio.blelayer;

public class SmartBleDevice extends BleDevice {
    public SmartBleDevice(String deviceName, String deviceAddress, int rssi) {
        super(deviceName, deviceAddress, rssi);
    }
}
