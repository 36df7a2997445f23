package stubs;

import android.view.View;

import com.valvodex.nfcburner2.MainActivity;
import com.valvodex.nfcburner2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, under Robolectric as the app's host: opens MainActivity from its launcher intent,
 * opens the seed field, holds a stand-in card to the phone, takes it away again, and prints what
 * the screen shows at each step. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        ActivityController<MainActivity> app = Phone.launch(true, true);
        View screen = app.get().findViewById(R.id.flContent);
        print("The app opens", Phone.texts(screen));

        screen.findViewById(R.id.tv_manual).performClick();
        print("Add manually", Phone.texts(screen));

        OtpCard card = new OtpCard("8AD206883CA369482AB27182B6E83224", "TK2A00012345", 1767225600L);
        int shown = Phone.toasts().size();
        Phone.tap(app, card);
        Phone.runUntil(() -> Phone.toasts().size() >= shown + 2);
        print("A card is held to the phone", String.join("\n", Phone.toasts().subList(shown, Phone.toasts().size())));

        card.remove();
        Phone.runUntil(() -> Phone.lastToast().startsWith("Disconnected"));
        print("The card is taken away", Phone.lastToast());
    }

    private static void print(String step, String texts) {
        System.out.println("== " + step + " ==\n" + texts.trim() + "\n");
    }
}
