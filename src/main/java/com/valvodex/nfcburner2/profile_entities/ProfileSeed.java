/*
 * Holds a hex seed string, empty by default; setHexSeed ignores null or empty input, so only
 * setEmptySeed clears it.
 */
package com.valvodex.nfcburner2.profile_entities;

public class ProfileSeed {

    private String hexSeed= "";

    public void setHexSeed(String hexSeed) {
        if(hexSeed!=null && !hexSeed.isEmpty()){
            this.hexSeed = hexSeed;
        }
    }

    public void setEmptySeed(){
        hexSeed="";
    }

    public String getHexSeed() { return hexSeed; }
}
