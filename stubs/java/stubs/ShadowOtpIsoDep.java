package stubs;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stand-in for the phone's NFC link to the card: IsoDep under Robolectric reaches the OtpCard that
 * was held to the phone when the tag was found, and loses it when the card is taken away.
 */
@Implements(IsoDep.class)
public class ShadowOtpIsoDep extends ShadowIsoDep {
    private OtpCard card;

    @Override
    protected void __constructor__(Tag tag) {
        super.__constructor__(tag);
        card = OtpCard.inField();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return super.isConnected() && card != null && card.isInField();
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (card == null || !card.isInField()) {
            throw new TagLostException();
        }
        super.connect();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        if (!isConnected()) {
            throw new TagLostException();
        }
        return card.transceive(command);
    }
}
