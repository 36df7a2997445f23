/*
 * Checks the state MainActivity opens in with NFC on, with no NFC hardware, and with NFC present
 * but switched off. In each case the burning screen shows, manual entry is available but closed,
 * and burning is disabled.
 */
package com.valvodex.nfcburner2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mividex.esotpcardsdk.nfc.EsNfcHelper;
import com.valvodex.nfcburner2.ui.BurningSeedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Common checks: BurningSeedFragment is in flContent, the manual-entry link is visible, the
     * seed input is gone and the burn button is disabled.
     */
    private static void assertOnBurningScreen(MainActivity activity) {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof BurningSeedFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_manual).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_input_seed).getVisibility());
        assertFalse(activity.findViewById(R.id.es_btn_burn_seed).isEnabled());
    }

    @Test
    public void opensOnTheBurningScreen() {
        MainActivity activity = Phone.launch(true, true).get();
        assertOnBurningScreen(activity);
        assertTrue(EsNfcHelper.checkNfcOpen(activity));
    }

    @Test
    public void opensWithNfcMissingOrOff() {
        // The launch flags are "NFC present" then "NFC on". The SDK's own checks confirm the phone
        // matches before the screen is checked.
        MainActivity noNfc = Phone.launch(false, false).get();
        assertFalse(EsNfcHelper.isSupportNfc(noNfc));
        assertOnBurningScreen(noNfc);

        MainActivity nfcOff = Phone.launch(true, false).get();
        assertTrue(EsNfcHelper.isSupportNfc(nfcOff));
        assertFalse(EsNfcHelper.checkNfcOpen(nfcOff));
        assertOnBurningScreen(nfcOff);
    }
}
