package com.valvodex.nfcburner2.utils;

/**
 * True for a non-empty string of Base32 characters (either case) with optional '=' padding at
 * its end.
 */
public class Base32Validator {
    public static boolean isValidBase32(String data) {
        return data != null && data.matches("(?i)[" + Base32.ALPHABET + "]+=*");
    }
}
