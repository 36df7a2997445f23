/*
 * Destination for the log lines that Logger forwards; ApduUtils implements it.
 */
package com.mividex.esotpcardsdk.log;

public interface LogSink {
    void setEnabled(boolean enable);

    void println(int level, String tag, String msg);
}
