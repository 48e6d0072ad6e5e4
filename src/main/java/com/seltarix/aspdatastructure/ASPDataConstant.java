/*
 * Collects the library's shared numeric constants. Through its four super-interfaces it also
 * brings in the device, PIN, file-class, cipher-direction and algorithm codes. Any class that
 * implements it, as R_RSA_Public_Key does, can use all of them unqualified.
 */
package com.seltarix.aspdatastructure;

public interface ASPDataConstant extends Enum_DEV_TPTE,Enum_FILE_CLASS, Encrypt_Type, ALGO_TYPE {

    public final static int RANDOM_BLOCK_LEN = 16;

    /**
     * 普通容器信息长度.
     */
    public final static int CONTAINER_DATA_LEN = 76;

    /**
     * 容器名称长度.
     */
    public final static int CONTAINER_NAME_LEN = 64;

    /**
     * PIN lengths run from HB_MIN_PIN_LENGTH to HB_MAX_PIN_LENGTH, so 2 to 8 characters inclusive.
     */
    public final static int HB_MAX_PIN_LENGTH = 8;
    public final static int HB_MIN_PIN_LENGTH = 2;

    /**
     * 根目录下面公共EF数量上限.
     */
    public final static int MAX_FILE_COUNT = 248;

    public final static int COMMAND_MAX_LEN = 1024;

    public final static int REPLY_MAX_LEN = 1024;

    /**
     * Zero means success; each failure code shares the 0x1000000 high part and differs only in the
     * low digit.
     */
    public final static int USC_SUCCESS = 0x00000000;

    public final static int USC_NOT_SUPPORTED = 0x10000001;

    public final static int USC_NOT_IMPLEMENTED = 0x10000002;

    public final static int USC_INVALID_PARAMETER = 0x10000003;

    public final static int USC_NOT_ENOUGH_MEMORY = 0x10000004;

    public final static int USC_TRANSACTION_ERROR = 0x10000005;

    public final static int USC_BUFFER_SMALL = 0x1000000C;

    public final static int USC_RANGE_OVERFLOW = 0x1000000D;

    public final static int USC_PRIVATE_KEY_SIZE_ERR = 0x1000000E;

    public final static int ASP_SPEC_VERSION_MAJOR = 1;

    public final static int ASP_SPEC_VERSION_MINOR = 0;

    public final static int ASP_LIB_VERSION_MAJOR = 1;

    public final static int ASP_LIB_VERSION_MINOR = 0;

    /**
     * 设备从复位到可以从设备接受响应的数据时间(单位微妙).
     */
    public final static int MAX_APDU = 500;

    /**
     * APDU命令最大数据长度.
     */
    public final static int APDU_MAXLEN = 1024;

    /**
     * 互斥等待时间.
     */
    public final static int MUTEX_WAIT_TIME = 30000000;

    /**
     * 读命令最大一次性读取的长度.
     */
    public final static int READ_DATA_LEN = 100;

    /**
     * 写命令最大一次性写入的长度.
     */
    public final static int WRITE_DATA_LEN = 255;

    public final static int MAX_CONTAINER_DATA_LEN = 228;
    public final static int MAX_RSA_MODULUS_BITS = 2048;
    /**
     * Rounds bits up to whole bytes: (2048 + 7) / 8 = 256. R_RSA_Public_Key sizes both its modulus
     * and exponent arrays to this.
     */
    public final static int MAX_RSA_MODULUS_LEN = ((MAX_RSA_MODULUS_BITS + 7) / 8);
    public final static int MAX_RSA_PRIME_BITS = 1024;
    /**
     * (1024 + 7) / 8 = 128 bytes for one RSA prime.
     */
    public final static int MAX_RSA_PRIME_LEN = ((MAX_RSA_PRIME_BITS + 7) / 8);
    public final static int DIGESTDATABLOCK = 0x40;

    /**
     * These hex literals exceed Integer.MAX_VALUE, so as ints they hold negative values; test them
     * by equality, not by sign or ordering.
     */
    public final static int ASP_INVALID_PARAMETER = 0x8000000E;

    public final static int ASP_UNKNOW_ERROR = 0x8000000f;

}
