/*
 * Subclasses the BLE manager exception and passes a message, and an optional Bundle of extras,
 * straight to the parent; three string constants name key-expiry cases.
 */
package eu.syderio.gate;

import android.os.Bundle;

import eu.syderio.blelayer.BleManagerException;

public class GateManagerException extends BleManagerException {

    public final static String KEY_EXPIRED_ALREADY = "key_expired_already";
    public final static String KEY_EXPIRED_EXPIRATION_DATE = "key_expired_expiration_date";
    public final static String KEY_EXPIRED_INVALID_PIN = "key_expired_invalid_pin";

    public GateManagerException(String msg) {
        super(msg);
    }

    public GateManagerException(String msg, Bundle extras) {
        super(msg, extras);
    }


}
