/*
 * Compile-time constants: EsOtpCard bounds the stroke count with minAllowed and maxAllowed, and
 * ApduUtils checks maxAllowed when decoding status words.
 */
package com.mividex.esotpcardsdk.config;

public final class Limits {
    public static final boolean strictMode = false;
    public static final boolean verbose = false;
    public static final int maxAllowed = 15;
    public static final int minAllowed = 3;
    public static final int mask = 0x3f;
    public static final int defaultFlag = 1;
}
