package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mividex.esotpcardsdk.otpcard.EsOtpCard;
import com.valvodex.nfcburner2.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's own part around the app under Robolectric: the launcher's start of
 * MainActivity, the media player that plays the app's sounds, the main thread run while the app's
 * background threads finish, and the toasts and dialogs on the screen read back as text.
 */
public final class Phone {

    /** Length of the one sound the app ships, src/main/assets/beep.ogg. */
    private static final int BEEP_MS = 150;

    private static MainActivity running;

    /**
     * Starts the app in a new process (so the card SDK's singleton is new) on a phone whose NFC is
     * there and switched on, or not, as given. A card held to the app that ran before is taken
     * away first, and that app is let see it go, so that its threads stay out of the new one's way.
     */
    public static ActivityController<MainActivity> launch(boolean nfcExists, boolean nfcOn) {
        Context context = RuntimeEnvironment.getApplication();
        OtpCard.reset();
        if (running != null && running.isConnected()) {
            MainActivity old = running;
            runUntil(() -> !old.isConnected());
        }
        ReflectionHelpers.setStaticField(EsOtpCard.class, "instance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(BEEP_MS, 0));
        ShadowNfcAdapter.setNfcHardwareExists(nfcExists);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfcExists);
        if (nfcExists) {
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(nfcOn);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        running = app.get();
        return app;
    }

    /**
     * The phone finds the card: foreground dispatch pauses the app, hands it the tag intent and
     * resumes it.
     */
    public static void tap(ActivityController<MainActivity> app, OtpCard card) {
        app.pause().newIntent(card.tap()).resume();
    }

    /**
     * Runs the main thread's queue until the condition holds; fails after ten seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The screen did not show what was awaited: " + toasts() + " " + dialog());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every toast shown so far, oldest first. */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(texts(toast.getView()).trim());
        }
        return texts;
    }

    public static String lastToast() {
        List<String> toasts = toasts();
        return toasts.isEmpty() ? "" : toasts.get(toasts.size() - 1);
    }

    /** The texts of the newest dialog while it shows, else "". */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The texts of the views that show, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
