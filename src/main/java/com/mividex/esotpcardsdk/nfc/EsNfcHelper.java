package com.mividex.esotpcardsdk.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * Tells whether the phone has NFC and whether it is switched on.
 */
public class EsNfcHelper {

    /**
     * Null when the phone has no NFC.
     */
    public static NfcAdapter getNfcAdapter(Context context) {
        return NfcAdapter.getDefaultAdapter(context);
    }

    public static boolean isSupportNfc(Context context) {
        return getNfcAdapter(context) != null;
    }

    public static boolean checkNfcOpen(Context context) {
        NfcAdapter adapter = getNfcAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}
