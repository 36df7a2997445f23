/*
 * Holds a customer key and a standby time (default 15, shown as seconds by the UI). Unlike the
 * other profile setters, a null or empty key restores the built-in default instead of being
 * ignored.
 */
package com.valvodex.nfcburner2.profile;

public class ProfileSettings {
    private String customerKey = "8AD206883CA369482AB27182B6E83224";
    private int standByTime = 15;

    public void setCustomerKey(String customerKey){
        if (customerKey != null && !customerKey.isEmpty()){
            this.customerKey = customerKey;
        } else {
            this.customerKey = "8AD206883CA369482AB27182B6E83224";
        }
    }
    public void setStandByTime(int standByTime){
        if (this.standByTime != standByTime) {
            this.standByTime = standByTime;
        }
    }

    public int getStandByTime(){
        return standByTime;
    }
    public String getCustomerKey(){
        return customerKey;
    }
}
