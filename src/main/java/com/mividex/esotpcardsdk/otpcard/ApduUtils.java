/*
 * Static helpers for the card's APDUs: hex conversion, block padding, TLV parsing and building,
 * status-word decoding and slot checks, which EsOtpCard and NfcConnector call. The same class is
 * also the LogSink behind Logger, but setEnabled always stores false, so println never reaches
 * android.util.Log.
 */
package com.mividex.esotpcardsdk.otpcard;

import android.util.Log;
import android.util.SparseArray;

import com.mividex.esotpcardsdk.config.Limits;
import com.mividex.esotpcardsdk.log.LogSink;
import com.mividex.esotpcardsdk.log.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApduUtils implements LogSink {
    private boolean enabled = false;

    /**
     * Looks the character up in the upper-case digit string, so 'B' gives 11 and any other
     * character gives -1.
     */
    private static byte hexNibble(char hex) {
        String s = "0123456789ABCDEF";
        return (byte) s.indexOf(hex);
    }

    /**
     * Upper-cases first, then reads two characters per byte, so "0a1F" gives {0x0A, 0x1F}. Null or
     * empty input gives null, and a trailing odd character is ignored.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null || str.equals("")) {
            return null;
        }
        str = str.toUpperCase();
        int length = str.length() / 2;
        char[] hexChars = str.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i << 1;
            bytes[i] = (byte) (hexNibble(hexChars[pos]) << 4 | hexNibble(hexChars[pos + 1]));
        }
        return bytes;
    }

    /**
     * Always adds 1 to 16 bytes so the length becomes a multiple of 16: a 0x80 marker, then zeros.
     * For 20 bytes the padding is 16 - 4 = 12, giving 32 bytes with 0x80 at index 20. A 16-byte
     * input gets a whole extra block.
     */
    public static byte[] padMessage(byte[] m) {
        int paddedLen;
        if (m.length % 16 != 0) {
            paddedLen = 16 - (m.length % 16);
        } else
            paddedLen = 16;
        byte[] result = new byte[m.length + paddedLen];
        System.arraycopy(m, 0, result, 0, m.length);
        result[m.length] = (byte) 0x80;
        return result;
    }

    public static String toHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

    // Hex of the lowest byte of the value.
    public static String lastByteHex(int value) {
        String hex = bytesToHex(new byte[]{(byte) (value >>> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        // For 15 the four bytes give "0000000f", and the last two characters give "0f", lower case
        // like all bytesToHex output.
        return hex.substring(hex.length() - 2, hex.length());
    }

    /**
     * Two lower-case hex digits per byte; an empty array gives null rather than an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        int length = bytes.length;
        StringBuilder resultBuff = new StringBuilder("");
        if (bytes == null || length <= 0) {
            return null;
        }

        for (int i = 0; i < length; i++) {
            // Masking stops sign extension, so byte -1 becomes 255 and prints "ff", while 5 prints
            // "5" and gets a leading 0.
            int b = bytes[i] & 0xFF;
            String hexNum = Integer.toHexString(b);
            if (hexNum.length() < 2) {
                resultBuff.append(0);
            }
            resultBuff.append(hexNum);
        }
        return resultBuff.toString();
    }

    /**
     * Tags and lengths are one byte each, so a value is 0 to 255 bytes long. For
     * {01,02,AA,BB,03,01} tag 01 gets AABB; at index 4 the value would end at 7, past the 6 bytes,
     * so parsing stops and earlier entries are kept. A repeated tag overwrites the earlier value.
     */
    static Map<Byte, byte[]> parseTlv(byte[] tlvData) {
        Map<Byte, byte[]> map = new HashMap<>();
        int index = 0;
        while (index + 1 < tlvData.length) {
            byte tag = tlvData[index];
            int length = tlvData[index + 1] & 0xFF;
            if (index + 2 + length > tlvData.length) {
                break;
            }
            byte[] value = Arrays.copyOfRange(tlvData, index + 2, index + 2 + length);
            Logger.logDebug("parseTLVData", "found tag:" + ApduUtils.bytesToHex(new byte[]{tag}) + " value:" + bytesToHex(value));
            map.put(tag, value);
            index += 2 + length;
        }
        return map;
    }

    /**
     * Each requested int is cast to a byte for the lookup but stored under the original int. Tags
     * not found are left out, and an empty result means none matched.
     */
    static SparseArray<byte[]> parseTlvByTags(int[] tags, byte[] tlvData) {
        SparseArray<byte[]> result = new SparseArray<>();

        Map<Byte, byte[]> map = parseTlv(tlvData);
        for (int tag : tags) {
            if (map.get((byte) tag) != null) {
                result.put(tag, map.get((byte) tag));
            }
        }
        return result;
    }

    // Tags with a fixed value length get it written directly; the others carry the length of their value.
    static String buildTlvString(HashMap<String, String> map) {
        Iterator<String> iterator = map.keySet().iterator();
        StringBuilder result = new StringBuilder("");
        while (iterator.hasNext()) {
            String tag = iterator.next();
            String value = map.get(tag);
            // Keys not listed below reach continue, so their value is never appended. Entries come
            // out in HashMap order, not insertion order. The fixed-length cases expect the
            // caller's value to already have that many bytes.
            switch (tag) {
                case "22":
                case "1F":
                case "0B":
                case "23":
                    result.append(tag).append("01");
                    break;
                case "0A":
                case "0D":
                    result.append(tag).append("01");
                    break;
                case "0F":
                    result.append(tag).append("04");
                    break;
                case "86":
                case "81":
                    // The length is counted from the value itself: "0D011E0A0101" has 12 hex
                    // characters, so the length byte is "06".
                    result.append(tag).append(toHex((byte) (value.length() / 2)));
                    break;
                default:
                    continue;
            }
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Last two bytes of the response as lower-case hex, or null when there are fewer than two
     * bytes.
     */
    private static String getStatusWord(byte[] response) {
        if (response != null && response.length > 1) {
            return bytesToHex(Arrays.copyOfRange(response, response.length - 2, response.length));
        } else return null;
    }

    public static boolean isSuccess(byte[] response) {
        return getStatusWord(response) != null &&
                getStatusWord(response).equals("9000");
    }

    /**
     * Turns a status word into the SDK's error codes: 4104 when it is missing or unknown, 4103 for
     * 6983 and 4098 for 6f08.
     */
    public static int parseStatusWord(byte[] response) {
        String sw = getStatusWord(response);
        if (sw == null) {
            return 4104;
        } else if (sw.equalsIgnoreCase("6983"))
            return 4103;
        else if (sw.equalsIgnoreCase("6f08"))
            return 4098;
        String code = "000010";
        String swPrefix = "63c";
        // With maxAllowed at 15 this branch is not taken, so only words starting 63c match; 63c5
        // gives "0000" + "10c5" = 0x10C5 = 4293.
        if (Limits.maxAllowed > 0xf) {
            code = "0000C0";
            swPrefix = "63";
        }

        // The low byte of the status word is appended to the code prefix.
        if (sw.substring(0, swPrefix.length()).equalsIgnoreCase(swPrefix))
            return Integer.valueOf(code + sw.substring(2, 4), 16);
        return 4104;
    }

    /**
     * Fixed class byte 0x80, then INS, P1, P2 and a one-byte Lc with no Le; 3 data bytes give the
     * 8 bytes 80 ins p1 p2 03 d1 d2 d3.
     */
    static byte[] buildApdu(byte ins, byte p1, byte p2, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(5 + data.length);
        buffer.put((byte) 0x80).put(ins).put(p1).put(p2).put((byte) data.length).put(data);
        return buffer.array();
    }

    /**
     * INS is always 0x41 and P1 is 0; the ins argument goes into P2, and the data is one byte per
     * tag, so tags {1,2} with 05 give 80 41 00 05 02 01 02.
     */
    static byte[] buildApduFromTags(byte ins, int[] tags) {
        ByteBuffer buffer = ByteBuffer.allocate(5 + tags.length);
        buffer.put((byte) 0x80).put((byte) 0x41).put((byte) 0x0).put(ins).put((byte) tags.length);
        for (int tag : tags) {
            buffer.put((byte) tag);
        }
        return buffer.array();
    }

    /**
     * Accepts slots 0 to 9 and throws EsOtpException(4105) for anything else.
     */
    public static void checkSlot(int slot) throws EsOtpException {
        if (slot < 0 || slot > 9) {
            throw new EsOtpException(4105);
        }
    }

    /**
     * Left-pads to 16 lower-case hex digits, so 255 gives "00000000000000ff".
     */
    public static String longToHex(long time) {
        StringBuilder hex = new StringBuilder(Long.toHexString(time));
        while (hex.length() < 16) {
            hex.insert(0, "0");
        }
        return hex.toString();
    }

    @Override
    public void println(int level, String tag, String msg) {
        // Drops lines with a null tag or message, and every line while disabled.
        if (tag != null && msg != null && enabled) {
            Log.println(level, tag, msg);
        }
    }

    // Logging stays off whatever the argument is.
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = false;
    }
}
