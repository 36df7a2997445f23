package com.valvodex.nfcburner2.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Lays typed characters into a mask: each 'X' takes one typed character, and the mask's other
 * characters (its literals) are put in as soon as a typed character follows them. Characters past
 * the last 'X' are dropped.
 */
public class MaskedTextWatcher implements TextWatcher {
    private final String mask;
    private boolean formatting;

    public MaskedTextWatcher(String mask) {
        this.mask = mask;
    }

    /**
     * The text without the mask's literals.
     */
    String getRawInput(CharSequence text) {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 'X' || mask.indexOf(c) < 0) {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    private String format(String raw) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            out.append(mask.charAt(i) == 'X' ? raw.charAt(next++) : mask.charAt(i));
        }
        return out.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String formatted = format(getRawInput(s));
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    public static class MaskedTextWatcherHelper {

        public static void setMask(EditText editText, String mask) {
            MaskedTextWatcher watcher = new MaskedTextWatcher(mask);
            editText.setTag(watcher);
            editText.addTextChangedListener(watcher);
        }

        /**
         * The typed characters of a field that setMask prepared.
         */
        public static String getRawInput(EditText editText) {
            return ((MaskedTextWatcher) editText.getTag()).getRawInput(editText.getText());
        }
    }
}
