/*
 * Holds a profile's customer key and standby time, starting from a fixed default key and a standby
 * time of 15.
 */
package com.valvodex.nfcburner2.profile_entities;

public class ProfileSettings {

    private String customerKey = "8AD206883CA369482AB27182B6E83224";
    private int standByTime=15;

    /**
     * Null or empty input restores the default key instead of keeping the current one, unlike the
     * other setters in these classes.
     */
    public void setCustomerKey(String customerKey) {
        if (customerKey != null && !customerKey.isEmpty()) {
            this.customerKey = customerKey;
        }else{
            this.customerKey="8AD206883CA369482AB27182B6E83224";
        }
    }

    public void setStandByTime(int standByTime) {
        if(this.standByTime!=standByTime){
            this.standByTime=standByTime;
        }
    }

    public int getStandByTime(){
        return standByTime;
    }

    public String getCustomerKey() { return customerKey; }
}
