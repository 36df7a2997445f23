/*
 * Writes a screen's edited values back into the activity's profile.
 */
package com.valvodex.nfcburner2.ui.behaviour;

public interface FragmentProfileUpdater {
    void updateProfile();
}
