package com.mividex.esotpcardsdk.nfc;

/**
 * An NFC failure with its error code: 1 when the exchange with the card fails, 2 when no card is
 * connected.
 */
public class NfcException extends Exception {
    private final int errorCode;

    public NfcException(int errorCode) {
        super("error code " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
