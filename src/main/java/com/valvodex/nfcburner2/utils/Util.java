package com.valvodex.nfcburner2.utils;

import android.content.Context;
import android.net.Uri;

import com.mividex.esotpcardsdk.otpcard.ApduUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * The Base32 secret of an otpauth:// URI as a hex seed; null for any other text or a missing
     * or invalid secret.
     */
    public static QrCodeInfo parseQRCodeData(String data) {
        Uri uri = Uri.parse(data);
        if (!"otpauth".equalsIgnoreCase(uri.getScheme()) || !uri.isHierarchical()) {
            return null;
        }
        String secret = uri.getQueryParameter("secret");
        if (!Base32Validator.isValidBase32(secret)) {
            return null;
        }
        return new QrCodeInfo(ApduUtils.bytesToHex(Base32.decode(secret)));
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /**
     * Seconds since the epoch of a yyyyMMddHHmmss UTC time, or -1 when it is not one.
     */
    public static long parseDateToSecUTCTimeStamp(String date) {
        try {
            return utcFormat().parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return -1;
        }
    }

    public static String getCurrentUTCDate() {
        return utcFormat().format(new Date());
    }
}
