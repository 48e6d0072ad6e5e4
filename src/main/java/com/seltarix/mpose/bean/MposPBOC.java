/*
 * Serializable holder for the data a card transaction sends online. It holds field 55 both as a
 * string and as a tag-to-value map, plus PIN state and cipher, encrypted data and its ciphers, a
 * MAC, and no-PIN and no-signature marks. It has no parsing; callers fill every field through
 * setters, and each field stays null until then.
 */
package com.seltarix.mpose.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 卡交易上送联机交易信息
 * 
 */
public class MposPBOC implements Serializable{

	/**
	 * Stored and returned exactly as given. No method in this class reads or derives it.
	 */
	private String secondStr;
	/**
	 * 55数据域转换为map
	 */
	private HashMap<String, String> dataTLV;
	/**
	 * Nothing here keeps dataTLVStr and the dataTLV map in step, so a caller that changes one must
	 * update the other.
	 */
	private String dataTLVStr;

	/**
	 * Set only by callers. Unlike MposPBOCAuth, this class never checks the code for "00".
	 */
	private String resultCode;
	private String detailIndex;
	private String termilTime;
	private String random;
	private String inPutPinState;
	private String pinCipher;
	private String encryptData;
	
	private String contentCipher;
	
	private String encryptDataCipher;
	
	private String dataMac;

	/**
	 * noPINMark and noSignMark are plain strings with no defaults. Their values are whatever the
	 * caller supplies.
	 */
	private String noPINMark;
	private String noSignMark;


	public String getSecondStr() {
		return secondStr;
	}

	public void setSecondStr(String secondStr) {
		this.secondStr = secondStr;
	}


	public String getNoPINMark() {
		return noPINMark;
	}

	public void setNoPINMark(String noPINMark) {
		this.noPINMark = noPINMark;
	}

	public String getNoSignMark() {
		return noSignMark;
	}

	public void setNoSignMark(String noSignMark) {
		this.noSignMark = noSignMark;
	}



	public HashMap<String, String> getDataTLV() {
		return dataTLV;
	}

	/**
	 * The map reference is stored as given, so changes made by the caller after this call also
	 * show through getDataTLV.
	 */
	public void setDataTLV(HashMap<String, String> dataTLV) {
		this.dataTLV = dataTLV;
	}
	
	public String getDataTLVStr() {
		return dataTLVStr;
	}

	public void setDataTLVStr(String dataTLVStr) {
		this.dataTLVStr = dataTLVStr;
	}




	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getDetailIndex() {
		return detailIndex;
	}

	public void setDetailIndex(String detailIndex) {
		this.detailIndex = detailIndex;
	}

	public String getTermilTime() {
		return termilTime;
	}

	public void setTermilTime(String termilTime) {
		this.termilTime = termilTime;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public String getInPutPinState() {
		return inPutPinState;
	}

	public void setInPutPinState(String inPutPinState) {
		this.inPutPinState = inPutPinState;
	}

	public String getPinCipher() {
		return pinCipher;
	}

	public void setPinCipher(String pinCipher) {
		this.pinCipher = pinCipher;
	}

	public String getEncryptData() {
		return encryptData;
	}

	public void setEncryptData(String encryptData) {
		this.encryptData = encryptData;
	}

	public String getContentCipher() {
		return contentCipher;
	}

	public void setContentCipher(String contentCipher) {
		this.contentCipher = contentCipher;
	}

	public String getEncryptDataCipher() {
		return encryptDataCipher;
	}

	public void setEncryptDataCipher(String encryptDataCipher) {
		this.encryptDataCipher = encryptDataCipher;
	}

	public String getDataMac() {
		return dataMac;
	}

	public void setDataMac(String dataMac) {
		this.dataMac = dataMac;
	}
	
	
	

}
