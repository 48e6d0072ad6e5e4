package com.seltarix.mpose.bean;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.utils.PubUtils;

import java.io.Serializable;

public class MposInformation implements Serializable{
	
	/**
	 * Declared explicitly so that adding fields does not change the serialized class identity.
	 */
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
	 * Takes the class name from the stack of an exception created once at class load. TAG wraps it
	 * in angle brackets for log lines.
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

	public String getSimCardNo() {
		return simCardID;
	}

	public void setSimCardNo(String simCardID) {
		this.simCardID = simCardID;
	}
	
	/**
	 * The layout is fixed, with sizes in hex chars: 12, 10, 16, 40, 40, 4, 12, 48, 2 and 16, for
	 * 200 in total. Fields are assigned in order, so a short string leaves the earlier ones set.
	 */
	public boolean resolve(String Str) {
		
		boolean blnBoo = true;
		
		try {
			int index = 0;
			//安全芯片编号
			String str1=Str.substring(index, 12);
			SecurityNum = PubUtils.HexToAscci(str1);
			index += 12;
			//子商户号、mPOS终端打印号
			String str2=Str.substring(index, index + 10);
			mPoseTerminalNum = PubUtils.HexToAscci(str2);
			index += 10;
			//设备号
			String str3=Str.substring(index, index + 16);
			DevNum = PubUtils.HexToAscci(str3);
			index += 16;
			//硬件版本号（HardwareVer）
			String str4=Str.substring(index, index + 40);
			HardVerNum = PubUtils.HexToAscci(str4);
			index += 40;
			//固件版本号(KernelVer)
			String str5=Str.substring(index, index + 40);
			FirmVerNum = PubUtils.HexToAscci(str5);
			index += 40;
			//TerApplyVerFrom
			String str6=Str.substring(index, index + 4);
			TerApplyVerFrom = PubUtils.HexToAscci(str6);
			index += 4;
			//ApplyVerNum
			String str7=Str.substring(index, index + 12);
			ApplyVerNum = PubUtils.HexToAscci(str7);
			index += 12;
			//DEVSN
			String str8=Str.substring(index, index + 48);
			// The device serial is logged as raw hex, before it is decoded.
			LogManagerMiddWare.MiddAndTransI(TAG,"DevSN:" + str8);
			DevSN = PubUtils.HexToAscci(str8);
			index += 48;
			//Pi
			String str9=Str.substring(index, index + 2);
			// Pi is kept as its raw two hex chars, not decoded to text.
			Pi = str9;
			index += 2;
			//HardState
			String str10=Str.substring(index, index + 16);
			// HardState is an 8-byte value converted with bcd2String instead of being decoded as
			// text.
			HardState = PubUtils.bcd2String(str10);
		}
		
		catch (Exception e) {
			e.printStackTrace();
			blnBoo = false;
		}
		
		return blnBoo;
	}	
}
