/*
 * Names a screen; stored in MainActivity.currentFragment to mark the current one.
 */
package com.valvodex.nfcburner2.ui;

public enum FragmentType {
    BURNING_SEED_FRAGMENT,
    CONFIGURE_PROFILE_FRAGMENT
}
