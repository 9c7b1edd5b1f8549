// Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode: one decoded code.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
