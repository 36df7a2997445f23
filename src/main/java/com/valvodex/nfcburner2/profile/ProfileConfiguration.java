/*
 * Holds the OTP timing options: the time step (default 30), the HMAC algorithm (default SHA1), an
 * auto-sync flag (set true by the constructor) and a UTC time string. The constructor fills that
 * string from Util.getCurrentUTCDate, and synchronizeUtcTime refreshes it the same way.
 */
package com.valvodex.nfcburner2.profile;

import android.text.TextUtils;

import com.mividex.esotpcardsdk.otpcard.HMacAlgorithm;
import com.valvodex.nfcburner2.utils.Util;

public class ProfileConfiguration {
    private int timeStep = 30;
    private HMacAlgorithm hMacAlgorithm = HMacAlgorithm.SHA1;
    private String utcTime;
    private boolean autoSync;

    public void setTimeStep(int timeStep) {
        if (this.timeStep != timeStep) this.timeStep = timeStep;
    }
    public void sethMacAlgorithm(HMacAlgorithm hMacAlgorithm){
        if (this.hMacAlgorithm != hMacAlgorithm) this.hMacAlgorithm = hMacAlgorithm;
    }
    public void setUtcTime(String utcTime){
        if (utcTime != null && !utcTime.isEmpty()) this.utcTime = utcTime;
    }
    public void setAutoSync(boolean autoSync){
        this.autoSync = autoSync;
    }

    public int getTimeStep(){
        return timeStep;
    }
    public HMacAlgorithm gethMacAlgorithm(){
        return hMacAlgorithm;
    }
    /**
     * Rebuilds the string from its first fourteen characters in order. A fourteen-character value
     * comes back unchanged, a longer one is cut to fourteen, and a shorter or null value throws.
     */
    public String getUtcTime() {
        String out = "";
        out += utcTime.substring(0,4);
        out += utcTime.substring(4,6);
        out += utcTime.substring(6,8);
        out += utcTime.substring(8,10);
        out += utcTime.substring(10,12);
        out += utcTime.substring(12,14);
        return out;
    }
    public long getUtcTimeLong(){
        String date = utcTime.trim();
        // A wrong length after trimming and a parser result of -1 both become -2, so callers check
        // a single failure value.
        if (TextUtils.isEmpty(date) || date.length() != 14) return -2L;
        long utcSec = Util.parseDateToSecUTCTimeStamp(date);
        if (utcSec == -1){
            return -2;
        }
        return utcSec;
    }
    public boolean isAutoSync() {
        return autoSync;
    }
    public void synchronizeUtcTime(){
        utcTime = Util.getCurrentUTCDate();
    }

    public ProfileConfiguration(){
        synchronizeUtcTime();
        autoSync = true;
    }
}
