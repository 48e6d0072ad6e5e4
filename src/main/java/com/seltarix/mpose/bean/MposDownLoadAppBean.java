/*
 * Holds the fields of one firmware download reply, cut from its hex text by resolve; the getters
 * return the hex substrings as they are, unconverted.
 */
package com.seltarix.mpose.bean;

/**
 * 固件下载(010C)应答：结果码(2字节) + 包标记(1字节) + 已收偏移(4字节) + 数据包SHA-1(20字节，仅数据包)
 */
public class MposDownLoadAppBean implements java.io.Serializable {

	private String responseCode;
	private String responseStatus;
	private String offset;
	private String sha1;

	public String getResponseCode() {
		return responseCode;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public String getOffset() {
		return offset;
	}

	public String getSha1() {
		return sha1;
	}

	/**
	 * Fewer than 14 hex characters returns false and leaves every field as it was; sha1 is set
	 * only from 54 characters on and otherwise keeps its earlier value.
	 */
	public boolean resolve(String str) {
		if (str == null || str.length() < 14) {
			return false;
		}
		responseCode = str.substring(0, 4);
		responseStatus = str.substring(4, 6);
		offset = str.substring(6, 14);
		if (str.length() >= 54) {
			sha1 = str.substring(14, 54);
		}
		return true;
	}
}
