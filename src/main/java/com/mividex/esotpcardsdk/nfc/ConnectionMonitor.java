/*
 * Background thread that NfcConnector.connectNfc starts after each successful connect; it checks
 * the shared IsoDep every 500 ms until the field is null or no longer connected, then closes it if
 * still set and tells the listeners the link is down.
 */
package com.mividex.esotpcardsdk.nfc;

import com.mividex.esotpcardsdk.log.Logger;

final class ConnectionMonitor extends Thread {
    private NfcConnector connector;

    ConnectionMonitor(NfcConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                if (connector.isoDep == null || !connector.isoDep.isConnected()) {
                    break;
                }
                try {
                    sleep(500);
                } catch (Exception e) {
                }
            }
            if (connector.isoDep != null) {
                Logger.logDebug(NfcConnector.logTag, "isodep close");
                connector.isoDep.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs after both a normal exit and a failed close, so listeners still get onDisConnected,
        // also when disConnectNfc already cleared the field.
        connector.notifyConnectState(false);
    }
}
