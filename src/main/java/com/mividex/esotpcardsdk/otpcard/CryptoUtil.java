/*
 * Java wrappers over three native routines for hashing, MAC and ECB encryption. Each wrapper sizes
 * an output buffer and calls the native routine. On a non-zero return code it logs the code and
 * returns null; otherwise it trims the buffer to the length produced.
 */
package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.log.Logger;

import java.util.Arrays;

public class CryptoUtil {
    private static final String logTag = CryptoUtil.class.getSimpleName();

    public static native int hash(int method, byte[] data, int dataLen, byte[] digest);

    public static native int symmMac(int symmAlg, byte[] key, byte[] data, int dataLen, byte[] mac, int[] macLen);

    public static native int symmEncEcb(int symmAlg, byte[] key, byte[] data, int dataLen, byte[] out, int[] outLen);

    /**
     * Keeps the first 160 / 8 = 20 bytes of the 80-byte buffer.
     */
    public static byte[] sha1Digest(byte[] message) {
        byte[] digest = new byte[80];
        int ret = hash(0x80000002, message, message.length, digest);
        if (ret != 0) {
            Logger.logInfo(logTag, String.format("sha1Hash failed: 0x%08x", ret));
            return null;
        }
        return Arrays.copyOf(digest, 160 / 8);
    }

    // The native call always uses algorithm 1024, whatever symmAlg says.
    public static byte[] computeMac(int symmAlg, byte[] key, byte[] data) {
        byte[] mac = new byte[80];
        // The single-element array passes the capacity of 80 in and brings the length actually
        // written back out, which then trims the copy.
        int[] macLen = new int[1];
        macLen[0] = mac.length;
        int ret = symmMac(1024, key, data, data.length, mac, macLen);
        if (ret != 0) {
            Logger.logInfo(logTag, String.format("symmMac failed: 0x%08x", ret));
            return null;
        }
        return Arrays.copyOf(mac, macLen[0]);
    }

    // The native call always uses algorithm 1024, whatever symmAlg says.
    public static byte[] encryptEcb(int symmAlg, byte[] key, byte[] data) {

        int[] encryptedLen = new int[1];
        // Capacity is the input length plus 80, so 32 bytes of data allow 112 bytes of output;
        // encryptedLen returns the real length.
        byte[] outputData = new byte[80 + data.length];
        encryptedLen[0] = outputData.length;

        int ret = symmEncEcb(1024, key, data, data.length, outputData, encryptedLen);
        if (ret != 0) {
            Logger.logInfo(logTag, String.format("symmMac failed: 0x%08x", ret));
            return null;
        }
        return Arrays.copyOf(outputData, encryptedLen[0]);
    }
}
