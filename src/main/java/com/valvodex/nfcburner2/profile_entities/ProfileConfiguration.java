/*
 * Holds a profile's time step, HMAC algorithm, UTC time string and auto-sync flag. The constructor
 * stamps the time from the current UTC date, with defaults of 30, SHA1 and auto-sync off, and
 * synchronizeUtcTime restamps it later.
 */
package com.valvodex.nfcburner2.profile_entities;

import android.text.TextUtils;

import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.valvodex.nfcburner2.utils.Util;

public class ProfileConfiguration {

    private int timeStep=30;
    private HMacAlgorithm hMacAlgorithm=HMacAlgorithm.SHA1;
    private String utcTime;
    private boolean autoSync;

    public ProfileConfiguration(){
        synchronizeUtcTime();
        autoSync=false;
    }

    public void setTimeStep(int timeStep) {
        if(this.timeStep!=timeStep){
            this.timeStep=timeStep;
        }
    }

    public void sethMacAlgorithm(HMacAlgorithm hMacAlgorithm) {
        if(this.hMacAlgorithm!=hMacAlgorithm){
            this.hMacAlgorithm=hMacAlgorithm;
        }
    }

    /**
     * Null or empty input keeps the previous time.
     */
    public void setUtcTime(String utcTime) {
        if(utcTime!=null && !utcTime.isEmpty()){
            this.utcTime=utcTime;
        }
    }

    public void setAutoSync(boolean autoSync){
        this.autoSync=autoSync;
    }

    public int getTimeStep() { return timeStep; }

    public HMacAlgorithm gethMacAlgorithm() {
        return hMacAlgorithm;
    }

    /**
     * Joining the six substrings back in order yields just the first 14 characters; a shorter
     * stored string makes substring throw.
     */
    public String getUtcTime() {
        String year = utcTime.substring(0, 4);
        String month = utcTime.substring(4, 6);
        String day = utcTime.substring(6, 8);
        String hour = utcTime.substring(8, 10);
        String min = utcTime.substring(10, 12);
        String sec = utcTime.substring(12, 14);
        return year + month + day + hour + min + sec;
    }

    /**
     * Trimming first lets surrounding spaces pass the 14-length check.
     */
    public long getUtcTimeLong(){
        String timeString = utcTime.trim();
        // A length other than 14 and a parser result of -1 both become -2, so callers test a
        // single failure code.
        if (!TextUtils.isEmpty(timeString) && timeString.length() == 14) {
            long timeStamp=Util.parseDateToSecUTCTimeStamp(timeString);
            if(timeStamp==-1) return -2;
            return timeStamp;
        }else{
            return -2;
        }
    }

    public boolean isAutoSync(){
        return autoSync;
    }

    public void synchronizeUtcTime(){
        this.utcTime=Util.getCurrentUTCDate();
    }
}
