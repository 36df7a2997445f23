package com.valvodex.nfcburner2.utils;

/**
 * What a scanned otpauth QR code gives: its secret as a hex seed.
 */
public class QrCodeInfo {
    private final String hexSeed;

    public QrCodeInfo(String hexSeed) {
        this.hexSeed = hexSeed;
    }

    public String getHexSeed() {
        return hexSeed;
    }
}
