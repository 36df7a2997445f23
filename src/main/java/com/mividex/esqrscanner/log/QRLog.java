/*
 * Writes info-level messages to the Android log under the given tag.
 */
package com.mividex.esqrscanner.log;

import android.util.Log;

public class QRLog {
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
