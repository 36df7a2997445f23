/*
 * Checks the QR path end to end. The scan button asks for the camera permission and starts
 * QRScannerActivity for a result. The scanner decodes the code that QrCamera shows and finishes
 * with its text, and MainActivity turns an otpauth secret into the hex seed or shows an error. The
 * tests also cover the scanner after a pause and Util.parseQRCodeData's rules.
 */
package com.valvodex.nfcburner2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.widget.EditText;

import com.mividex.esqrscanner.QRScannerActivity;
import com.valvodex.nfcburner2.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.Phone;
import stubs.QrCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** Scans the QR code of the text from the scan button and hands the result back. */
    private static ShadowMediaPlayer scan(MainActivity activity, String text) throws Exception {
        QrCamera.install();
        activity.findViewById(R.id.btn_scan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grants the permission and reports the grant back with request code 1, after which the
        // scanner intent is expected to have been started.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(activity.getString(R.string.qr_title), started.intent.getStringExtra(QRScannerActivity.EXTRA_UI_TITLE));
        // The scanner runs as its own activity, built from the intent MainActivity started.
        ActivityController<QRScannerActivity> scanner = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup();
        QrCamera.show(scanner.get(), text);
        Phone.runUntil(scanner.get()::isFinishing);
        ShadowActivity result = shadowOf(scanner.get());
        assertEquals(QRScannerActivity.RESULT_CODE_QR_DATA, result.getResultCode());
        // Hands the scanner's result to MainActivity as if the scanner had returned to it.
        shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        // Reads the scanner's private mediaPlayer so a test can check the beep.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(scanner.get(), "mediaPlayer"));
    }

    @Test
    public void scannedSecretBecomesTheSeed() throws Exception {
        MainActivity activity = Phone.launch(true, true).get();
        ShadowMediaPlayer beep = scan(activity, "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example");
        // STARTED shows that the beep played when the code was decoded.
        assertEquals(ShadowMediaPlayer.State.STARTED, beep.getState());
        // 16 Base32 characters carry 80 bits, exactly 10 bytes, so the seed has 20 hex digits and
        // is kept in both the field and the profile.
        assertEquals("48656c6c6f21deadbeef", ((EditText) activity.findViewById(R.id.et_seed)).getText().toString());
        assertEquals("48656c6c6f21deadbeef", activity.profile.getProfileSeed().getHexSeed());
    }

    @Test
    public void otherCodesAreInvalid() throws Exception {
        MainActivity activity = Phone.launch(true, true).get();
        // Opens the seed field first, because the error dialog shows only then.
        activity.findViewById(R.id.tv_manual).performClick();
        scan(activity, "https://example.com/");
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("Error\nInvalid QR code"));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_seed)).getText().toString());
    }

    @Test
    public void scannerDecodesAfterAPauseAndClosesBeforeItsSurface() throws Exception {
        Phone.launch(true, true);
        QrCamera.install();
        // A scanner destroyed right after setup, before any surface is created, must close without
        // failing.
        Robolectric.buildActivity(QRScannerActivity.class).setup().destroy();

        ActivityController<QRScannerActivity> scanner = Robolectric.buildActivity(QRScannerActivity.class).setup();
        QrCamera.createSurface(scanner.get());
        // Decoding must still work after the scanner has been paused and resumed.
        scanner.pause().resume();
        QrCamera.show(scanner.get(), "otpauth://totp/a?secret=MZXW6");
        Phone.runUntil(scanner.get()::isFinishing);
        // The scanner hands back the text as decoded, not a parsed seed.
        assertEquals("otpauth://totp/a?secret=MZXW6", shadowOf(scanner.get()).getResultIntent().getStringExtra(QRScannerActivity.EXTRA_QR_DATA));
    }

    @Test
    public void qrDataRules() {
        // Lower case and '=' padding are accepted. mzxw6 is 5 characters or 25 bits, so 25/8 gives
        // 3 bytes and the 1 leftover bit is dropped.
        assertEquals("666f6f", Util.parseQRCodeData("otpauth://totp/a?secret=mzxw6===&digits=6").getHexSeed());
        assertNull(Util.parseQRCodeData("otpauth://totp/a?issuer=Example"));
        // 1 is outside the Base32 alphabet, so the validator rejects the secret.
        assertNull(Util.parseQRCodeData("otpauth://totp/a?secret=ABC1"));
        assertNull(Util.parseQRCodeData("JBFHX9CSUMMI2IFV"));
        // otpauth: with no // is an opaque URI, not a hierarchical one, so it is refused.
        assertNull(Util.parseQRCodeData("otpauth:JBFHX9CSUMMI2IFV"));
    }
}
