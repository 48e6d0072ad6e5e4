/*
 * Keeps the tag of the request and, for a read, the saved data cut from the reply hex.
 */
package com.seltarix.mpose.bean;

/**
 * 冲正信息(A00A)应答：结果码(2字节)，读取(02)时后跟数据长度(2字节)与保存的数据
 */
public class MposUpdateRushJustInfo implements java.io.Serializable {

	private String tag;
	private String data;

	public MposUpdateRushJustInfo(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public String getData() {
		return data;
	}

	public void resovle(String str) {
		// Only tag "02" sets data; for "0000" "0003" "aabbcc" the length is 3 bytes, so data is
		// "aabbcc", cut short if the reply ends early.
		if ("02".equals(tag) && str.length() >= 8) {
			int len = Integer.parseInt(str.substring(4, 8), 16);
			data = str.substring(8, Math.min(str.length(), 8 + len * 2));
		}
	}
}
