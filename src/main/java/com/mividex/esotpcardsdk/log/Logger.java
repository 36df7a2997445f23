/*
 * Static logging front end: every call passes a level, tag and message to one shared ApduUtils
 * sink, which the static block switches off when the class loads.
 */
package com.mividex.esotpcardsdk.log;

import android.util.Log;

import com.mividex.esotpcardsdk.otpcard.ApduUtils;

public class Logger {
    private static String tag = "a";
    private static LogSink printer = new ApduUtils();

    static {
        printer.setEnabled(false);
    }

    public static void logDebug(String tag, String msg) {
        printer.println(Log.DEBUG, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        printer.println(Log.INFO, tag, msg);
    }

    /**
     * Error lines always use the fixed class tag, not one from the caller.
     */
    public static void logError(String msg) {
        printer.println(Log.ERROR, tag, msg);
    }
}
