/*
 * Base for the profile screens. Both subclasses shown call these hooks from onViewCreated in the
 * order fields, listeners, profile values, buttons, focus.
 */
package com.valvodex.nfcburner2.fragments.entities;

import androidx.fragment.app.Fragment;

import com.valvodex.nfcburner2.MainActivity;

public abstract class CustomFragment extends Fragment {

    protected MainActivity activity;

    protected abstract void initializeFields();

    protected abstract void initializeListeners();

    protected abstract void setInterfaceFromProfile();

    public abstract void updateButtonState();

    protected abstract void clearFocus();

}
