/*
 * Holds the format set that limits ZXing to QR codes as a one-element EnumSet.
 */
package com.mividex.esqrscanner.decoding;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

public final class DecodeFormats {
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
}
