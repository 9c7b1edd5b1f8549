package eu.syderio.gate;

import eu.syderio.blelayer.BleDevice;

/**
 * @category BLE
 * Class representing a Ble Device for easier access to information about it
 */
public class GateDevice extends BleDevice {

    /**
     * name, address and rssi go to BleDevice; modelCode, hasPuk and alreadyAdded are kept here,
     * and this class has no setters for them.
     */
    private final int modelCode;
    private boolean alreadyAdded;
    private boolean hasPuk;

    public GateDevice(String name, String address, int rssi, int modelCode, boolean hasPuk, boolean alreadyAdded) {
        super(name, address, rssi);
        this.modelCode = modelCode;
        this.hasPuk = hasPuk;
        this.alreadyAdded = alreadyAdded;
    }


    public boolean hasPuk() {
        return hasPuk;
    }

    public boolean isAlreadyAdded() {
        return alreadyAdded;
    }

    public int getModelCode() {
        return modelCode;
    }
}
