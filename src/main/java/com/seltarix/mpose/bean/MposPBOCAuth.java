/*
 * Parses a card authorisation reply, given as a hex string: a result code and, on "00", time,
 * random, a length-prefixed field 55 and a MAC. Field 55 is kept as a string and is also turned
 * into a tag map through PubUtils.TlvProcess.
 */
package com.seltarix.mpose.bean;

import com.seltarix.utils.PubUtils;

import java.util.HashMap;

public class MposPBOCAuth implements java.io.Serializable {
	
	//返回码
	private String resultCode;
	//卡片的时间
	private String time;
	//随机数
	private String random;

	private String data55;
	private HashMap<String, String> data55Map;
	
	private String mac;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public String getData55() {
		return data55;
	}

	public void setData55(String data55) {
		this.data55 = data55;
	}

	public HashMap<String, String> getData55Map() {
		return data55Map;
	}

	public void setData55Map(HashMap<String, String> data55Map) {
		this.data55Map = data55Map;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public boolean resolve(String str){
		
		boolean blnBoo = true;
		int index = 0;
		
		try{
			//返回码
			resultCode = str.substring(index, index+2);
			index += 2;
			
			// Any code other than "00" returns false with only resultCode set, and every other
			// field keeps its previous value.
			if("00".equals(resultCode)){
				//卡片的时间
				time = str.substring(index, index+14);
				index += 14;
				//随机数
				random = str.substring(index, index+16);
				index += 16;
				//55域数据长度
				int len = Integer.parseInt(str.substring(index, index+2),16);
				index += 2;
				//如果55域有数据
				if(len > 0){
					data55 = str.substring(index, index + len*2);
					index += len*2;
					data55.toLowerCase();
					data55Map = PubUtils.TlvProcess(new String[]{data55});
				}
				
				mac = str.substring(index, index+16);
			}
			else{
				blnBoo = false;
			}
			
			
		}catch(Exception e){
			// Truncated or non-hex input returns false, even when resultCode was "00".
			e.printStackTrace();
			blnBoo = false;
		}
		
		return blnBoo;
	}
	

	

}
