/*
 * Serializable record of one attached device's identity, state and session data. The constructor
 * marks it invalid with no handle, and other fields keep Java defaults apart from iRevered1 and
 * shakeHandStr.
 */
package com.seltarix.tspdatastructure;

import java.io.Serializable;

public class DEVICE implements Serializable {
	public int iVersion;			//版本号
	public int iRefCount;			//引用计数
	public int iType;				//设备类型
	public int iState;				//设备状态
	public String strAtr;				//Atr字符串
	public int iAtrLen;				//Atr长度
	/**
	 * Serialization writes this field too, so it must be null or Serializable whenever a DEVICE is
	 * serialized.
	 */
	public Object hHandle;			//句柄
	public String strDeviceName;		//设备名
	public int iInUse;				//内部使用
	public int iFlags;				//标志
	public String strDevicePath;		//路径
	public int iRevered1;			//保留字段1
	public int iRevered2;			//保留字段2
	public boolean bValid;       	
	public String strDeviceInfo;
	public boolean bInSecurityMode;
	public String strSessionKey;
	public int productType;          /// 产品类型
	public String szKeySerialNumber; /// 序列号
	public String shakeHandStr = "BBBBBBBBBB";

	public DEVICE(){
		bValid = false;
		hHandle = null;
		iRevered1 = 1;
	}
}
