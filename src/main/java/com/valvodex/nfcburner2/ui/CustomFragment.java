/*
 * Base for the app's screens. Subclasses supply four hooks: look up views, wire listeners, clear
 * focus, and fill the views from the profile.
 */
package com.valvodex.nfcburner2.ui;

import androidx.fragment.app.Fragment;

import com.valvodex.nfcburner2.MainActivity;

public abstract class CustomFragment extends Fragment {

    protected MainActivity activity;

    @SuppressWarnings("EmptyMethod")
    protected abstract void initializeFields();

    @SuppressWarnings("EmptyMethod")
    protected abstract void initializeListeners();

    @SuppressWarnings("EmptyMethod")
    protected abstract void clearFocus();

    @SuppressWarnings("EmptyMethod")
    protected abstract void setInterfaceFromProfile();
}
