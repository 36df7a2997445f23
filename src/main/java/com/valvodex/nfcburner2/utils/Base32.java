package com.valvodex.nfcburner2.utils;

/**
 * Base32 decoding as RFC 4648 defines it. Lower case is accepted and trailing '=' padding is
 * ignored; bits left over after the last whole byte are dropped.
 */
public class Base32 {
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String base32) {
        String data = base32.toUpperCase().replaceAll("=+$", "");
        byte[] result = new byte[data.length() * 5 / 8];
        int buffer = 0, bits = 0, index = 0;
        for (char c : data.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Not a Base32 character: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                result[index++] = (byte) (buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        return result;
    }
}
