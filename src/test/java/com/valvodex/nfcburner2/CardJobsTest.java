/*
 * Runs the card jobs through MainActivity's screen, with an OtpCard from the stubs package held to
 * a Phone. Connecting shows toasts and enables the burn button, and removing the card disables it.
 * The info dialog copies the card data. Seed and configuration burns either write to the card or
 * show the SDK's error text. Phone.runUntil waits for each result that arrives asynchronously.
 */
package com.valvodex.nfcburner2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.OtpCard;
import stubs.Phone;

/**
 * The card's jobs from MainActivity, with the stand-in card held to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    static final String KEY = "8AD206883CA369482AB27182B6E83224";
    private static final String SEED = "3132333435363738393031323334353637383930";

    private MainActivity activity;

    /** Starts the app, opens the seed field (messages show only then) and holds the card to it. */
    private OtpCard holdCard(String key) {
        ActivityController<MainActivity> app = Phone.launch(true, true);
        activity = app.get();
        activity.findViewById(R.id.tv_manual).performClick();
        OtpCard card = new OtpCard(key, "TK2A00012345", 1767225600L);
        Phone.tap(app, card);
        // Waits for the read toast, which comes after the connection toast.
        Phone.runUntil(() -> Phone.lastToast().startsWith("Token detected"));
        return card;
    }

    private void burnSeed(String seed) {
        ((EditText) activity.findViewById(R.id.et_seed)).setText(seed);
        activity.findViewById(R.id.es_btn_burn_seed).performClick();
        // (?s) lets .* cross line breaks, so any dialog body after a Success or Error line
        // matches.
        Phone.runUntil(() -> Phone.dialog().matches("(?s)(Success|Error)\n.*"));
    }

    @Test
    public void connectsAndReadsTheCard() {
        holdCard(KEY);
        List<String> toasts = Phone.toasts();
        // The toast just before the last one is the connection toast.
        assertEquals("Connection established", toasts.get(toasts.size() - 2));
        assertEquals("Token detected:\nSN: TK2A00012345\ntimestamp: 2026-01-01 00:00:00", Phone.lastToast());
        assertTrue(activity.findViewById(R.id.es_btn_burn_seed).isEnabled());
    }

    @Test
    public void disconnectsWhenTheCardIsTakenAway() {
        holdCard(KEY).remove();
        // The disconnect arrives asynchronously, so the test waits for its toast before checking
        // the button.
        Phone.runUntil(() -> Phone.lastToast().equals("Disconnected"));
        assertFalse(activity.findViewById(R.id.es_btn_burn_seed).isEnabled());
    }

    @Test
    public void infoDialogShowsAndCopiesTheCardData() {
        holdCard(KEY);
        ScreensTest.menu(activity, R.id.btn_information);
        EditText info = ShadowDialog.getLatestDialog().findViewById(R.id.et_results);
        assertEquals("SN: TK2A00012345\ntimestamp: 2026-01-01 00:00:00", info.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the same text on the clipboard as its first item.
        assertEquals(info.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void burnsTheConfigurationThenTheSeed() {
        OtpCard card = holdCard(KEY);
        burnSeed(SEED);
        // Passing the dialog text as the assertion message shows it when the check fails.
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("Success\n" + activity.getString(R.string.success_burn)));
        assertEquals(SEED, card.getSeed());
        // The seed burn also wrote these configuration values to the card: 30 under 0x0D, 1 under
        // 0x0A and 0 under 0x1F.
        assertEquals(30, card.getSetting(0x0D));
        assertEquals(1, card.getSetting(0x0A));
        assertEquals(0, card.getSetting(0x1F));
        // After a successful burn the burn button is hidden, not just disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.es_btn_burn_seed).getVisibility());
    }

    @Test
    public void burnErrorsShowTheSdkMessage() {
        OtpCard card = holdCard("00112233445566778899AABBCCDDEEFF");
        burnSeed(SEED);
        // The dialog shows getErrorMsg's text for 0x10C2, and the card keeps no seed.
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("Error\nWrong customer key, 2 tries left"));
        assertEquals(null, card.getSeed());

        // A fresh launch with the right key ensures that only the hex check can fail next.
        holdCard(KEY);
        // G is not a hex digit, so the dialog shows the message for code 4101.
        burnSeed("31323G");
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("Error\nThe seed is not a hex string"));
    }

    @Test
    public void burnsTheConfigurationScreensSettingsAndTime() {
        OtpCard card = holdCard(KEY);
        ScreensTest.menu(activity, R.id.btn_configuration);
        View config = ScreensTest.screen(activity);
        config.findViewById(R.id.item3).performClick();
        EditText utc = config.findViewById(R.id.et_utc_time);
        // Ten digits are not a yyyyMMddHHmmss time, so the dialog appears at once without any
        // wait.
        utc.setText("2027031512");
        config.findViewById(R.id.es_btn_burn_config).performClick();
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("Error\nPlease input the correct UTC Time"));

        utc.setText("20270315123000");
        config.findViewById(R.id.es_btn_burn_config).performClick();
        Phone.runUntil(() -> Phone.dialog().startsWith("Success\n" + activity.getString(R.string.success_burn_config)));
        // 20270315123000 UTC is 1805113800 seconds: 20819 days to 2027, 73 more days to 15 March,
        // plus 45000 seconds for 12:30.
        assertEquals(1805113800L, card.getTime());
        assertEquals(0, card.getSetting(0x1F));
        // The info text now shows the burned time.
        assertEquals("SN: TK2A00012345\ntimestamp: 2027-03-15 12:30:00", activity.getOTPInfo());
    }
}
