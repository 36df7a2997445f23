/*
 * Two constants naming the seed-burning screen and the profile-configuration screen.
 */
package com.valvodex.nfcburner2.fragments;

public enum FragmentType {
    BURNING_SEED_FRAGMENT,
    CONFIGURE_PROFILE_FRAGMENT
    ;
}
