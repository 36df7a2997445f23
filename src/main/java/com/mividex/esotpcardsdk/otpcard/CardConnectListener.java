/*
 * Passes NFC connection events to the card: each connect starts a new keep-alive thread on it, and
 * each disconnect clears the card's selection and session flags, which also ends that thread's
 * loop.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.nfc.NfcConnectStateListener;

final class CardConnectListener implements NfcConnectStateListener {
    final AbstractOtpCard card;

    CardConnectListener(AbstractOtpCard card) {
        this.card = card;
    }

    @Override
    public final void onConnected() {
        card.keepAliveThread = new KeepAliveThread(this);
        card.keepAliveThread.start();
    }

    @Override
    public final void onDisConnected() {
        card.cardSelected = false;
        card.sessionActive = false;
    }
}
