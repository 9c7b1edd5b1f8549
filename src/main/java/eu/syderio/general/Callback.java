package eu.syderio.general;

public interface Callback {

    /**
     * Receives the address of the device whose key was deleted.
     */
    void onDeleted(String deviceAddress);
}
