package com.seltarix.aspdatastructure;

/**
 * 枚举类PIN类型.
 *
 */
public interface Enum_DEV_TPTE {
	
	/**
	 * UNIVERSAL KEY ID ON SDCARD.
	 */
	public final static int UK_SDKEYID     =0x40;
	
	/**
	 * UNIVERSAL KEY ID ON SIM.
	 */
	public final static int UK_SIMKEYID    =0x80;
	
	/**
	 * UNIVERSAL KEY ID ON BTH.
	 */
	public final static int UK_BTHKEYID     =0x100;
	/**
	 * ID of HaiKeyItem members with audio key data.
	 */
	public final static int UK_AUDIOKEYID   =0x1000;

	/**
	 * 用户PIN.
	 */
    public final static byte USER_PIN               =(byte)0x00;

    /**
     * 管理员PIN.
     */
    public final static byte SO_PIN                 =(byte)0x01;

}
