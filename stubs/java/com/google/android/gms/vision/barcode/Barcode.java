/*
 * Stand-in for Google Play services vision (com.google.android.gms.vision): detection runs inside
 * Google Play services, which is not here. One found code: rawValue is the encoded text and
 * displayValue the same text, as the real library gives it for plain text.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;
    public String displayValue;

    public Barcode(String value) {
        rawValue = value;
        displayValue = value;
    }
}
