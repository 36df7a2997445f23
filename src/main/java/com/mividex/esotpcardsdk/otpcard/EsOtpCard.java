/*
 * Singleton entry point for writing and reading the OTP card's settings through the card
 * operations it inherits. burnConfiguration turns the caller's duration, time step, algorithm,
 * clock and stroke count into hex TLV values and sends them with updateInfo. burnSeed passes a hex
 * seed to importKeys for index 0. readSnAndTime asks for the serial number and the card's UTC
 * clock and returns them as strings keyed by tag.
 */
package com.mividex.esotpcardsdk.otpcard;

import android.util.SparseArray;

import com.mividex.esotpcardsdk.config.Limits;
import com.mividex.esotpcardsdk.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class EsOtpCard extends AbstractOtpCard {
    private static final String logTag = EsOtpCard.class.getSimpleName();
    private static volatile EsOtpCard instance;

    private EsOtpCard() {
    }

    /**
     * Double-checked locking: the volatile field means another thread never sees a reference to a
     * partly built instance, and the lock makes sure only one instance is created.
     */
    public static EsOtpCard getInstance() {
        if (instance == null) {
            synchronized (EsOtpCard.class) {
                if (instance == null)
                    instance = new EsOtpCard();
            }
        }
        return instance;
    }

    /**
     * Duration accepts only 15, 30, 60 or 120, written as 00 to 03. Time step accepts only 30 or
     * 60, written as 1E or 3C. SHA1 and SHA256 become 01 and 02. Any other value leaves its hex
     * null, and the method then throws EsOtpException(4102).
     */
    public boolean burnConfiguration(String authentication, int timeStepSize, int duration,
                                     HMacAlgorithm algorithm, long time, int strokes)
            throws EsOtpException {
        Logger.logInfo(logTag, "enter burnConfiguration");
        String durationHex = null;
        switch (duration) {
            case 15:
                durationHex = "00";
                break;
            case 30:
                durationHex = "01";
                break;
            case 60:
                durationHex = "02";
                break;
            case 120:
                durationHex = "03";
                break;
			default:
				break;
        }

        String timeStepSizeHex = null;
        switch (timeStepSize) {
            case 30:
                timeStepSizeHex = "1E";
                break;
            case 60:
                timeStepSizeHex = "3C";
                break;
			default:
				break;
        }
        String algorithmStr = null;
        switch (algorithm) {
            case SHA1:
                algorithmStr = "01";
                break;
            case SHA256:
                algorithmStr = "02";
                break;
        }

        Logger.logInfo(logTag, String.format("params: closeTimeOut=%s," +
                "OCRATimeStep=%s," +
                "OCRAAlgorithm=%s", durationHex, timeStepSizeHex, algorithmStr));
        // The clock must fit in unsigned 32 bits, because only the low eight hex digits are sent.
        if (time < 0 || time > 0xffffffffL) {
            throw new EsOtpException(4102);
        }

        if (durationHex == null || timeStepSizeHex == null || algorithmStr == null) {
            throw new EsOtpException(4102);
        }
        // The time step and algorithm are first built into one inner TLV string, such as
        // "0D011E0A0101", which becomes the value of tag 86 with its length byte computed there.
        HashMap<String, String> ocraStringParams = new HashMap<>();
        ocraStringParams.put("0D", timeStepSizeHex);
        ocraStringParams.put("0A", algorithmStr);
        HashMap<String, String> tlvMap = new HashMap<>();
        tlvMap.put("86", ApduUtils.buildTlvString(ocraStringParams));
        tlvMap.put("1F", durationHex);
        // longToHex gives 16 digits and characters 8 to 16 keep the low 32 bits, so 0x60000000
        // becomes "60000000", matching the fixed length 04 of tag 0F.
        tlvMap.put("0F", ApduUtils.longToHex(time).substring(8, 16));

        // -1 leaves the counter overflow threshold untouched
        if (strokes != -1) {
            // && binds before ||, so strokes of 0 or 3 to 15 pass, written as one lower-case byte
            // such as "0f". Anything else, except -1, throws 4102.
            if (strokes == 0 || strokes >= Limits.minAllowed && strokes <= Limits.maxAllowed)
                tlvMap.put("22", ApduUtils.lastByteHex(strokes));
            else
                throw new EsOtpException(4102);
        }
        return updateInfo(0, tlvMap, authentication);
    }

    public boolean burnSeed(String seedHex, String authentication) throws EsOtpException {
        Logger.logInfo(logTag, "enter burnSeed");
        return importKeys(seedHex, authentication, 0);
    }

    /**
     * Returns an empty map when the card read yields nothing. The serial number bytes are decoded
     * with the platform default charset.
     */
    public Map<Integer, String> readSnAndTime() throws EsOtpException {
        Map<Integer, String> result = new HashMap<>();
        ArrayList<Integer> tags = new ArrayList<>();
        tags.add(TLV_TAG_SN);
        tags.add(TLV_TAG_UTC_TIME);
        SparseArray<byte[]> tlvs = readSnAndTime(0, tags);
        if (tlvs == null)
            return result;

        if (tlvs.get(TLV_TAG_SN) != null) {
            String sn = new String(tlvs.get(TLV_TAG_SN));
            result.put(TLV_TAG_SN, sn);
        }

        if (tlvs.get(TLV_TAG_UTC_TIME) != null) {
            // The value is read as unsigned big-endian seconds and scaled to milliseconds. 0x0E10
            // = 3600 renders as 1970-01-01 01:00:00 in UTC.
            long time = Long.parseLong(ApduUtils.bytesToHex(tlvs.get(TLV_TAG_UTC_TIME)), 16);
            time *= 1000;
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(time);
            // Calendar months start at 0, hence the +1. Each field is padded to two digits, but
            // the year is not padded.
            String month = "" + (cal.get(Calendar.MONTH) + 1);
            if (month.length() != 2)
                month = "0" + month;
            String day = "" + cal.get(Calendar.DAY_OF_MONTH);
            if (day.length() != 2)
                day = "0" + day;
            String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
            if (hour.length() != 2)
                hour = "0" + hour;
            String minute = "" + cal.get(Calendar.MINUTE);
            if (minute.length() != 2)
                minute = "0" + minute;
            String second = "" + cal.get(Calendar.SECOND);
            if (second.length() != 2)
                second = "0" + second;
            String timeStr = cal.get(Calendar.YEAR) + "-" + month + "-" + day
                    + " " + hour + ":" + minute + ":" + second;
            result.put(TLV_TAG_UTC_TIME, timeStr);
        }

        return result;
    }
}
