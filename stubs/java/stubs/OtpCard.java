package stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in for the OTP card, a device: a simulated card that the phone reaches through IsoDep
 * (see ShadowOtpIsoDep). Every answer is computed from the command: SELECT of AID
 * B0 00 00 00 00 23; read (80 41) of TLV tags 02 (serial number, ASCII) and 11 (card time,
 * 4-byte big-endian seconds, inside a 95 template); challenge (80 4B: 8 random bytes) and
 * response (80 CE: the challenge zero-padded to 16 bytes, SM4-ECB encrypted with the card's key;
 * else 63Cn with n tries left, then 6983); after that, writes with an SM4 CBC-MAC: configuration
 * (84 D4, TLVs under tag 81; a written time becomes the card's time) and seed (84 C5 01 00,
 * SM4-ECB encrypted, padded with 80 00..). SM4 comes from Bouncy Castle.
 */
public final class OtpCard {
    private static final byte[] AID = {(byte) 0xB0, 0x00, 0x00, 0x00, 0x00, 0x23};
    private static final int MAX_TRIES = 3;
    private static OtpCard inField;

    private final byte[] key;
    private final String serialNumber;
    private long time;
    private boolean selected, authenticated;
    private byte[] challenge;
    private int triesLeft = MAX_TRIES;
    private String seed;
    private final Map<Integer, byte[]> settings = new HashMap<>();

    public OtpCard(String hexKey, String serialNumber, long time) {
        this.key = HexFormat.of().parseHex(hexKey);
        this.serialNumber = serialNumber;
        this.time = time;
    }

    /**
     * Holds the card to the phone: the tag intent that the phone's NFC service hands the app.
     */
    public Intent tap() {
        inField = this;
        selected = authenticated = false;
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, serialNumber.getBytes(StandardCharsets.US_ASCII)),
                ClassParameter.from(int[].class, new int[]{3}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 1L));
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    public void remove() {
        if (inField == this) {
            inField = null;
        }
    }

    static OtpCard inField() {
        return inField;
    }

    boolean isInField() {
        return inField == this;
    }

    static void reset() {
        inField = null;
    }

    /** The seed last written, as hex, or null. */
    public String getSeed() {
        return seed;
    }

    /** The value last written under a configuration tag (1F display off, 0D time step, 0A algorithm). */
    public int getSetting(int tag) {
        return settings.containsKey(tag) ? settings.get(tag)[0] & 0xFF : -1;
    }

    public long getTime() {
        return time;
    }

    byte[] transceive(byte[] apdu) {
        byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF)));
        int ins = apdu[1] & 0xFF;
        if (ins == 0xA4) {
            selected = Arrays.equals(data, AID);
            authenticated = false;
            return sw(selected ? 0x9000 : 0x6A82);
        }
        if (!selected) {
            return sw(0x6985);
        }
        switch (ins) {
            case 0x41:
                return read(data);
            case 0x4B:
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                return ByteBuffer.allocate(10).put(challenge).put(sw(0x9000)).array();
            case 0xCE:
                return authenticate(data);
            case 0xD4:
            case 0xC5:
                return write(apdu, data);
            default:
                return sw(0x6D00);
        }
    }

    /** The serial number comes as a plain TLV, the time inside a 95 template. */
    private byte[] read(byte[] tags) {
        ByteBuffer out = ByteBuffer.allocate(64);
        for (byte tag : tags) {
            if (tag == 0x02) {
                out.put(tag).put((byte) serialNumber.length()).put(serialNumber.getBytes(StandardCharsets.US_ASCII));
            } else if (tag == 0x11) {
                out.put((byte) 0x95).put((byte) 6).put(tag).put((byte) 4).putInt((int) time);
            }
        }
        return ByteBuffer.allocate(out.position() + 2).put(out.array(), 0, out.position()).put(sw(0x9000)).array();
    }

    private byte[] authenticate(byte[] response) {
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (challenge == null) {
            return sw(0x6985);
        }
        byte[] expected = sm4(true, Arrays.copyOf(challenge, 16));
        challenge = null;
        authenticated = Arrays.equals(expected, response);
        if (authenticated) {
            triesLeft = MAX_TRIES;
            return sw(0x9000);
        }
        triesLeft--;
        return sw(triesLeft == 0 ? 0x6983 : 0x63C0 | triesLeft);
    }

    private byte[] write(byte[] apdu, byte[] data) {
        if (!authenticated) {
            return sw(0x6982);
        }
        byte[] value = Arrays.copyOf(data, data.length - 16);
        byte[] macInput = ByteBuffer.allocate(5 + value.length)
                .put((byte) 0x80).put(apdu[1]).put(apdu[2]).put(apdu[3]).put((byte) value.length).put(value).array();
        if (!Arrays.equals(mac(macInput), Arrays.copyOfRange(data, value.length, data.length))) {
            return sw(0x6988);
        }
        if (apdu[1] == (byte) 0xC5) {
            byte[] padded = sm4(false, value);
            int end = padded.length - 1;
            while (end > 0 && padded[end] == 0) {
                end--;
            }
            seed = HexFormat.of().formatHex(padded, 0, end);
        } else {
            parseTlv(value);
            if (settings.containsKey(0x0F)) {
                time = ByteBuffer.wrap(settings.get(0x0F)).getInt() & 0xFFFFFFFFL;
            }
        }
        return sw(0x9000);
    }

    /** Reads TLVs into the settings, with those nested under tags 81 and 86. */
    private void parseTlv(byte[] tlv) {
        for (int i = 0; i + 1 < tlv.length; i += 2 + (tlv[i + 1] & 0xFF)) {
            int tag = tlv[i] & 0xFF;
            byte[] value = Arrays.copyOfRange(tlv, i + 2, i + 2 + (tlv[i + 1] & 0xFF));
            settings.put(tag, value);
            if (tag == 0x81 || tag == 0x86) {
                parseTlv(value);
            }
        }
    }

    private byte[] sm4(boolean encrypt, byte[] in) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i += 16) {
            engine.processBlock(in, i, out, i);
        }
        return out;
    }

    private byte[] mac(byte[] in) {
        CBCBlockCipherMac mac = new CBCBlockCipherMac(new SM4Engine(), 128, new ISO7816d4Padding());
        mac.init(new KeyParameter(key));
        mac.update(in, 0, in.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] sw(int statusWord) {
        return new byte[]{(byte) (statusWord >> 8), (byte) statusWord};
    }
}
