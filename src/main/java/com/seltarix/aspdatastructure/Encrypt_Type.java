/*
 * Byte codes for the cipher direction: 0 encrypts, 1 decrypts.
 */
package com.seltarix.aspdatastructure;

public interface Encrypt_Type {
    /**
     * 加密动作.
     */
    public final static byte ET_ENCRYPT = (byte)0;

    /**
     * 解密动作.
     */
    public final static byte ET_DECRYPT = (byte)1;

}
