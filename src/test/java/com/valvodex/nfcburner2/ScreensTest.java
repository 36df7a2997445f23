/*
 * Drives MainActivity through its menu, buttons, pickers and dialogs as a user would, then checks
 * both the widgets and the activity's profile object. The helpers menu, screen and pick cover the
 * repeated moves: choosing a menu entry, getting the view of the fragment in flContent, and
 * choosing an option in the bottom-sheet picker. Each test starts from Phone.launch with NFC
 * present and on. Clicks whose effects are posted are followed by idling the main looper, so the
 * assertions see the settled screen.
 */
package com.valvodex.nfcburner2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.valvodex.nfcburner2.ui.AboutFragment;
import com.valvodex.nfcburner2.ui.BurningSeedFragment;
import com.valvodex.nfcburner2.ui.ConfigureProfileFragment;
import com.valvodex.nfcburner2.utils.MaskedTextWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Phone;

/**
 * The screens' jobs that need no card, from MainActivity as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Clicks the menu icon, then the given item in the newest dialog, which is taken to be the
     * menu. The looper is then idled so any screen change the item posts has happened before the
     * caller looks.
     */
    static void menu(MainActivity activity, int item) {
        activity.findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Root view of whatever fragment sits in flContent. requireView throws if that fragment has no
     * view yet, so callers use this only after idling.
     */
    static View screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent).requireView();
    }

    /**
     * The first idle lets the picker sheet, found by its fragment tag, attach. The second lets the
     * close and the label and profile updates settle before the caller asserts.
     */
    static void pick(MainActivity activity, Button button, int option) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("ItemPickerBottomSheetDialog").requireView();
        sheet.findViewById(option).performClick();
        sheet.findViewById(R.id.btn_picker_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Typing a hex seed updates the profile at once, with no save step. Clear empties both the
     * field and the profile and shows a toast. After the eye icon is clicked, a fresh launch still
     * starts masked.
     */
    @Test
    public void entersASeedByHandAndRemembersWhetherItIsHidden() {
        MainActivity activity = Phone.launch(true, true).get();
        menu(activity, R.id.btn_add_manually);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_input_seed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.es_btn_burn_seed).getVisibility());

        EditText seed = activity.findViewById(R.id.et_seed);
        seed.setText("3132333435");
        assertEquals("3132333435", activity.profile.getProfileSeed().getHexSeed());
        activity.findViewById(R.id.tv_btn_clear).performClick();
        assertEquals("", seed.getText().toString());
        assertEquals("", activity.profile.getProfileSeed().getHexSeed());
        assertEquals("Seed is clear", Phone.lastToast());

        activity.findViewById(R.id.iv_visibility).performClick();
        assertTrue(seed.getTransformationMethod() instanceof PasswordTransformationMethod);
        EditText nextSeed = Phone.launch(true, true).get().findViewById(R.id.et_seed);
        assertTrue(nextSeed.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * A valid base32 entry puts the hex of its decoded bytes into both the field and the profile.
     * Input with characters outside the base32 alphabet, such as '1' and '!', leaves an error
     * dialog instead.
     */
    @Test
    public void convertsBase32ToTheHexSeed() {
        MainActivity activity = Phone.launch(true, true).get();
        activity.findViewById(R.id.tv_manual).performClick();

        activity.findViewById(R.id.btn_base32).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.es_et_input)).setText("JBSWY3DPEHPK3PXP");
        input.findViewById(R.id.es_btn_msg_dialog_positive).performClick();
        assertEquals("48656c6c6f21deadbeef", ((EditText) activity.findViewById(R.id.et_seed)).getText().toString());
        assertEquals("48656c6c6f21deadbeef", activity.profile.getProfileSeed().getHexSeed());
        assertEquals("Converted to hex", Phone.lastToast());

        activity.findViewById(R.id.btn_base32).performClick();
        input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.es_et_input)).setText("JBSW1!");
        input.findViewById(R.id.es_btn_msg_dialog_positive).performClick();
        // Phone.dialog() is also passed as the message, so a failure prints the dialog's text.
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("Error\nSeed is not valid"));
    }

    /**
     * Each picker choice sets both the button label and the matching profile field. Both screens
     * agree after going back. A picker open during recreation is not brought back.
     */
    @Test
    public void pickersSetTheProfileAndTheLabels() {
        ActivityController<MainActivity> app = Phone.launch(true, true);
        MainActivity activity = app.get();
        menu(activity, R.id.btn_add_manually);
        activity.findViewById(R.id.btn_advanced).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_advanced).getVisibility());
        Button timeStep = activity.findViewById(R.id.btn_time_step);
        pick(activity, timeStep, R.id.ll_picker_option_2);
        assertEquals("60s", timeStep.getText().toString());
        assertEquals(60, activity.profile.getProfileConfiguration().getTimeStep());

        menu(activity, R.id.btn_configuration);
        View config = screen(activity);
        pick(activity, config.findViewById(R.id.btn_algorithm), R.id.ll_picker_option_2);
        pick(activity, config.findViewById(R.id.btn_display_off), R.id.ll_picker_option_4);
        assertEquals(HMacAlgorithm.SHA256, activity.profile.getProfileConfiguration().gethMacAlgorithm());
        assertEquals(120, activity.profile.getProfileSettings().getStandByTime());
        assertEquals("120s", ((Button) config.findViewById(R.id.btn_display_off)).getText().toString());

        config.findViewById(R.id.iv_back).performClick();
        View burning = screen(activity);
        assertEquals("SHA256", ((Button) burning.findViewById(R.id.btn_algorithm)).getText().toString());
        assertEquals("120s", ((Button) burning.findViewById(R.id.btn_display_off)).getText().toString());

        // recreate returns the same controller holding a new MainActivity, hence the reassignment.
        burning.findViewById(R.id.btn_algorithm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = app.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ItemPickerBottomSheetDialog"));
        assertEquals("SHA256", ((Button) screen(activity).findViewById(R.id.btn_algorithm)).getText().toString());
    }

    /**
     * The UTC field starts disabled. item3 enables it and clears auto sync, and item2 later does
     * the reverse. Back from configuration returns to the burning screen.
     */
    @Test
    public void configurationScreenTakesAMaskedUtcTimeAndGoesBack() {
        MainActivity activity = Phone.launch(true, true).get();
        menu(activity, R.id.btn_configuration);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof ConfigureProfileFragment);
        View config = screen(activity);
        EditText utc = config.findViewById(R.id.et_utc_time);
        assertFalse(utc.isEnabled());

        config.findViewById(R.id.item3).performClick();
        assertTrue(utc.isEnabled());
        assertFalse(activity.profile.getProfileConfiguration().isAutoSync());
        utc.setText("");
        // Appending one character at a time runs the mask's watcher per keystroke, as typing
        // would, and the watcher inserts the dashes, space and colons.
        for (char c : "20260102030405".toCharArray()) {
            utc.getText().append(c);
        }
        assertEquals("2026-01-02 03:04:05", utc.getText().toString());
        assertEquals("20260102030405", MaskedTextWatcher.MaskedTextWatcherHelper.getRawInput(utc));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The profile holds the unformatted digits, not the displayed text.
        assertEquals("20260102030405", activity.profile.getProfileConfiguration().getUtcTime());

        menu(activity, R.id.btn_configuration);
        config = screen(activity);
        utc = config.findViewById(R.id.et_utc_time);
        assertEquals("2026-01-02 03:04:05", utc.getText().toString());
        config.findViewById(R.id.item2).performClick();
        assertFalse(utc.isEnabled());
        assertTrue(activity.profile.getProfileConfiguration().isAutoSync());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof BurningSeedFragment);
        // With the burning screen showing, no back callback is enabled, so a further back press
        // falls to the platform's default handling.
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    /**
     * Profile values set directly on the object survive a stop and a fresh launch. The current
     * screen's name is stored in the activity's private preferences under the key fragment,
     * wrapped in quotes.
     */
    @Test
    public void keepsTheProfileAndScreenAcrossAStart() {
        ActivityController<MainActivity> app = Phone.launch(true, true);
        MainActivity activity = app.get();
        activity.profile.getProfileConfiguration().setTimeStep(60);
        activity.profile.getProfileSettings().setStandByTime(30);
        menu(activity, R.id.btn_configuration);
        app.pause().stop();
        assertEquals("\"CONFIGURE_PROFILE_FRAGMENT\"",
                activity.getPreferences(Context.MODE_PRIVATE).getString("fragment", null));

        MainActivity next = Phone.launch(true, true).get();
        assertEquals(60, next.profile.getProfileConfiguration().getTimeStep());
        assertEquals(30, next.profile.getProfileSettings().getStandByTime());
    }

    /**
     * Clicking the logo opens no dialog until manual entry has been opened. AboutFragment is then
     * added on its own to check that its root TextView starts with the app's description.
     */
    @Test
    public void showsAbout() {
        MainActivity activity = Phone.launch(true, true).get();
        activity.findViewById(R.id.iv_logo).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.tv_manual).performClick();
        activity.findViewById(R.id.iv_logo).performClick();
        assertTrue(Phone.dialog(), Phone.dialog().startsWith("About NFC Burner"));

        Fragment about = AboutFragment.newInstance();
        // commitNow runs the transaction at once, so requireView below already has a view.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.flContent, about).commitNow();
        assertTrue(((TextView) about.requireView()).getText().toString().startsWith("Burns TOTP seeds"));
    }
}
