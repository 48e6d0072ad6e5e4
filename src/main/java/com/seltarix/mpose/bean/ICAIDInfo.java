/*
 * Holds a list of AIDs read from a hex string. resolve reads a one-byte count, then for each entry
 * a one-byte length and that many bytes, and stores each entry as "9F06" + length + value. Parsing
 * happens only when tag is 0x04; any other tag leaves count and aids unchanged and still returns
 * true.
 */
package com.seltarix.mpose.bean;

import java.util.ArrayList;
import java.util.List;

public class ICAIDInfo implements java.io.Serializable {
	private int tag;
	private int count;
	private List<String> aids;
	
	public ICAIDInfo(int tag){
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

	public List<String> getAids() {
		return aids;
	}

	public void setAid(List<String> aids) {
		this.aids = aids;
	}
	
	/**
	 * 解析AID列表，每个AID前加上9F06和长度
	 */
	public boolean resolve(String str){
		
		boolean blnBoo = true;
		int offset = 0;
		
		try {
			switch(tag){
			case 0x04:
				// Two hex chars make one byte, so offsets move by 2 per byte. For example, "0207…"
				// gives count 2 and a first AID length of 7, which is read as the next 14 chars.
				String strtemp = str.substring(offset, offset+2);
				count = Integer.parseInt(strtemp, 16);

				offset += 2;
				aids = new ArrayList<String>();
				
				for(int i=0;i < count;i++){
					String aidlen = str.substring(offset, offset+2);
					int aidlenint = Integer.parseInt(aidlen, 16);
					offset += 2;
					String value = str.substring(offset, offset + aidlenint*2);
					offset += aidlenint*2;
					// The entry keeps its original two-char length, so a 7-byte AID is stored as
					// "9F0607" followed by its 14 hex chars.
					value = "9F06"+aidlen+value;
					aids.add(value);
				}
				
				break;
			}			
		} 
		catch (Exception e) {
			// Short or non-hex input ends here. Entries parsed before the failure stay in aids.
			e.printStackTrace();
			blnBoo = false;
		}
		
		return blnBoo;
	}
	
	
}
