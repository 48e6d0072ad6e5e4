/*
 * Carries device-activation data in both directions. resolve or resolveForUnionPay parses a device
 * reply into the serial number and random values. putMapBody or putMapBodyUnionPay then writes
 * request fields into a caller's map. The tag string selects the behaviour: "00" parses the reply
 * and sends the random values, and "01" sends fixed field70/field122 values.
 */
package com.seltarix.mpose.bean;

import com.seltarix.utils.PubUtils;

import java.util.HashMap;

public class MposActiveDev implements java.io.Serializable {

	private String tag;
	private String devSn;
	private String RN1;
	private String RN1Ecode;
	private String RN2;

	public MposActiveDev(String tag) {
		super();
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDevSn() {
		return devSn;
	}

	public void setDevSn(String devSn) {
		this.devSn = devSn;
	}

	public String getRN1() {
		return RN1;
	}

	public void setRN1(String rN1) {
		RN1 = rN1;
	}

	public String getRN1Ecode() {
		return RN1Ecode;
	}

	public void setRN1Ecode(String rN1Ecode) {
		RN1Ecode = rN1Ecode;
	}

	public String getRN2() {
		return RN2;
	}

	public void setRN2(String rN2) {
		RN2 = rN2;
	}

	public void resolveForUnionPay(String str) {

		// Both parsers skip a 4-hex-char (2-byte) prefix and do nothing unless tag is "00". Here
		// devSn is 24 bytes, decoded from 48 hex chars, and RN1 is 16 bytes kept as 32 hex chars.
		int index = 4;
		if ("00".equals(tag)) {
			devSn = str.substring(index, index + 48);
			devSn = PubUtils.HexToAscci(devSn);
			index += 48;

			RN1 = str.substring(index, index + 32);

		}

	}

	public void resolve(String str) {

		// This layout is four 8-byte fields (16 hex chars each) after the prefix. devSn is decoded
		// to text and the three random values stay hex, so the input needs at least 68 chars. No
		// catch exists, so a short input throws to the caller.
		int index = 4;
		if ("00".equals(tag)) {
			devSn = str.substring(index, index + 16);
			devSn = PubUtils.HexToAscci(devSn);
			index += 16;

			RN1 = str.substring(index, index + 16);
			index += 16;

			RN1Ecode = str.substring(index, index + 16);
			index += 16;

			RN2 = str.substring(index, index + 16);
		}

	}

	public void putMapBodyUnionPay(HashMap<String, String> map, String date) {

		String tradetype = "";

		if ("00".equals(tag)) {
			tradetype = "89904";
			String valueString = RN1;//field61=RN1
			map.put("field61", valueString);
		} else if ("01".equals(tag)) {
			tradetype = "89903";
			String valueString = "101";
			map.put("field70", valueString);

			 valueString = "000006000300000000000010100000";
			 map.put("field122", valueString);
		}

		String valueString = tradetype + "                 " + "127.0.0.0"
				+ "      " + date;

		map.put("field60", valueString);
	}

	public void putMapBody(HashMap<String, String> map, String date) {

		String tradetype = "";

		if ("00".equals(tag)) {
			tradetype = "89904";
			// Joins three 16-char hex values into 48 chars and uppercases them. Unlike the
			// UnionPay variant, this method also writes a TRADETYPE entry.
			String valueString = RN1 + RN1Ecode + RN2;//field61=RN1+RN1CODE+RN2
			map.put("field61", valueString.toUpperCase());
			map.put("TRADETYPE", "0013");
		} else if ("01".equals(tag)) {
			tradetype = "89903";
			String valueString = "101";
			map.put("field70", valueString);

			 valueString = "000006000300000000000010100000";
			 map.put("field122", valueString);
			 map.put("TRADETYPE", "0007");
		}

		String valueString = tradetype + "                 " + "127.0.0.0"
				+ "      " + date;

		map.put("field60", valueString);
	}

}
