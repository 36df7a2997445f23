/*
 * Checks the base32 validator and decoder, the UTC date helpers in Util, and the input mask on a
 * bare EditText, with no activity involved.
 */
package com.valvodex.nfcburner2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void base32IsCheckedAndDecoded() {
        // Lower case is accepted, '=' padding is allowed only at the end, and empty input is
        // invalid.
        assertTrue(Base32Validator.isValidBase32("JBSWY3DPEHPK3PXP"));
        assertTrue(Base32Validator.isValidBase32("jbswy3dpehpk3pxp"));
        assertTrue(Base32Validator.isValidBase32("MZXW6==="));
        assertFalse(Base32Validator.isValidBase32("JBSW1!"));
        assertFalse(Base32Validator.isValidBase32("MZ=XW6"));
        assertFalse(Base32Validator.isValidBase32(""));

        byte[] hello = {0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x21, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        assertArrayEquals(hello, Base32.decode("JBSWY3DPEHPK3PXP"));
        assertArrayEquals(hello, Base32.decode("jbswy3dpehpk3pxp"));
        assertArrayEquals("foo".getBytes(StandardCharsets.US_ASCII), Base32.decode("MZXW6==="));
        // When decoding meets a character outside the alphabet, it throws rather than returning a
        // value.
        assertThrows(IllegalArgumentException.class, () -> Base32.decode("JBSW1"));
    }

    @Test
    public void utcDatesAreParsedAndMade() {
        assertEquals(1767225600L, Util.parseDateToSecUTCTimeStamp("20260101000000"));
        // An impossible calendar day and a string not in the fourteen-digit form both give -1
        // instead of a timestamp.
        assertEquals(-1, Util.parseDateToSecUTCTimeStamp("20260230120000"));
        assertEquals(-1, Util.parseDateToSecUTCTimeStamp("2026-01-01 00:"));
        long now = System.currentTimeMillis() / 1000;
        // Round trip of the current UTC date, with two seconds allowed for the clock to move
        // between the two reads.
        assertEquals(now, Util.parseDateToSecUTCTimeStamp(Util.getCurrentUTCDate()), 2);
    }

    @Test
    public void maskedFieldTakesTypedCharactersOnly() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        MaskedTextWatcher.MaskedTextWatcherHelper.setMask(field, "XXXX-XX-XX XX:XX:XX");
        // The fifteenth digit is dropped because the mask has room for fourteen.
        for (char c : "202601020304059".toCharArray()) {
            field.getText().append(c);
        }
        assertEquals("2026-01-02 03:04:05", field.getText().toString());

        field.setText("2026010");
        assertEquals("2026-01-0", field.getText().toString());
        // Deleting the last digit also removes the dash left trailing, and the raw input keeps
        // only the digits.
        field.getText().delete(8, 9);
        assertEquals("2026-01", field.getText().toString());
        assertEquals("202601", MaskedTextWatcher.MaskedTextWatcherHelper.getRawInput(field));
    }
}
