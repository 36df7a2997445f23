package com.mividex.esotpcardsdk.nfc;

/**
 * Told when the card comes into the field (onConnected) and when it has left it (onDisConnected).
 */
public interface NfcConnectStateListener {
    void onConnected();

    void onDisConnected();
}
