/*
 * Keeps one boolean in the private "nfc_burner" preferences file. getHideCodeState reads it and
 * gives false until a value has been saved. saveHideCodeState writes it through apply, which
 * updates memory at once and writes to disk in the background.
 */
package com.valvodex.nfcburner2.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the seed field hides its text.
 */
public class SharedPreferencesHelper {
    private static final String HIDE_CODE_STATE = "hide_code_state";
    private final SharedPreferences preferences;

    public SharedPreferencesHelper(Context context) {
        preferences = context.getSharedPreferences("nfc_burner", Context.MODE_PRIVATE);
    }

    public boolean getHideCodeState() {
        return preferences.getBoolean(HIDE_CODE_STATE, false);
    }

    public void saveHideCodeState(boolean hide) {
        preferences.edit().putBoolean(HIDE_CODE_STATE, hide).apply();
    }
}
