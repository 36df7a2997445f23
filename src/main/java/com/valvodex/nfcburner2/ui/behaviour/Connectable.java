/*
 * Receives connection changes; true means a card is connected now.
 */
package com.valvodex.nfcburner2.ui.behaviour;

public interface Connectable {
    void onConnected(boolean connected);
}
