/*
 * Sends APDUs to an NFC OTP card through the inherited connector and builds the card's read,
 * info-update and key-import commands on one synchronized transceive. Write commands select the
 * application if it is not yet selected. They then authenticate by encrypting a card challenge
 * under the caller's key, which is cut from its SHA-1 digest to 16 bytes in strict mode, and send
 * their data with a MAC appended. A connect listener registered in the constructor starts a
 * keep-alive thread on connect and clears the selection and session flags on disconnect. That
 * thread, transceive and connectNfc share lastActiveTime, sessionActive and two counters, which
 * limit how often a quiet session is pinged and how many failed reconnects are tolerated.
 */
package com.mividex.esotpcardsdk.otpcard;

import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.mividex.esotpcardsdk.config.Limits;
import com.mividex.esotpcardsdk.log.Logger;
import com.mividex.esotpcardsdk.nfc.NfcConnector;
import com.mividex.esotpcardsdk.nfc.NfcException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for NFC OTP Card communication
 * Defines common card operations and connection management
 */
abstract class AbstractOtpCard extends NfcConnector {
// Application identifier for card selection
    private static final byte[] SELECT_AID = new byte[]{
            (byte) 0xB0, 0x00, 0x00, 0x00, 0x00, 0x23
    };

    /**
     * Tags the keep-alive thread requests as its ping; readSnAndTime accepts any tag list.
     */
    public static final int TLV_TAG_SN = 0x02;
    public static final int TLV_TAG_UTC_TIME = 0x11;
// Logging tag
    private static final String TAG = "b";

    /**
     * Set by selectCard and cleared by the listener on disconnect, so the first command after a
     * reconnect selects the application again.
     */
    protected boolean cardSelected = false;

    /**
     * Loop condition of the keep-alive thread; resetSession sets it, and it is cleared on
     * disconnect or after three pings with no real command between them.
     */
    boolean sessionActive = false;
    Thread keepAliveThread;
    /**
     * Millisecond time of the last completed card exchange, keep-alive sends included; the
     * 40-second idle checks are measured from it.
     */
    long lastActiveTime;
// Error tracking counters
    private int errorCount = 0;
// Keep-alive ping counter
    int reconnectCount = 0;

    /**

     * Constructor for base OTP card communication class

     */
    protected AbstractOtpCard() {
        super();
        // Registering here means each connect starts a new keep-alive thread and each disconnect
        // forces the application to be selected again.
        addConnectStateListener(new CardConnectListener(this));
    }

    /**

     * Core method for sending commands to card via NFC

     * @param cmdApdu command APDU

     * @param setLastTime false for a keep-alive send, which is skipped if the card was used recently

     * @return Card response data, or null for a keep-alive send

     * @throws EsOtpException if communication fails

     */
    synchronized byte[] transceive(byte[] cmdApdu, boolean setLastTime) throws EsOtpException {
        // A keep-alive send goes out only after more than 40000 ms of silence: with the last
        // exchange 30 s ago this returns null without touching the card, and at 41 s it sends.
        if (!setLastTime) {
            long now = System.currentTimeMillis();
            long diff = now - lastActiveTime;
            if (diff <= 40000) {
                return null;
            }
        }

        try {
            byte[] resp = super.transceive(cmdApdu);
            lastActiveTime = System.currentTimeMillis();
            if (!setLastTime) {
                return null;
            }

            // Only a real command resets the session counters; a keep-alive send leaves them alone
            // so the thread can count consecutive pings.
            resetSession();
            return resp;
        } catch (NfcException e) {
            throw new EsOtpException(e.getErrorCode());
        }
    }

    /**
     * Called on every real exchange and when the keep-alive thread starts; it re-arms the thread's
     * loop and clears the ping and failed-connect counters.
     */
    final void resetSession() {
        sessionActive = true;
        reconnectCount = 0;
        errorCount = 0;
    }

