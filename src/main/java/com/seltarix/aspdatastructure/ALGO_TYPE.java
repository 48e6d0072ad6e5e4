/*
 * Byte codes 0 to 5 that select a cipher algorithm, with ALGO_TYPE_NULL last; ASPDataConstant
 * inherits them, so implementers use them unqualified.
 */
package com.seltarix.aspdatastructure;

public interface ALGO_TYPE {
    public final static byte ALGO_TYPE_DES                  =(byte)0;
    public final static byte ALGO_TYPE_3DES                 =(byte)1;
    public final static byte ALGO_TYPE_SSF33               =(byte)2;
    public final static byte ALGO_TYPE_SCB2_COMMON          =(byte)3;
    public final static byte ALGO_TYPE_SCB2_SPECIAL         =(byte)4;
    public final static byte ALGO_TYPE_NULL                 =(byte)5;
}
