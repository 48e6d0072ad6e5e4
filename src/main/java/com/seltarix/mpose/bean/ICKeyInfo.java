/*
 * Reads a count-prefixed list of key entries from a hex string into two parallel lists, RIDs and
 * keyIndexs. The entry at the same position in both lists belongs to the same key. Only tag 0x04
 * is parsed; other tags return true and change nothing.
 */
package com.seltarix.mpose.bean;

import java.util.ArrayList;
import java.util.List;

public class ICKeyInfo implements java.io.Serializable {
	private int tag;
	private int count;//RID的数量
	private List<String> RIDs;
	private List<String> keyIndexs;
	
	public ICKeyInfo(int tag){
		this.tag =tag;
	}
	
	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;	
	}

	public List<String> getRIDs() {
		return RIDs;
	}

	public void setRIDs(List<String> rIDs) {
		this.RIDs = rIDs;
	}
	
	public List<String> getKeyIndexs() {
		return keyIndexs;
	}

	public void setKeyIndexs(List<String> keyIndexs) {
		this.keyIndexs = keyIndexs;
	}
	
	/**
	 * 解析RID(5字节)与密钥索引(1字节)列表
	 */
	public boolean resolve(String str){
		
		boolean blnBoo = true;
		int offset = 0;
		
		try {
			switch(tag){
			case 0x04:
				String strtemp = str.substring(offset, offset + 2);
				count = Integer.parseInt(strtemp, 16);//返回KEY的数量

				offset += 2;
				RIDs = new ArrayList<String>();
				keyIndexs = new ArrayList<String>();
				
				for(int i=0;i < count;i++){
					// Each entry is 6 bytes, with no length prefix: a 5-byte RID (10 hex chars)
					// then a 1-byte key index (2 hex chars). Both are kept as raw hex. With count
					// 2, the string after the count must hold 24 chars.
					RIDs.add(str.substring(offset, offset + 10));
					offset += 10;
					keyIndexs.add(str.substring(offset, offset + 2));
					offset += 2;
				}
				
				break;
			}			
		} 
		catch (Exception e) {
			// Input that is too short or not hex lands here and returns false. The lists keep
			// whatever entries were added before the failure.
			e.printStackTrace();
			blnBoo = false;
		}
		
		return blnBoo;
	}
	
	
}