    private boolean doAuth(byte[] key) throws EsOtpException {
        Logger.logInfo(TAG, "enter doAuth");

        byte[] auth1Cmd = new byte[]{
                (byte) 0x80, 0x4B, 0x08, 0x00, 0x00
        };
        // The first step fetches a challenge; its data, without the two-byte status word, is
        // zero-padded into one 16-byte block, so it must be at most 16 bytes or the copy throws.
        byte[] resp = transceive(auth1Cmd, true);
        if (!ApduUtils.isSuccess(resp)) {
            return false;
        }

        byte[] tfd = Arrays.copyOf(resp, resp.length - 2);

        byte[] data = new byte[16];
        System.arraycopy(tfd, 0, data, 0, tfd.length);

        // The block is encrypted with the possibly hashed key and returned in the second command,
        // whose Lc is the cipher length; a rejected answer throws with its status word instead of
        // returning false.
        byte[] em = CryptoUtil.encryptEcb(1024, key, data);
        if (em == null) {
            return false;
        }

        ByteBuffer apduBuf = ByteBuffer.allocate(5 + em.length);
        byte[] auth2Header = new byte[]{
                (byte) 0x80, (byte) 0xCE, 0x00, 0x00, (byte) em.length
        };
        apduBuf.put(auth2Header).put(em);
        byte[] res = transceive(apduBuf.array(), true);
        boolean success = ApduUtils.isSuccess(res);
        if (!success) {
            throw new EsOtpException(ApduUtils.parseStatusWord(res));
        }

        return true;
    }

    private boolean selectCard() throws EsOtpException {
        Logger.logDebug(TAG, "enter selectCard");

        byte[] aid = SELECT_AID;

        ByteBuffer apduBuf = ByteBuffer.allocate(5 + aid.length);
        byte[] selectCmd = new byte[]{
                0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length
        };
        apduBuf.put(selectCmd).put(aid);

        byte[] resp = transceive(apduBuf.array(), true);
        cardSelected = ApduUtils.isSuccess(resp);

        return cardSelected;
    }

    private static byte[] hashKey(byte[] key) {
        // Outside strict mode the raw key bytes are used as they are; in strict mode the 20-byte
        // SHA-1 digest is cut to its first 16 bytes.
        if (!Limits.strictMode) {
            return key;
        }

        byte[] hashKey = CryptoUtil.sha1Digest(key);
        if (hashKey == null) {
            return null;
        }

        byte[] result = Arrays.copyOfRange(hashKey, 0, 16);

        return result;
    }

    protected final SparseArray<byte[]> readSnAndTime(int flag, ArrayList<Integer> tagList) throws EsOtpException {
        Logger.logInfo(TAG, "enter readSnAndTime");

        ApduUtils.checkSlot(0);

        // Selection is sent once per connection; error 3 means the application could not be
        // selected.
        if (!cardSelected && !selectCard()) {
            throw new EsOtpException(3);
        }

        int[] tags = new int[tagList.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = tagList.get(i);
        }

        // One read command asks for all requested tags; a non-success status gives null rather
        // than an exception.
        byte[] apduData = ApduUtils.buildApduFromTags((byte) 0, tags);
        byte[] resp = transceive(apduData, true);
        if (!ApduUtils.isSuccess(resp)) {
            return null;
        }

        byte[] data = Arrays.copyOf(resp, resp.length - 2);
        SparseArray<byte[]> result = ApduUtils.parseTlvByTags(tags, data);

        // Tags may also sit inside a 0x95 container; values found there are parsed with the same
        // tag list and replace top-level values with the same tag.
        byte tag = ((byte) 0x95);
        Map<Byte, byte[]> map = ApduUtils.parseTlv(data);
        byte[] value = map.get(tag);

        if (value != null) {
            SparseArray<byte[]> tlvByTags = ApduUtils.parseTlvByTags(tags, value);
            for (int i = 0; i < tlvByTags.size(); i++) {
                int tagKey = tlvByTags.keyAt(i);
                value = tlvByTags.valueAt(i);
                result.put(tagKey, value);
            }
        }

        return result;
    }

