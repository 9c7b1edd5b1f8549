/*
 * Holds a service UUID and a device address exactly as given (either may be null), in final fields
 * exposed only through getters.
 */
package eu.syderio.blelayer;

public class BleFilter {

    protected final String serviceUuid;
    protected final String deviceAddress;

    public BleFilter(String serviceUuid, String deviceAddress) {
        this.serviceUuid = serviceUuid;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }
}
