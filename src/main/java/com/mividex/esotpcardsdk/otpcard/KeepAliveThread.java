/*
 * Pings an idle connected card to keep its session open, checking every 20 ms whether more than 40
 * s have passed since the last exchange.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.log.Logger;

final class KeepAliveThread extends Thread {
    private CardConnectListener connection;

    KeepAliveThread(CardConnectListener c) {
        super();
        connection = c;
    }

    @Override
    public final void run() {
        // Starting with a fresh timestamp and counters puts the first ping 40 s away and re-arms
        // the loop flag.
        connection.card.lastActiveTime = System.currentTimeMillis();
        connection.card.resetSession();

        while (connection.card.sessionActive) {
            long diff = System.currentTimeMillis() - connection.card.lastActiveTime;
            if (diff > 40000) {
                try {
                    int[] tags = new int[]{
                            AbstractOtpCard.TLV_TAG_SN, AbstractOtpCard.TLV_TAG_UTC_TIME
                    };
                    byte[] apdu = ApduUtils.buildApduFromTags((byte) 0, tags);
                    connection.card.transceive(apdu, false);
                    // Counts pings since the last real command, and the third one ends the loop; a
                    // send that throws is only logged and not counted.
                    connection.card.reconnectCount++;
                    if (connection.card.reconnectCount >= 3) {
                        connection.card.sessionActive = false;
                    }
                } catch (EsOtpException e) {
                    Logger.logError(e.getErrorMsg());
                }
            }

            try {
                Thread.sleep(10 * 2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
