package com.seltarix.aspdatastructure;

/**
 * 操作设备的产品信息,包括序列号，生产日期(YYMMDD)等.
 */
public class Device_Info {
	/**
	 * 设备生产商ID.
	 */
	public  int nVenderID;
	/**
	 * 设备类型号.
	 */
	public  int nProductID;
	/**
	 * 最大支持的算法加密掩码.
	 */
	public  int nMask;
	/**
	 * 设备序列号.
	 */
	public  String sSerialNumber;
	/**
	 * 设备生产日期YYMMDD.
	 */
	public  String sProduceDate;
	/**
	 * 保留字段.
	 */
	public  String sReserved;
    
    /**
     * 产品加密算法类型.
     */
    public  byte  bAlg;

}
