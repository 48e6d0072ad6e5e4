/*
 * Keeps twelve tag-length-value parameters, built by the constructor from defaults. Four of them
 * (FF8058, FF8059, FF805A, FF8054) are first loaded from Android preferences through
 * PreferenceUtils. Values change through the public setters, through resolveStr (a server string
 * parsed as tag, length, value) or through resolveMap (one map entry copied into FF8058 and
 * FF8059). Only the four preference-backed setters write back to storage, so updates from
 * resolveStr and resolveMap last only for this instance. get050CStr serialises ten of the
 * parameters in a fixed order. The inner QpbocTlv pads each value to a fixed width on every set
 * and recomputes its length field.
 */
package com.seltarix.mpose.bean;

import android.content.Context;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.utils.PreferenceUtils;
import com.seltarix.utils.PubUtils;

import java.util.HashMap;

public class QpbocParameterBean {
	private final String TAG = "QpbocParameterBean";
	private QpbocTlv qtFF805D;
	private QpbocTlv qtFF803A;
	private QpbocTlv qtFF803C;
	private QpbocTlv qtFF8058;
	private QpbocTlv qtFF8054;
	private QpbocTlv qtFF8055;
	private QpbocTlv qtFF8056;
	private QpbocTlv qtFF8057;
	private QpbocTlv qtFF8059;
	private QpbocTlv qtFF805A;
	private QpbocTlv qtFF801E;
	private QpbocTlv qtFF810F;
	/**
	 * Only stored and returned; nothing in this class sets it from a response.
	 */
	private int responseCode;

	/**
	 * The context must be stored before init runs, because init reads four values through
	 * mContext.
	 */
	public QpbocParameterBean(Context context) {
		mContext = context;
		init();
	}

	private void init() {
		// Each constructor call goes through QpbocTlv.setValue, so "0" stays "0", while "10" and
		// "60" become "010" and "060".
		qtFF805D = new QpbocTlv("FF805D", "0");
		qtFF803A = new QpbocTlv("FF803A", "10");
		qtFF803C = new QpbocTlv("FF803C", "60");
		// Uses the saved preference if one exists, otherwise the 12-character default, which
		// setValue keeps unchanged.
		qtFF8058 = new QpbocTlv("FF8058", getQtFF8058Value());
		qtFF8054 = new QpbocTlv("FF8054", getQtFF8054Value());
		qtFF8055 = new QpbocTlv("FF8055", "0");
		qtFF8056 = new QpbocTlv("FF8056", "0");
		qtFF8057 = new QpbocTlv("FF8057", "0");
		qtFF8059 = new QpbocTlv("FF8059", getQtFF8059Value());
		qtFF805A = new QpbocTlv("FF805A", getqtFF805AValue());
		qtFF801E = new QpbocTlv("FF801E", "0");
		qtFF810F = new QpbocTlv("FF810F", "0");
	}

	/**
	 * The preference key is the tag itself; the other three preference-backed tags follow the same
	 * pattern.
	 */
	private String getQtFF8058Value() {
		return PreferenceUtils.getPrefString(mContext, "FF8058", "000000030000");
	}
	/**
	 * Declared after its first use in the getters above; it is assigned in the constructor before
	 * init reads it.
	 */
	private Context mContext;

	private void setQtFF8058Value(String value) {
		PreferenceUtils.setPrefString(mContext, "FF8058", value);
	}

	private String getQtFF8059Value() {
		return PreferenceUtils.getPrefString(mContext, "FF8059", "000000030000");
	}

	private void setQtFF8059Value(String value) {
		PreferenceUtils.setPrefString(mContext, "FF8059", value);
	}

	private String getqtFF805AValue() {
		return PreferenceUtils.getPrefString(mContext, "FF805A", "1");
	}

	private void setQtFF805AValue(String value) {
		PreferenceUtils.setPrefString(mContext, "FF805A", value);
	}

	private String getQtFF8054Value() {
		return PreferenceUtils.getPrefString(mContext, "FF8054", "1");
	}

	private void setQtFF8054Value(String value) {
		PreferenceUtils.setPrefString(mContext, "FF8054", value);
	}

	public QpbocTlv getQtFF805D() {
		return qtFF805D;
	}

	/**
	 * Setters like this one change only the in-memory value, so a newly built bean goes back to
	 * the hard-coded default.
	 */
	public void setQtFF805D(String qtFF805D) {
		this.qtFF805D.setValue(qtFF805D);
	}

	public QpbocTlv getQtFF803A() {
		return qtFF803A;
	}

	public void setQtFF803A(String qtFF803A) {
		this.qtFF803A.setValue(qtFF803A);
	}

