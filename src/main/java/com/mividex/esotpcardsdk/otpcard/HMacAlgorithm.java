/*
 * Hash choice for burnConfiguration, which writes SHA1 as 01 and SHA256 as 02.
 */
package com.mividex.esotpcardsdk.otpcard;

public enum HMacAlgorithm {
    SHA1, SHA256
}
