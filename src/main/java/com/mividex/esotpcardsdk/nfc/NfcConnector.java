/*
 * Holds one IsoDep link to an NFC tag taken from an intent, sends raw APDUs over it and tells
 * registered listeners when it connects or drops. connectNfc opens the link, reports it as
 * connected and starts a ConnectionMonitor, which later closes it and reports the disconnect.
 * transceive works only while the link is open. The isoDep field is shared with the monitor
 * thread, and the listener set is guarded by locking on the set itself.
 */
package com.mividex.esotpcardsdk.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.mividex.esotpcardsdk.log.Logger;
import com.mividex.esotpcardsdk.otpcard.ApduUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

public class NfcConnector {
    static final String logTag = "a";
    IsoDep isoDep;
    private HashSet<NfcConnectStateListener> listeners = new HashSet<>();

    /**
     * A listener already present by identity is skipped, and null is never added.
     */
    public void addConnectStateListener(NfcConnectStateListener listener) {
        synchronized (listeners) {
            Iterator<NfcConnectStateListener> it = listeners.iterator();
            while (it.hasNext()) {
                NfcConnectStateListener li = it.next();
                if (li == listener)
                    return;
            }
            if (listener != null)
                listeners.add(listener);
        }
    }

    /**
     * Returns false when the intent has no tag, the tag does not support IsoDep, or connect throws
     * IOException; that exception is only printed.
     */
    public boolean connectNfc(Intent intent) throws NfcException {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return false;
        }

        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            return false;
        }
        try {
            isoDep.connect();
            notifyConnectState(true);
            // Each transceive on this link may wait up to 10 000 ms.
            isoDep.setTimeout(10 * 1000);

            new ConnectionMonitor(this).start();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing when not connected. The field is cleared only if close succeeds, and the
     * monitor thread then sees null and sends the disconnect to listeners.
     */
    public void disConnectNfc() {
        if (isoDep != null && isoDep.isConnected()) {
            try {
                isoDep.close();
                isoDep = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        if (isoDep == null) {
            return false;
        }
        return isoDep.isConnected();
    }

    public void removeConnectStateListener(NfcConnectStateListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Logs the command and response as hex. Throws NfcException(2) when there is no open link and
     * NfcException(1) when the exchange fails with IOException.
     */
    protected final byte[] transceive(byte[] apdu) throws NfcException {
        if (isoDep == null || !isoDep.isConnected()) {
            throw new NfcException(2);
        }

        try {
            Logger.logInfo(logTag, "transceive sent: " + ApduUtils.bytesToHex(apdu));
            byte[] receivedAPDU = isoDep.transceive(apdu);
            Logger.logInfo(logTag, "transceive received: " + ApduUtils.bytesToHex(receivedAPDU));
            return receivedAPDU;

        } catch (IOException e) {
            e.printStackTrace();
            Logger.logDebug(logTag, "transceive throw COMMUNICATION_FAILED");
            throw new NfcException(1);
        }
    }

    /**
     * Callbacks run on the calling thread while the set is locked: the connecting thread for true,
     * the monitor thread for false.
     */
    void notifyConnectState(boolean connected) {
        synchronized (listeners) {
            Iterator<NfcConnectStateListener> it = listeners.iterator();
            while (it.hasNext()) {
                NfcConnectStateListener li = it.next();
                if (connected) {
                    li.onConnected();
                } else {
                    li.onDisConnected();
                }
            }
        }
    }
}