	public QpbocTlv getQtFF803C() {
		return qtFF803C;
	}

	public void setQtFF803C(String qtFF803C) {
		this.qtFF803C.setValue(qtFF803C);
	}

	public QpbocTlv getQtFF8058() {
		return qtFF8058;
	}

	/**
	 * Persists the argument as given, not the padded value; a later construction reads it back and
	 * setValue pads it again, giving the same result.
	 */
	public void setQtFF8058(String qtFF8058) {
		this.qtFF8058.setValue(qtFF8058);
		setQtFF8058Value(qtFF8058);
	}

	public QpbocTlv getQtFF8054() {
		return qtFF8054;
	}

	public void setQtFF8054(String qtFF8054) {
		this.qtFF8054.setValue(qtFF8054);
		setQtFF8054Value(qtFF8054);
	}

	public QpbocTlv getQtFF8055() {
		return qtFF8055;
	}

	public void setQtFF8055(String qtFF8055) {
		this.qtFF8055.setValue(qtFF8055);
	}

	public QpbocTlv getQtFF8056() {
		return qtFF8056;
	}

	public void setQtFF8056(String qtFF8056) {
		this.qtFF8056.setValue(qtFF8056);
	}

	public QpbocTlv getQtFF8057() {
		return qtFF8057;
	}

	public void setQtFF8057(String qtFF8057) {
		this.qtFF8057.setValue(qtFF8057);
	}

	public QpbocTlv getQtFF8059() {
		return qtFF8059;
	}

	public void setQtFF8059(String qtFF8059) {
		this.qtFF8059.setValue(qtFF8059);
		setQtFF8059Value(qtFF8059);
	}

	public QpbocTlv getQtFF805A() {
		return qtFF805A;
	}

	public void setQtFF805A(String qtFF805A) {
		this.qtFF805A.setValue(qtFF805A);
		setQtFF805AValue(qtFF805A);
	}

	public QpbocTlv getQtFF801E() {
		return qtFF801E;
	}

	public void setQtFF801E(String qtFF801E) {
		this.qtFF801E.setValue(qtFF801E);
	}

	public QpbocTlv getQtFF810F() {
		return qtFF810F;
	}

