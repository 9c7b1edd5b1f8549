package eu.syderio.blelayer;

/**
 * A device found by a scan: name, address and the last rssi. Two devices with the same address
 * are equal, so a list finds a device again by its address.
 */
public class BleDevice {

    private final String name;
    private final String address;
    private int rssi;

    public BleDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && address != null && address.equals(((BleDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }
}
