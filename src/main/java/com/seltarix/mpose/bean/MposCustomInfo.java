/*
 * Parses a device status reply, given as a hex string, into activation, key index, registration,
 * serial, batch, terminal and firmware fields. resolve and resolveUnionPay read different
 * fixed-width layouts into the same fields and return false on any parse failure. Both methods
 * read a key index only when the device reports itself activated, so every later offset depends on
 * that check.
 */
package com.seltarix.mpose.bean;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.utils.PubUtils;

public class MposCustomInfo implements java.io.Serializable {

	private String activiteStatus;
	private String keyIndex;
	private String registedStatus;
	private String chargeBackStatus;
	private String serialNumber;
	private String batchNumber;
	private String terminalCode;
	private String cosVerison;
	
	public String getActiviteStatus() {
		return activiteStatus;
	}
	public void setActiviteStatus(String activiteStatus) {
		this.activiteStatus = activiteStatus;
	}
	public String getKeyIndex() {
		return keyIndex;
	}
	public void setKeyIndex(String keyIndex) {
		this.keyIndex = keyIndex;
	}
	public String getRegistedStatus() {
		return registedStatus;
	}
	public void setRegistedStatus(String registedStatus) {
		this.registedStatus = registedStatus;
	}
	public String getChargeBackStatus() {
		return chargeBackStatus;
	}
	public void setChargeBackStatus(String chargeBackStatus) {
		this.chargeBackStatus = chargeBackStatus;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getBatchNumber() {
		return batchNumber;
	}
	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}
	public String getTerminalCode() {
		return terminalCode;
	}
	public void setTerminalCode(String terminalCode) {
		this.terminalCode = terminalCode;
	}
	
	public String getCosVerison() {
		return cosVerison;
	}
	public void setCosVerison(String cosVerison) {
		this.cosVerison = cosVerison;
	}
	/**
	 * The UnionPay layout has no charge-back status or firmware version, and it keeps terminalCode
	 * as raw hex. When activated, it needs 40 hex chars (4+4+4+6+6+16), or 36 when not activated.
	 */
	public boolean resolveUnionPay(String strHex){

		boolean blnBoo = true;

		int index = 0;
		try {

			activiteStatus = strHex.substring(index, index + 4);
			activiteStatus = PubUtils.HexToAscci(activiteStatus);
			index += 4;
			//已激活时才带有密钥索引
			if("01".equals(activiteStatus)){
				// The "01" check runs on the HexToAscci result, not on the raw hex. When it fails,
				// keyIndex is not read and keeps its old value, and registedStatus is read from
				// offset 4 instead of 8.
				keyIndex = strHex.substring(index, index + 4);
				keyIndex = PubUtils.HexToAscci(keyIndex);
				index += 4;	
			}

			registedStatus = strHex.substring(index, index + 4);
			registedStatus = PubUtils.HexToAscci(registedStatus);
			index += 4;

			// Serial and batch numbers are 3 bytes each (6 hex chars) and are kept as raw hex, not
			// decoded.
			serialNumber = strHex.substring(index, index + 6);
			index += 6;

			batchNumber = strHex.substring(index, index + 6);
			index += 6;

			terminalCode = strHex.substring(index, index + 16);

		} 
		catch (Exception e) {
			e.printStackTrace();
			blnBoo = false;
		}

		return blnBoo;
	}
	
	/**
	 * The full layout is four 2-byte status fields, two 3-byte numbers, an 8-byte terminal code
	 * and a 20-byte firmware version. That is 84 hex chars when activated and 80 when not.
	 */
	public boolean resolve(String strHex){
		
		boolean blnBoo = true;
		
		int index = 0;		
		try {		
			
			activiteStatus = strHex.substring(index, index + 4);
			activiteStatus = PubUtils.HexToAscci(activiteStatus);
			index += 4;
			//已激活时才带有密钥索引
			if("01".equals(activiteStatus)){
				keyIndex = strHex.substring(index, index + 4);
				keyIndex = PubUtils.HexToAscci(keyIndex);
				index += 4;	
			}
			
			registedStatus = strHex.substring(index, index + 4);
			registedStatus = PubUtils.HexToAscci(registedStatus);
			index += 4;
			
			chargeBackStatus = strHex.substring(index, index + 4);
			chargeBackStatus = PubUtils.HexToAscci(chargeBackStatus);
			index += 4;
			
			serialNumber = strHex.substring(index, index + 6);
			index += 6;
			
			batchNumber = strHex.substring(index, index + 6);
			index += 6;
			
			terminalCode = strHex.substring(index, index + 16);
			terminalCode = PubUtils.HexToAscci(terminalCode);
			index += 16;
			
			cosVerison = strHex.substring(index, index + 40);
			cosVerison = PubUtils.HexToAscci(cosVerison);

			// Logs the decoded firmware version. This is reached only if every earlier field
			// parsed.
			LogManagerMiddWare.MiddAndTransI("MposCustomInfo", "固件版本号为====="+cosVerison);
		} 
		catch (Exception e) {
			// Fields assigned before the failure keep their new values, so the object can be
			// partly updated when the method returns false.
			e.printStackTrace();
			blnBoo = false;
		}
		
		return blnBoo;
	}
	
	
	
}
