/*
 * Reconciles the IC public keys and AIDs a terminal holds with the lists the server sends.
 * getICKeyInfoList and getICAIDList split the server string into entries. The contrast methods
 * return the entries to download and fill a caller-supplied list with the terminal entries to
 * delete, and the getDelete methods put the size of that list in front of its joined entries.
 * getICkeyStr separately parses a TLV hex string through TLV_HashMap_Value and TLV_itag and
 * re-encodes it with TlvUtil.
 */
package com.seltarix.mpose.utils;

import com.seltarix.mpose.bean.ICAIDInfo;
import com.seltarix.mpose.bean.ICKeyInfo;
import com.seltarix.mpose.business.TlvUtil;
import com.seltarix.utils.PubUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICParamsInfoUtils {
	/**
	 * 获取服务器ickey列表 
	 */
	public static List<String> getICKeyInfoList(String data) {
		try {
			// Starts at 1, so the first character of data is skipped before any entry is read.
			int offset = 1;
			List<String> list = new ArrayList<String>();

			int oneLen = 38;
			// The entry count is the length divided by 38, so 77 characters give entries from 1–38
			// and 39–76; any substring error is caught below and yields null.
			int len = data.length() / oneLen;
			for (int i = 0; i < len; i++) {
				String temp = data.substring(offset, offset + oneLen);
				list.add(temp);
				offset = offset + oneLen;
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 比对受理终端的公钥，哪些要下载，哪些要删除
	 * @param ickeyinfoList 服务器的ICkey
	 * @param needDeleteKeyList 需要删除的ICKey
	 * @param icKeyInfo 受理终端的ICkey
	 * @return 需要下载的ICkey
	 */
	public static List<String> contrastKeyList(List<String> ickeyinfoList,List<String> needDeleteKeyList,ICKeyInfo icKeyInfo){
		List<String> needDownList = new ArrayList<String>();
		// Every server key starts here, and each one the terminal already holds is removed,
		// leaving the download list.
		needDownList.addAll(ickeyinfoList);
		boolean isHave = false;
		int poscount = icKeyInfo.getCount();
		for(int i=0;i<poscount;i++){
			isHave = false;
			// Built in the same form a server entry starts with, 9F06 with the RID and 9F22 with
			// the key index, and compared against that entry's first 24 characters.
			String keyInfo = "9f0605"+icKeyInfo.getRIDs().get(i)+"9f2201"+icKeyInfo.getKeyIndexs().get(i);
			String needRemoveString="";
			for (String serviceIcKey:ickeyinfoList) {
				if(serviceIcKey.substring(0, 24).equalsIgnoreCase(keyInfo)){
					isHave = true;
					needRemoveString = serviceIcKey;
				}
			}
			// When several server entries match, only the last is removed, and only one occurrence
			// of it; an unmatched terminal key gets RID plus index appended to the caller's list.
			if(isHave){
				//终端已有该密钥，无需下载
				needDownList.remove(needRemoveString);
			}else{
				//需要删除密钥
				needDeleteKeyList.add(icKeyInfo.getRIDs().get(i)+icKeyInfo.getKeyIndexs().get(i));
			}
		}
		return needDownList;
	}
	
	
	/**
	 * 获得字节型的pos中需要删除的ICKey，还得返回需要删除ickey的个数。
	 * @param needDeleteKeyList
	 */
	public static String getDeleteKeyString(List<String> needDeleteKeyList){
		String result = "";
		int len = needDeleteKeyList.size();
		for(int i=0;i<len;i++){
			String string = needDeleteKeyList.get(i);
			result+=string;
		}
		
		// The list size goes through PubUtils.PaddingHexintToString(len, 2) and comes before the
		// joined entries, so an empty list yields just the formatted zero.
		return PubUtils.PaddingHexintToString(len, 2)+result;
	}

	/**
	 * 获得服务器端AID列表 
	 */
	public static List<String> getICAIDList(String data) {

		try {
			List<String> list = new ArrayList<String>();
			int offset = 1;
			int lengh = data.length();
				
			// Each pass reads a 4-character tag, a 2-character hex length and twice that many
			// value characters, so 9F0603ABCDEF moves offset by 12; a truncated or non-hex tail
			// throws, and null is returned.
			while(lengh>offset){
				String tag = data.substring(offset,offset+4);
				offset+=4;
				String taglen = data.substring(offset, offset+2);
				int tagLen = Integer.parseInt(taglen, 16);
				offset+=2;
				String tagvalue = data.substring(offset, offset+tagLen*2);
				offset+=tagLen*2;
					
				list.add(tag+taglen+tagvalue);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 比对受理终端的AID，哪些要下载，哪些要删除
	 * @param icAidinfoList 服务器的AID
	 * @param needDeleteAidList 需要删除的AID
	 * @param icaidInfo 受理终端的ICAID
	 * @return 需要下载的ICAID
	 */
	public static List<String> contrastAIDList(List<String> icAidinfoList,List<String> needDeleteAidList,ICAIDInfo icaidInfo){
		List<String> needDownList = new ArrayList<String>();
		needDownList.addAll(icAidinfoList);
		boolean isHave = false;
		int poscount = icaidInfo.getCount();
		for(int i=0;i<poscount;i++){
			isHave = false;
			String aidInfo = icaidInfo.getAids().get(i);
			String needRemoveString="";
			for (String serviceIcAid:icAidinfoList) {
				if(serviceIcAid.equalsIgnoreCase(aidInfo)){
					isHave = true;
					needRemoveString = serviceIcAid;
				}
			}
			// An unmatched terminal AID, compared as a whole string ignoring case, is queued for
			// deletion without its first 4 characters, the tag.
			if(isHave){
				//终端已有该AID，无需下载
				needDownList.remove(needRemoveString);
			}else{
				//需要删除AID
				needDeleteAidList.add(aidInfo.substring(4));
			}
		}
		return needDownList;
	}
	
	
	/**
	 * 获得字节型的pos中需要删除的AID，还得返回需要删除AID的个数。
	 * @param needDeleteAidList
	 */
	public static String getDeleteAIDString(List<String> needDeleteAidList){
		String result = "";
		int len = needDeleteAidList.size();
		for(int i=0;i<len;i++){
			String string = needDeleteAidList.get(i);
			result+=string;
		}
		
		return PubUtils.PaddingHexintToString(len, 2)+result;
	}
	
	

	/**
	 * 将服务器下发的IC参数按TLV解析后重新组包为十六进制串
	 */
	public static String getICkeyStr(String serviceICInfo) {

		serviceICInfo = serviceICInfo.toUpperCase();
		String string = "";

		// If a tag appears twice, only its last value is kept; if encoding fails, an empty string
		// is returned.
		HashMap<String, String> tlvMap = TlvProcess(serviceICInfo);

		byte[] b;
		try {
			b = TlvUtil.mapToTlv(tlvMap);
			string = PubUtils.ByteArrayToHex(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * 原始数据进来，输出的map以TAG为key，TAG的值为value
	 */
	private static HashMap<String, String> TlvProcess(String serviceICInfo) {

		return TLV_HashMap_Value(serviceICInfo, 0);
	}

	public static HashMap<String, String> TLV_HashMap_Value(String s, int offs) {

		HashMap<String, String> resultMap = new HashMap<String, String>();
		int off = 0;
		int len = 0;
		String res = "";

		// Loops while at least 4 characters remain, reading the length as one byte, so
		// 9F0605A000000333 gives tag 9F06 and value A000000333 and moves offs by 16; malformed
		// input is not caught here.
		while (offs <= s.length() - 4) {
			String tag = TLV_itag(s, offs);
			off = offs + tag.length();
			String tem = s.substring(off, off + 2);
			len = PubUtils.HexToInt(tem);

			off += 2;
			res = s.substring(off, off + len * 2);
			offs = off + len * 2;
			resultMap.put(tag, res);
		}
		return resultMap;
	}

	public static String TLV_itag(String s, int offs) {
		String stag = "";
		int tag = 0;

		stag = s.substring(offs, offs + 2);
		byte[] tempData = PubUtils.StrToHex(stag);
		tag = PubUtils.byte2int(tempData);

		// A first byte with its low five bits all set marks a two-byte tag, so 9F gives a
		// 4-character tag and 8A gives a 2-character one.
		if ((tag & 0x1f) == 0x1f) {
			stag = s.substring(offs, offs + 4);
		}
		return stag;
	}
}
