package com.seltarix.aspdatastructure;

/**
 * 该RSA公钥结构与标准Cryptoki库RSA公钥结构兼容.
 * 
 *
 */
public class R_RSA_Public_Key implements ASPDataConstant {
    /**
     * RSA公钥ID 值.
     */
    public int nPubKeyID;
    
    /**
     * 模长度（bit）1024、2048..
     */
    public short bits;
    
    /**
     * RSA公钥的modulus.
     */
    public byte[] modulus     = new byte[MAX_RSA_MODULUS_LEN];
    
    /**
     * RSA公钥的exponent.
     */
    public byte[] exponent    = new byte[MAX_RSA_MODULUS_LEN];
}
