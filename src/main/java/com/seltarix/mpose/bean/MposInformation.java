/*
 * Parses a device information reply, given as a hex string, into security-chip, terminal, version,
 * serial and hardware-state fields. Most fields are decoded with HexToAscci, Pi stays raw and
 * HardState goes through bcd2String. The log tag is built once, when the class loads, and resolve
 * uses it to log the raw device serial.
 */
package com.seltarix.mpose.bean;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.utils.PubUtils;

import java.io.Serializable;

public class MposInformation implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	//安全芯片序列号	
	private String SecurityNum;	
	//子商户号、mPOS终端打印号
	private String mPoseTerminalNum;	
	//设备号
	private String DevNum;
	//硬件版本号
	private String HardVerNum;	
	//固件版本号
	private String FirmVerNum;	
	//外围终端接入应用版本
	private String TerApplyVerFrom;	
	//外围终端接入应用版本号
	private String ApplyVerNum;	
	//设备序列号
	private String DevSN;	
	//是否外接打印
	private String Pi;	
	//硬件状态
	private String HardState;

	private String pinPadSerialNo;
	private String simCardID;
	
	/**
	 * The top frame of a new exception's stack trace belongs to this class's static initializer.
	 * So CLASS_NAME is this class's fully qualified name, and TAG wraps it in angle brackets.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
    protected static String TAG = "<"+CLASS_NAME+">";
	
	
	
	public String getHardVerNum() {
		return HardVerNum;
	}

	public void setHardVerNum(String hardVerNum) {
		HardVerNum = hardVerNum;
	}

	public String getFirmVerNum() {
		return FirmVerNum;
	}

	public void setFirmVerNum(String firmVerNum) {
		FirmVerNum = firmVerNum;
	}

	public String getTerApplyVerFrom() {
		return TerApplyVerFrom;
	}

	public void setTerApplyVerFrom(String terApplyVerFrom) {
		TerApplyVerFrom = terApplyVerFrom;
	}

	public String getApplyVerNum() {
		return ApplyVerNum;
	}

	public void setApplyVerNum(String applyVerNum) {
		ApplyVerNum = applyVerNum;
	}

	public String getDevSN() {
		return DevSN;
	}

	public void setDevSN(String devSN) {
		DevSN = devSN;
	}

	public String getPi() {
		return Pi;
	}

	public void setPi(String pi) {
		Pi = pi;
	}

	public String getHardState() {
		return HardState;
	}

	public void setHardState(String hardState) {
		HardState = hardState;
	}

	public String getSecurityNum() {
		return SecurityNum;
	}

	public void setSecurityNum(String securityNum) {
		SecurityNum = securityNum;
	}

	public String getmPoseTerminalNum() {
		return mPoseTerminalNum;
	}

	public void setmPoseTerminalNum(String mPoseTerminalNum) {
		this.mPoseTerminalNum = mPoseTerminalNum;
	}

	public String getDevNum() {
		return DevNum;
	}

	public void setDevNum(String devNum) {
		this.DevNum = devNum;
	}

	public String getPinPadSerialNo() {
		return pinPadSerialNo;
	}

	public void setPinPadSerialNo(String pinPadSerialNo) {
		this.pinPadSerialNo = pinPadSerialNo;
	}

	/**
	 * These accessors are named SimCardNo but read and write simCardID, so JavaBeans-style mapping
	 * sees a simCardNo property.
	 */
	public String getSimCardNo() {
		return simCardID;
	}

	public void setSimCardNo(String simCardID) {
		this.simCardID = simCardID;
	}
	
	/**
	 * The layout is ten fixed-width fields totalling 200 hex chars (100 bytes), read in order with
	 * no length prefixes. Any field shorter than expected shifts every field after it.
	 */
	public boolean resolve(String Str) {
		
		boolean blnBoo = true;
		
		try {
			int index = 0;
			//安全芯片编号
			SecurityNum = PubUtils.HexToAscci(Str.substring(index, 12));
			index += 12;
			//子商户号、mPOS终端打印号
			mPoseTerminalNum = PubUtils.HexToAscci(Str.substring(index, index + 10));
			index += 10;
			//设备号
			DevNum = PubUtils.HexToAscci(Str.substring(index, index + 16));
			index += 16;
			//硬件版本号（HardwareVer）
			HardVerNum = PubUtils.HexToAscci(Str.substring(index, index + 40));
			index += 40;
			//固件版本号(KernelVer)
			FirmVerNum = PubUtils.HexToAscci(Str.substring(index, index + 40));
			index += 40;
			//TerApplyVerFrom
			TerApplyVerFrom = PubUtils.HexToAscci(Str.substring(index, index + 4));
			index += 4;
			//ApplyVerNum
			ApplyVerNum = PubUtils.HexToAscci(Str.substring(index, index + 12));
			index += 12;
			//DEVSN
			String devSnHex=Str.substring(index, index + 48);
			// Logs the 48-char hex form of the device serial before it is decoded.
			LogManagerMiddWare.MiddAndTransI(TAG,"DevSN:" + devSnHex);
			DevSN = PubUtils.HexToAscci(devSnHex);
			index += 48;
			//Pi
			// Pi is kept as its raw two hex chars, not decoded to text.
			Pi = Str.substring(index, index + 2);
			index += 2;
			//HardState
			// HardState is an 8-byte value converted with bcd2String instead of being decoded as
			// text.
			HardState = PubUtils.bcd2String(Str.substring(index, index + 16));
		}
		
		catch (Exception e) {
			// A short or malformed string leaves the earlier fields updated, leaves the later
			// fields unchanged, and returns false.
			e.printStackTrace();
			blnBoo = false;
		}
		
		return blnBoo;
	}	
}
