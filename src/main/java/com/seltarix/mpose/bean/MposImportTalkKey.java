/*
 * Parses an externally imported key reply. After a 4-hex-char prefix come devSn (8 bytes, decoded
 * to text), AUK (16 bytes, raw hex) and checkValue (8 bytes, raw hex).
 */
package com.seltarix.mpose.bean;

import com.seltarix.utils.PubUtils;

/**
 * 外部导入AUK
 */
public class MposImportTalkKey implements java.io.Serializable {

	private String devSn;
	private String AUK;
	private String checkValue;

	public String getDevSn() {
		return devSn;
	}

	public void setDevSn(String devSn) {
		this.devSn = devSn;
	}

	public String getAUK() {
		return AUK;
	}

	public void setAUK(String aUK) {
		AUK = aUK;
	}

	public String getCheckValue() {
		return checkValue;
	}

	public void setCheckValue(String checkValue) {
		this.checkValue = checkValue;
	}

	public void resolve(String str) {

		// The input must be at least 68 chars (4+16+32+16). There is no catch, so a shorter string
		// throws StringIndexOutOfBoundsException to the caller.
		int index = 4;

		devSn = str.substring(index, index + 16);
		devSn = PubUtils.HexToAscci(devSn);
		index += 16;

		AUK = str.substring(index, index + 32);

		index += 32;
		checkValue = str.substring(index, index + 16);

	}

}
