/*
 * Byte codes 0 to 7 for file classes: the master file, a directory, then the elementary-file kinds
 * (common, private key, fixed-length, variable-length and cyclic records) and the key file.
 * ASPDataConstant inherits them for unqualified use.
 */
package com.seltarix.aspdatastructure;

public interface Enum_FILE_CLASS {

    /**
     * MASTER FILE.
     */
    public final static byte FILE_CLASS_MF                      =0;

    /**
     * 目录,分为DFLST和DFHEX.
     */
    public final static byte FILE_CLASS_DF                      =1;

    /**
     * 公共空间数据文件 可写可读,固定长度,存储公钥文件等.
     */
    public final static byte FILE_CLASS_EF_COMMON               =2;

    /**
     * 私钥文件 PIN通过才可读可写,固定长度,存储PIN等.
     */
    public final static byte FILE_CLASS_EF_PRIVATEKEY           =3;

    /**
     * 定长记录 PIN通过才可读可写,固定长度,存储PIN等.
     */
    public final static byte FILE_CLASS_EF_FIXED_LEN_REC        =4;

    /**
     * 变长记录 PIN通过才可读可写,存储PIN等.
     */
    public final static byte FILE_CLASS_EF_NO_FIXED_LEN_REC     =5;

    /**
     * 循环记录 PIN通过才可读可写,存储日志等.
     */
    public final static byte FILE_CLASS_EF_CYC_REC              =6;

    /**
     * 密钥 PIN通过才可读可写,存储PIN等.
     */
    public final static byte FILE_CLASS_KEY             		=7;

}
