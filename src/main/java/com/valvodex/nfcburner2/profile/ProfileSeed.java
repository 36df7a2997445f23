/*
 * Holds the seed as a hex string. setHexSeed ignores null or empty input, so setEmptySeed is the
 * only way to clear it.
 */
package com.valvodex.nfcburner2.profile;

public class ProfileSeed {
    private String hexSeed;

    public void setHexSeed(String hexSeed){
        if (hexSeed != null && !hexSeed.isEmpty()) {
            this.hexSeed = hexSeed;
        }
    }

    public void setEmptySeed(){
        this.hexSeed = "";
    }
    public String getHexSeed(){
        return hexSeed;
    }
}
