/*
 * Contract for a screen to write its current widget values into the shared profile.
 */
package com.valvodex.nfcburner2.fragments.behaviour;

public interface FragmentProfileUpdater {
    void updateProfile();
}
