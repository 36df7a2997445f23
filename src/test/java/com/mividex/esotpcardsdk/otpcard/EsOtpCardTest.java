/*
 * Drives the OTP card SDK through an OtpCard from the stubs package. The tests cover a full
 * connect, read, burn and disconnect round, the wrong-key countdown, and the input checks for
 * configuration and seed. They also cover the status-word and TLV parsers, the connection retry
 * limit and the native crypto wrappers. Each test starts from a fresh singleton, and the card's
 * recorded settings, time and seed show what was written.
 */
package com.mividex.esotpcardsdk.otpcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mividex.esotpcardsdk.nfc.NfcConnectStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.OtpCard;

/**
 * The SDK's public calls as a caller uses them, with the stand-in card, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EsOtpCardTest {
    private static final String KEY = "8AD206883CA369482AB27182B6E83224";

    @Before
    public void newSdk() {
        // Loaded before each test because the crypto wrappers depend on this native library.
        System.loadLibrary("esotpcommon");
        // Clears the singleton so that listeners and the failed-connection count of one test do
        // not carry into the next.
        ReflectionHelpers.setStaticField(EsOtpCard.class, "instance", null);
    }

    private static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    private static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(EsOtpException.class, call).getErrorCode());
    }

    @Test
    public void callsAsACallerUsesThem() throws Exception {
        EsOtpCard sdk = EsOtpCard.getInstance();
        assertSame(sdk, EsOtpCard.getInstance());
        // A thread-safe list, since the disconnect event is awaited by polling below and can
        // arrive on another thread.
        List<String> events = new CopyOnWriteArrayList<>();
        NfcConnectStateListener listener = new NfcConnectStateListener() {
            public void onConnected() {
                events.add("connected");
            }

            public void onDisConnected() {
                events.add("disconnected");
            }
        };
        sdk.addConnectStateListener(listener);
        OtpCard card = new OtpCard(KEY, "TK2A00000001", 1767225600L);

        // The card starts at 1767225600, which reads back as 2026-01-01 00:00:00.
        assertTrue(sdk.connectNfc(card.tap()));
        assertTrue(sdk.isConnected());
        assertEquals(List.of("connected"), events);
        // The card sends its time inside a 95 template, which the SDK opens.
        assertEquals(Map.of(2, "TK2A00000001", 17, "2026-01-01 00:00:00"), sdk.readSnAndTime());
        // 1805113800 is 2027-03-15 12:30:00 UTC. The card's clock ends up at exactly that value,
        // and 60 shows up as 0x3C under setting 0x0D.
        assertTrue(sdk.burnConfiguration(KEY, 60, 120, HMacAlgorithm.SHA256, 1805113800L, 10));
        assertEquals(0x3C, card.getSetting(0x0D));
        assertEquals(2, card.getSetting(0x0A));
        assertEquals(3, card.getSetting(0x1F));
        assertEquals(10, card.getSetting(0x22));
        assertEquals(1805113800L, card.getTime());
        assertTrue(sdk.burnSeed("00112233445566778899", KEY));
        assertEquals("00112233445566778899", card.getSeed());

        sdk.disConnectNfc();
        assertFalse(sdk.isConnected());
        // Polls up to 100 times at 20 ms each, about two seconds, for the disconnect event.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("connected", "disconnected"), events);
        sdk.removeConnectStateListener(listener);
        // With the listener removed, reconnecting adds no event, so the count stays at two.
        assertTrue(sdk.connectNfc(card.tap()));
        assertEquals(2, events.size());
        sdk.disConnectNfc();
    }

    @Test
    public void wrongKeyCountsDownThenLocksTheCard() throws Exception {
        EsOtpCard sdk = EsOtpCard.getInstance();
        sdk.connectNfc(new OtpCard(KEY, "TK2A00000001", 0).tap());
        String wrongKey = "00112233445566778899AABBCCDDEEFF";
        // Each wrong key costs a try. 0x10C2 and then 0x10C1 carry 2 and 1 tries left in their low
        // four bits, and the third failure gives the locked code 4103.
        assertCode(0x10C2, () -> sdk.burnSeed("0011", wrongKey));
        assertCode(0x10C1, () -> sdk.burnSeed("0011", wrongKey));
        assertCode(4103, () -> sdk.burnSeed("0011", wrongKey));
        // Once the card is locked, even the right key gets 4103.
        assertCode(4103, () -> sdk.burnSeed("0011", KEY));
        assertEquals("Wrong customer key, 1 tries left", new EsOtpException(0x10C1).getErrorMsg());
        sdk.disConnectNfc();
    }

    @Test
    public void burnConfigurationRejectsBadParameters() {
        EsOtpCard sdk = EsOtpCard.getInstance();
        assertCode(4102, () -> sdk.burnConfiguration(KEY, 30, 45, HMacAlgorithm.SHA1, 0, -1));
        assertCode(4102, () -> sdk.burnConfiguration(KEY, 90, 15, HMacAlgorithm.SHA1, 0, -1));
        // The time must fit in 0..0xFFFFFFFF, so both -1 and 2^32 are refused with 4102.
        assertCode(4102, () -> sdk.burnConfiguration(KEY, 30, 15, HMacAlgorithm.SHA1, -1, -1));
        assertCode(4102, () -> sdk.burnConfiguration(KEY, 30, 15, HMacAlgorithm.SHA1, 0x100000000L, -1));
        // The last argument is accepted as 10 in the first test but refused here as 2.
        assertCode(4102, () -> sdk.burnConfiguration(KEY, 30, 15, HMacAlgorithm.SHA1, 0, 2));
        // An empty customer key gets 4097.
        assertCode(4097, () -> sdk.burnConfiguration("", 30, 15, HMacAlgorithm.SHA1, 0, -1));
    }

    @Test
    public void burnSeedRejectsBadSeedsAndKeys() {
        EsOtpCard sdk = EsOtpCard.getInstance();
        assertCode(4099, () -> sdk.burnSeed("", KEY));
        // An odd count of digits and a non-hex G both give 4101, and 64 bytes written as 128
        // digits is too long, giving 4100.
        assertCode(4101, () -> sdk.burnSeed("123", KEY));
        assertCode(4101, () -> sdk.burnSeed("12G4", KEY));
        assertCode(4100, () -> sdk.burnSeed("00".repeat(64), KEY));
        assertCode(4097, () -> sdk.burnSeed("0011", ""));
    }

    @Test
    public void statusWordsMapToErrorCodes() {
        // 6983 maps to the locked code and 6F08 to the internal-error code.
        assertEquals(4103, ApduUtils.parseStatusWord(hex("6983")));
        assertEquals(4098, ApduUtils.parseStatusWord(hex("6F08")));
        // Only the last two bytes count: 0163C3 is read as 63C3, which gives 0x10C3 for three
        // tries left, while 6A82 and a lone 63 both end up as 4104.
        assertEquals(0x10C3, ApduUtils.parseStatusWord(hex("0163C3")));
        assertEquals(4104, ApduUtils.parseStatusWord(hex("6A82")));
        assertEquals(4104, ApduUtils.parseStatusWord(hex("63")));
    }

    @Test
    public void tlvParsingKeepsTheLastOfATagAndStopsAtATruncatedOne() {
        // Tag 02 appears twice, with lengths 1 and then 3, and the later value 424344 wins. Tag 95
        // holds six bytes wrapping an inner tag 11 of length 4. The final 11 04 claims four bytes
        // with none left, so it is dropped and the map keeps two entries.
        Map<Byte, byte[]> tlv = ApduUtils.parseTlv(hex("020141" + "0203424344" + "9506110400015180" + "1104"));
        assertArrayEquals(hex("424344"), tlv.get((byte) 0x02));
        assertArrayEquals(hex("110400015180"), tlv.get((byte) 0x95));
        assertEquals(2, tlv.size());
    }

    @Test
    public void connectingGivesUpAfterRepeatedFailures() throws Exception {
        EsOtpCard sdk = EsOtpCard.getInstance();
        Intent noCard = new Intent();
        // From a fresh instance, six failed connects with an empty intent return false without
        // throwing.
        for (int i = 0; i < 6; i++) {
            assertFalse(sdk.connectNfc(noCard));
        }
        // With the count set to 3, four more failures still return false and the fifth throws code
        // 4.
        sdk.reconnectCount = 3;
        for (int i = 0; i < 4; i++) {
            assertFalse(sdk.connectNfc(noCard));
        }
        assertCode(4, () -> sdk.connectNfc(noCard));
    }

    @Test
    public void cryptoWrappersUseTheNativeLibrary() {
        byte[] key = hex("0123456789abcdeffedcba9876543210");
        byte[] block = CryptoUtil.encryptEcb(1024, key, key);
        assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), block);
        // Flipping the top bit of the first byte and encrypting again is one more CBC step over
        // the block 80 00 … 00. That result matches the MAC of the one-block message.
        block[0] ^= (byte) 0x80;
        assertArrayEquals(CryptoUtil.encryptEcb(1024, key, block), CryptoUtil.computeMac(1024, key, key));
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c9cd0d89d"),
                CryptoUtil.sha1Digest("abc".getBytes(StandardCharsets.US_ASCII)));
        // A 2-byte key or a 15-byte input gives null rather than an exception.
        assertNull(CryptoUtil.encryptEcb(1024, hex("0011"), key));
        assertNull(CryptoUtil.encryptEcb(1024, key, new byte[15]));
        assertNull(CryptoUtil.computeMac(1024, hex("0011"), key));
    }
}
