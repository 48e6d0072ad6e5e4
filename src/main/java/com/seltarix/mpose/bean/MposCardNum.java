/*
 * Plain serializable holder for card-number data: terminal time, a random value, encrypted data
 * with two cipher forms, and a MAC. It has no parsing or logic; each field starts as null and is
 * read and written only through its getter/setter pair.
 */
package com.seltarix.mpose.bean;

import java.io.Serializable;

/**
 * 卡号
 *
 */
public class MposCardNum implements Serializable{
	
	/**
	 * The getter and setter keep the spelling termilTime, so JavaBeans-style mapping sees the
	 * property under that name.
	 */
	private String termilTime;
	private String random;
	
	private String encryptData;
	
	private String contentCipher;
	
	private String encryptDataCipher;
	
	private String dataMac;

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
