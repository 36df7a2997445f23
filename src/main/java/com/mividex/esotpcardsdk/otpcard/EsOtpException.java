package com.mividex.esotpcardsdk.otpcard;

import com.mividex.esotpcardsdk.nfc.NfcException;

/**
 * A card operation's failure. Codes 1 and 2 come from the NFC link, 3 and 4 from the connection,
 * 4097..4105 from the SDK's checks and the card's status words, and 0x10C0 + n from status word
 * 63Cn: a wrong key with n tries left.
 */
public class EsOtpException extends NfcException {

    public EsOtpException(int errorCode) {
        super(errorCode);
    }

    public String getErrorMsg() {
        int code = getErrorCode();
        switch (code) {
            case 1:
                return "Communication with the token failed";
            case 2:
                return "The token is not connected";
            case 3:
                return "The token's OTP application could not be selected";
            case 4:
                return "Too many failed connection attempts";
            case 4097:
                return "The customer key is empty";
            case 4098:
                return "The token reported an internal error";
            case 4099:
                return "The seed is empty";
            case 4100:
                return "The seed length is not valid";
            case 4101:
                return "The seed is not a hex string";
            case 4102:
                return "A configuration parameter is not valid";
            case 4103:
                return "The token is locked: no tries left";
            case 4104:
                return "Authentication with the token failed";
            case 4105:
                return "The slot is not valid";
            default:
                if ((code & ~0xF) == 0x10C0) {
                    return "Wrong customer key, " + (code & 0xF) + " tries left";
                }
                return "Unknown error " + code;
        }
    }
}
