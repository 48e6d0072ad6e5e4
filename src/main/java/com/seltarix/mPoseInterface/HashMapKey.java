/*
 * String constants that name the keys of the HashMap<String, String> objects passed through the
 * SDK methods and their callbacks. The callbacks' onSuccess docs name CHARGEBACKINFO as one such
 * key. Code that writes a map entry and code that reads it must use the same constant. Map lookups
 * are case-sensitive, and several values differ in case from their constant names: resultDescribe
 * is "describe", PIK is "pik" and CONSUME is "consume".
 */
package com.seltarix.mPoseInterface;

public interface HashMapKey {
	
	public static final String CONSUME = "consume";// 消费

	public static final String CONSUMECANCEL = "consumeCancel";// 撤销

	/**
	 * ReqSn, ReqDt and ReqTm are keyed by exactly their own names, so the constant and the literal
	 * string match character for character.
	 */
	public static final String ReqSn = "ReqSn";
	public static final String ReqDt = "ReqDt";
	public static final String ReqTm = "ReqTm";

	public static final String TerNo = "TerNo";// 终端号
	public static final String FirmwareVersion = "FirmwareVersion";// 固件版本号
	public static final String SmallDenseLines = "SmallDenseLines";

	/**
	 * The value is "QpbocMark", which is cased differently from the constant QPBOCMARK, so a
	 * lookup with the literal "QPBOCMARK" would miss this entry.
	 */
	public static final String QPBOCMARK = "QpbocMark";// QPBOC标志

	public static final String PIK = "pik";
	public static final String MAK = "mak";
	public static final String TDK = "tdk";

	public static final String DEVICESN = "DEVICESN";// 设备序列号

	public static final String RN1 = "RN1";// 请求报文中的RN
	public static final String RN1ENCRYPT = "RN1ENCRYPT";

	public static final String RN2 = "RN2";// 设备返回的RN
	public static final String RN2ENCRYPT = "RN2ENCRYPT";

	public static final String MAINKEY = "MAINKEY";

	public static final String resultDescribe = "describe";
	/**
	 * Each FieldN key is "field" followed by the field number in lower case; for example, Field35
	 * is "field35". Only the numbers listed here have keys, so any other field needs a new
	 * constant.
	 */
	public static final String Field2 = "field2";// 卡号
	public static final String Field4 = "field4";// 交易金额
	public static final String Field11 = "field11";// 流水号
	public static final String Field14 = "field14";// 有效期
	public static final String Field18 = "field18";// 行业号 (MCC)码
	public static final String Field22 = "field22";// pos端的输入方式
	public static final String Field23 = "field23";
	public static final String Field25 = "field25";// 服务点条件码
	public static final String Field26 = "field26";
	public static final String Field32 = "field32";// 受理机构标识代码
	public static final String Field33 = "field33";// 发送机构标识代码
	public static final String Field35 = "field35";// 2磁道数据(参考ISO8583定义)
	public static final String Field37 = "field37";
	public static final String Field41 = "field41";// 受卡机终端标识码
	public static final String Field42 = "field42";// 受卡方标识码（商户号）
	public static final String Field48 = "field48";
	public static final String Field49 = "field49";
	public static final String Field52 = "field52";// PIN
	public static final String Field53 = "field53";
	public static final String Field54 = "field54";
	public static final String Field55 = "field55";// Emv数据
	public static final String Field60 = "field60";
	public static final String Field61 = "field61";
	public static final String Field70 = "field70";
	public static final String Field90 = "field90";
	public static final String Field100 = "field100";
	public static final String Field122 = "field122";
	public static final String Field128 = "field128";

	public static final String NeedDownCount = "NeedDownCount";// 需要下载的数量
	public static final String TRADETYPE = "TRADETYPE";

	/**
	 * The value "chargebackinfo" is the key the callbacks tell callers to check for a chargeback
	 * packet, so it must stay in step with those docs.
	 */
	public static final String CHARGEBACKINFO = "chargebackinfo";// 冲正信息
	public static final String RspCode = "RspCode";
	public static final String ChannelDt = "ChannelDt";
	public static final String ChannelTm = "ChannelTm";
	
	public static final String NoPINMark = "NoPINMark";	// 免密标志
	public static final String NoSignMark = "NoSignMark";	// 免签标志

}
