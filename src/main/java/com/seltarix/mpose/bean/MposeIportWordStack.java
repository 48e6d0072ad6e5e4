/*
 * Stores the reply text after the first 4 hex characters, or an empty string when nothing follows
 * them.
 */
package com.seltarix.mpose.bean;

/**
 * 字库下载(A009)应答：结果码(2字节)后为设备返回的数据
 */
public class MposeIportWordStack implements java.io.Serializable {

	private String tag;
	private String data;

	public MposeIportWordStack(String tag) {
		this.tag = tag;
	}

	public void resolve(String str) {
		data = str.length() > 4 ? str.substring(4) : "";
	}
}
