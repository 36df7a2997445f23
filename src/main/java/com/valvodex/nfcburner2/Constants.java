/*
 * Holds the app's log tag as one shared string.
 */
package com.valvodex.nfcburner2;

public final class Constants {
    public static final String TAG = "NfcBurner";
}
