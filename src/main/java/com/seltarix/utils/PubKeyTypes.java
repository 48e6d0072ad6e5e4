/*
 * Defines key-type identifiers as interface constants, which are implicitly public static final,
 * each a different single bit.
 */
package com.seltarix.utils;

public interface PubKeyTypes {

    //keyID of SimTK data
    static final int UK_SDKEYID =   0x00000040;
    static final int UK_SIMKEYID =  0x00000080;

    /**
     * Because each constant is a single bit, a mask can combine types: UK_BTHKEYID | UK_BLEKEYID
     * is 0x00040100, and & tests for one type.
     */
    static final int UK_BTHKEYID =                 0x00000100;
    static final int UK_AUDIOKEYID =               0x00001000;
    static final int UK_OTGKEYID =                 0x00010000;
    static final int UK_WIFIKEYID =                0x00020000;
    static final int UK_BLEKEYID =                 0x00040000;
    static final int UK_NFCKEYID =                 0x00080000;
    
}
