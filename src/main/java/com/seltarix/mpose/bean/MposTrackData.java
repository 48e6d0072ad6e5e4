/*
 * Serializable holder for values taken from a card read: an account string, terminal time, random
 * value, owner name, and several cipher and MAC strings. Each field has a plain getter and setter,
 * with no checking or conversion.
 */
package com.seltarix.mpose.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and adding or
 * renaming members changes it.
 */
public class MposTrackData implements Serializable{

	private String account;
	private String termilTime;
	private String random;
	private String ownerName;
	/**
	 * The capitalised field name differs from the setter parameter cipher, so the unqualified
	 * assignment in setCipher targets this field.
	 */
	private String Cipher;
	private String contentCipher;
	private String encryptDataCipher;
	private String dataMac;
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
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
	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public String getCipher() {
		return Cipher;
	}
	public void setCipher(String cipher) {
		Cipher = cipher;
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
