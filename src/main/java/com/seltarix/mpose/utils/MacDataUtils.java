/*
 * Builds the plain text whose MAC is checked for balance, consume, consume-cancel, reversal and
 * PBOC-authorised responses, by joining fields from a response map in a fixed order. Each getter
 * reads the same keys, forms field7 from ReqDt and ReqTm, and chooses the order by card type or by
 * transaction. checkPBOCAuth stands apart: it pulls a fixed set of tags out of TLV response data
 * and re-encodes them.
 */
package com.seltarix.mpose.utils;

import android.text.TextUtils;

import com.seltarix.mpose.business.ServiceController;
import com.seltarix.mpose.business.TlvUtil;
import com.seltarix.utils.PubUtils;

import java.util.HashMap;

public class MacDataUtils {
	
	/**
	 * 算余额Mac校验原数据
	 */
	public static String getBalanceMacData(HashMap<String, String> data, int cardType){
		String str="";
		String field2 = data.get("field2");
		// ReqDt and ReqTm must both be present, and ReqDt must have at least 4 characters; its
		// first 4 are dropped, so an 8-character date keeps its last 4 before the time.
		String field7 = data.get("ReqDt").substring(4) + data.get("ReqTm");
		String field11 = data.get("ReqSn");
		String field39 = data.get("RspCode");
		String field41 = data.get("field41");
		String field49 = data.get("field49");
		String field60 = data.get("field60");
		
		// Card types 0, 1 and 3 build the same string, and any other value returns an empty
		// string; a missing field is appended as the text null.
		switch (cardType) {
		case 0:
			str = field2 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case 1:
			str = field2 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case 3:
			str = field2 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		}
		return str;
	}
	/**
	 * 算消费Mac校验原数据
	 */
	public static String getConsumeMacData(HashMap<String, String> data, int cardType){
		String str="";
		String field2 = data.get("field2");
		String field4 = data.get("field4");
		String field7 = data.get("ReqDt").substring(4) + data.get("ReqTm");
		String field11 = data.get("ReqSn");
		String field39 = data.get("RspCode");
		String field41 = data.get("field41");
		String field49 = data.get("field49");
		String field60 = data.get("field60");
				
		// The balance order with field4 inserted after field2.
		switch (cardType) {
		case 0:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case 1:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case 3:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		}
		return str;
	}
	/**
	 * 算消费撤销Mac校验原数据
	 */
	public static String getConsumeCancleMacData(HashMap<String, String> data, int cardType){
		String str="";
		String field2 = data.get("field2");
		String field4 = data.get("field4");
		String field7 = data.get("ReqDt").substring(4) + data.get("ReqTm");
		String field11 = data.get("ReqSn");
		String field39 = data.get("RspCode");
		String field41 = data.get("field41");
		String field49 = data.get("field49");
		String field60 = data.get("field60");
		// The same content and order as the consume string.
		switch (cardType) {
		case 0:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case 1:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case 3:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		}
		return str;
	}

	/**
	 * 算消费冲正Mac校验原数据
	 */
	public static String getConsumeRecoveryMacData(HashMap<String, String> data, int cardType){
		String str="";
		String field2 = data.get("field2");
		String field4 = data.get("field4");
		String field7 = data.get("ReqDt").substring(4) + data.get("ReqTm");
		String field11 = data.get("ReqSn");
		String field39 = data.get("RspCode");
		String field41 = data.get("field41");
		String field49 = data.get("field49");
		String field60 = data.get("field60");
		String field90= data.get("field90");
		// The consume order with field90 added at the end.
		switch (cardType) {
		case 0:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60 + field90;
			break;
		case 1:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60 + field90;
			break;
		case 3:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60 + field90;
			break;
		}
		return str;
	}
	
	/**
	 * 算PBOC认证Mac校验原数据
	 */
	public static String getPBOCAuthMacData(HashMap<String, String> data, ServiceController.TransAction transAction){
		String str="";
		String field2 = data.get("field2");
		String field4 = data.get("field4");
		String field7 = data.get("ReqDt").substring(4) + data.get("ReqTm");
		String field11 = data.get("ReqSn");
		String field39 = data.get("RspCode");
		String field41 = data.get("field41");
		String field49 = data.get("field49");
		String field60 = data.get("field60");
		
		// Balance drops field4 and field49, consume and consumeCancelTran use the full order, and
		// any other action returns an empty string.
		switch (transAction) {
		case consume:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		case balance:
			str = field2 + field7 + field11 + field39 + field41 + field60;
			break;
		case consumeCancelTran:
			str = field2 + field4 + field7 + field11 + field39 + field41 + field49 + field60;
			break;
		default:
			break;
		}
		return str;
	}
	
	public static String checkPBOCAuth(String string) {
		if (TextUtils.isEmpty(string)) {
			return null;
		}
		string = string.toUpperCase();
		// Upper-cased first so the tag letters match the uppercase keys looked up below.
		HashMap<String, String> tlvMap = PubUtils.TlvProcess(new String[] { string });
		// Tag 71 is required; without it nothing is re-encoded and null is returned.
		String tag71 = tlvMap.get("71");
		if (TextUtils.isEmpty(tag71)) {
			return null;
		}
		// Only these five tags are carried over, and any of them absent from the parsed data is
		// put with a null value.
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("8A", tlvMap.get("8A"));
		temp.put("89", tlvMap.get("89"));
		temp.put("71", tlvMap.get("71"));
		temp.put("72", tlvMap.get("72"));
		temp.put("91", tlvMap.get("91"));
		byte[] b;
		try {
			b = TlvUtil.mapToTlv(temp);
			return PubUtils.ByteArrayToHex(b);
		} catch (Exception e) {
			// Any encoding failure is logged and yields null.
			e.printStackTrace();
			return null;
		}
	}
}