    protected final boolean updateInfo(int flag, HashMap<String, String> tlvMap, String key) throws EsOtpException {
        ApduUtils.checkSlot(0);

        if (TextUtils.isEmpty(key)) {
            throw new EsOtpException(4097);
        }

        // The key is hex text, and error 4097 covers null or empty; a null hash result returns
        // false before any card traffic.
        byte[] keyBytes = ApduUtils.hexToBytes(key);
        byte[] hashedKey = hashKey(keyBytes);
        if (hashedKey == null) {
            return false;
        }

        if (!cardSelected && !selectCard()) {
            throw new EsOtpException(3);
        }

        // Authentication must succeed before the write; a false result becomes error 4104.
        if (!doAuth(hashedKey)) {
            throw new EsOtpException(4104);
        }

        // The caller's tag/value pairs are encoded and wrapped as the value of tag 81, which
        // becomes the command data.
        String hexTlv = ApduUtils.buildTlvString(tlvMap);
        HashMap<String, String> map = new HashMap<>();
        map.put("81", hexTlv);
        byte[] val = ApduUtils.hexToBytes(ApduUtils.buildTlvString(map));

        byte[] inBuf = ApduUtils.buildApdu((byte) 0xD4, (byte) 0, (byte) 0, val);
        // The MAC covers an APDU built from INS D4 and the data; the sent command uses class 84
        // with the data followed by the MAC, and its one-byte Lc needs data plus MAC to fit one
        // byte.
        byte[] hash = CryptoUtil.computeMac(1024, hashedKey, inBuf);
        if (hash == null) {
            return false;
        }

        ByteBuffer apduBuf = ByteBuffer.allocate(5 + hash.length + val.length);
        byte[] initData = new byte[]{(byte) 0x84, (byte) 0xD4, (byte) 0, (byte) 0, (byte) (hash.length + val.length)};
        apduBuf.put(initData).put(val).put(hash);

        byte[] resp = transceive(apduBuf.array(), true);

        return ApduUtils.isSuccess(resp);
    }

    protected final boolean importKeys(String data, String key, int flag) throws EsOtpException {
        ApduUtils.checkSlot(0);

        if (TextUtils.isEmpty(data)) {
            throw new EsOtpException(4099);
        }

        // The order of checks decides the error: empty gives 4099, odd length or non-hex
        // characters give 4101, and only then does length give 4100.
        boolean notHex = data.length() % 2 != 0 || !data.matches("^[A-Fa-f0-9]+$");
        if (notHex) {
            throw new EsOtpException(4101);
        }

        // Limits.mask counts bytes and each byte is two hex characters, so the limit is twice
        // that; at least one byte is required.
        int maxLen = Limits.mask << 1;
        if (data.length() > maxLen || data.length() < 2) {
            throw new EsOtpException(4100);
        }

        if (TextUtils.isEmpty(key)) {
            throw new EsOtpException(4097);
        }

        byte[] keyBytes = ApduUtils.hexToBytes(key);
        byte[] hashKey = hashKey(keyBytes);
        if (hashKey == null) {
            return false;
        }

        if (!cardSelected && !selectCard()) {
            throw new EsOtpException(3);
        }

        if (!doAuth(hashKey)) {
            throw new EsOtpException(4104);
        }

        byte[] secret = ApduUtils.hexToBytes(data);
        byte[] secretCopy = new byte[secret.length];
        System.arraycopy(secret, 0, secretCopy, 0, secret.length);
        // The secret is padded by padMessage, encrypted under the same key used for authentication
        // and sent only as cipher text.
        byte[] vals = ApduUtils.padMessage(secretCopy);

        byte[] em = CryptoUtil.encryptEcb(1024, hashKey, vals);
        if (em == null) {
            return false;
        }
        String emHex = ApduUtils.bytesToHex(em);
        Logger.logInfo(TAG, "keysData=" + emHex);

        // Same MAC scheme as updateInfo but with INS C5 and P1 1; the command carries cipher text,
        // then the MAC, under a one-byte Lc.
        byte[] inBuf = ApduUtils.buildApdu((byte) 0xC5, (byte) 1, (byte) 0, em);
        byte[] hash = CryptoUtil.computeMac(1024, hashKey, inBuf);
        if (hash == null) {
            return false;
        }

        int totalLen = em.length + hash.length;
        ByteBuffer apduBuf = ByteBuffer.allocate(5 + totalLen);
        byte[] apduHeader = new byte[]{(byte) 0x84, (byte) 0xC5, (byte) 1, (byte) 0, (byte) totalLen};
        apduBuf.put(apduHeader).put(em).put(hash);

        byte[] resp = transceive(apduBuf.array(), true);

        return ApduUtils.isSuccess(resp);
    }

    @Override
    public boolean connectNfc(Intent intent) throws EsOtpException {
        boolean suc;
        try {
            suc = super.connectNfc(intent);
        } catch (NfcException e) {
            throw new EsOtpException(e.getErrorCode());
        }

        // Failed connects are counted only once three keep-alive pings have passed without a real
        // command, and the fifth such failure throws error 4; a successful real command resets
        // both counters.
        if (reconnectCount >= 3) {
            if (!suc) {
                errorCount++;
            }
            if (errorCount >= 5) {
                // exceed max connect retry
                throw new EsOtpException(4);
            }
        }

        return suc;
    }
}