	public void setQtFF810F(String qtFF810F) {
		this.qtFF810F.setValue(qtFF810F);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * A tag missing from the response makes result.get return null, and setValue then throws on
	 * null.length(). That exception is caught and false is returned, but parameters set before it
	 * keep their new values. FF801E and FF810F are never read from the response.
	 */
	public boolean resolveStr(String response) {
		try {
			HashMap<String, String> result = getResponseMap(response);
			qtFF805D.setValue(result.get("FF805D"));
			qtFF803A.setValue(result.get("FF803A"));
			qtFF803C.setValue(result.get("FF803C"));
			qtFF8058.setValue(result.get("FF8058"));
			qtFF8054.setValue(result.get("FF8054"));
			qtFF8055.setValue(result.get("FF8055"));
			qtFF8056.setValue(result.get("FF8056"));
			qtFF8057.setValue(result.get("FF8057"));
			qtFF8059.setValue(result.get("FF8059"));
			qtFF805A.setValue(result.get("FF805A"));
			// String concatenation calls toString, so the log line lists every TLV and the
			// context.
			LogManagerMiddWare.MiddAndTransI(TAG, "QpbocParameter===" + this);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Splits the string into consecutive records of a 6-character tag, a 3-digit decimal length
	 * and a value of that length. Example: "FF803A003010FF805D0010" gives FF803A="010" and
	 * FF805D="0". A later duplicate tag overwrites the earlier one. A truncated record or a
	 * non-numeric length throws, and resolveStr catches it.
	 */
	private HashMap<String, String> getResponseMap(String response) {

		int len, lengh;
		String lenghStr, value, tag;
		HashMap<String, String> result = new HashMap<String, String>();
		// Upper-casing applies to the values as well as the tags, so lowercase input is stored
		// upper-cased.
		response = response.toUpperCase();
		len = response.length();
//		tag长度默认为6  ，lenghStr长度默认为3
		int offset = 0;
		while (offset < len) {
			tag = response.substring(offset, offset + 6);
			offset += 6;
			lenghStr = response.substring(offset, offset + 3);
			offset += 3;
			lengh = Integer.parseInt(lenghStr);
			value = response.substring(offset, offset + lengh);
			offset += lengh;
			LogManagerMiddWare.MiddAndTransI(TAG, "tag==" + tag+ "====leng===" + lenghStr + "===value===" + value);
			result.put(tag, value);
		}
		return result;
	}
	
	/**
	 * Order matters to the receiver of this string: FF803A, FF803C, FF8059, FF8054, FF8055,
	 * FF8056, FF8057, FF805D, FF8058, FF805A. FF801E and FF810F are left out. Each piece uses the
	 * same tag+length+value layout that getResponseMap parses.
	 */
	public String get050CStr(){
		String FF050C = qtFF803A.getQpbocTlvStr()+
				qtFF803C.getQpbocTlvStr()+
				qtFF8059.getQpbocTlvStr()+
				qtFF8054.getQpbocTlvStr()+
				qtFF8055.getQpbocTlvStr()+
				qtFF8056.getQpbocTlvStr()+
				qtFF8057.getQpbocTlvStr()+
				qtFF805D.getQpbocTlvStr()+
				qtFF8058.getQpbocTlvStr()+
				qtFF805A.getQpbocTlvStr();
		
		return FF050C;
	}
	
	
	public boolean resolveMap(HashMap<String,String> updateServiceMap){
		try {
			String qpbocParamer = updateServiceMap.get("SmallDenseLines");
			// Rejects a missing entry or one longer than 12 characters, and returns false without
			// changing either parameter.
			if(qpbocParamer == null || qpbocParamer.length() > 12){
				return false;
			}
			// The formatted result goes through setValue, so a string of 4 to 11 characters is
			// left-padded with zeros to 12.
			String resultString = PubUtils.FormatCash(qpbocParamer);
			LogManagerMiddWare.MiddAndTransI(TAG, "serviceParamerQpboc=" + resultString);
			qtFF8058.setValue(resultString);
			// Both parameters get the same value and neither is persisted, unlike setQtFF8058 and
			// setQtFF8059.
			qtFF8059.setValue(resultString);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Inner, non-static class, so each instance is tied to the enclosing bean and can call its
	 * addLenO.
	 */
	class QpbocTlv{
		private String tag;
		private String lengh;
		private String value;
		public QpbocTlv(String tag,String value) {
			this.tag = tag;
			setValue(value);
			lengh = PubUtils.fullString(this.value.length(), 3);
		}
		
		public String getTag() {
			return tag;
		}
		public void setTag(String tag) {
			this.tag = tag;
		}
		public String getLengh() {
			return lengh;
		}
		public void setLengh(String lengh) {
			this.lengh = lengh;
		}
		public String getValue() {
			return value;
		}
		/**
		 * Width rule: 1 character is kept, 2 to 3 are zero-padded to 3, 0 or 4 to 11 are padded to
		 * 12, and 12 or more are kept. Examples: "5" stays "5", "60" becomes "060", "3000" becomes
		 * "000000003000", and "" becomes twelve zeros. A null value throws here.
		 */
		public void setValue(String value) {
			int lengh = value.length();
			if(lengh == 1){
				this.value = value;
			}else if(lengh > 1 && lengh < 4){
				this.value = addLenO(value, 3-lengh);
			}else if(lengh < 12){
				this.value = addLenO(value, 12-lengh);
			}else{
				this.value = value;
			}
			// Recomputed from the padded value, so the length field always matches what
			// getQpbocTlvStr emits.
			this.lengh = PubUtils.fullString(this.value.length(), 3);
		}
		
		public String getQpbocTlvStr(){
			String result = tag+ lengh + value;
			return result;
		}
		@Override
		public String toString() {
			return "QpbocTlv [tag=" + tag + ", lengh=" + lengh + ", value="
					+ value + "]";
		}
		
	}
	
	/**
	 * Prepends len zeros one at a time; a len of zero or less returns src unchanged.
	 */
	public String addLenO(String src, int len) {
		String result = src;
		for (int i = 0; i < len; i++) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Includes mContext as well as all twelve TLVs, so the log output also shows the context's own
	 * toString.
	 */
	@Override
	public String toString() {
		return "QpbocParameterBean [qtFF805D=" + qtFF805D + ", qtFF803A="
				+ qtFF803A + ", qtFF803C=" + qtFF803C + ", qtFF8058="
				+ qtFF8058 + ", qtFF8054=" + qtFF8054 + ", qtFF8055="
				+ qtFF8055 + ", qtFF8056=" + qtFF8056 + ", qtFF8057="
				+ qtFF8057 + ", qtFF8059=" + qtFF8059 + ", qtFF805A="
				+ qtFF805A + ", qtFF801E=" + qtFF801E + ", qtFF810F="
				+ qtFF810F + ", mContext=" + mContext + "]";
	}
	
	
	
	
	
}
