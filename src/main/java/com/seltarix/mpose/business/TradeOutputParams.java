/*
 * Collects the results of one device request or transaction: date and time, device information,
 * hardware parameters, track data, PBOC data, PIN and money ciphers, MAC, activation and auth
 * data. Methods named get...Data store rather than return; most copy one part out of an MposReader
 * result, so callers fill the object step by step and read it back through the plain getters.
 * getConsumeData copies only the fields that match the source's card type.
 */
package com.seltarix.mpose.business;

import com.seltarix.mpose.bean.MposActiveDev;
import com.seltarix.mpose.bean.MposCustomInfo;
import com.seltarix.mpose.bean.MposInformation;
import com.seltarix.mpose.bean.MposPBOC;
import com.seltarix.mpose.bean.MposPBOCAuth;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.bean.MposTrackData;

import java.io.Serializable;
import java.util.HashMap;

public class TradeOutputParams  implements Serializable{

	private boolean isQPBOC = false;
	private int cardType = 0;
	/**
	 * Raw HashMap taken from the reader's hardware-parameter result, so its keys and values are
	 * untyped.
	 */
	private HashMap hardParamesMap;
	private MposPBOC PBOC;
	private MposTrackData trackData;
	private MposInformation info;
	private String pinStateCode;
	private String pinLockCipher;
	private String moneyCipher;
	private String pinMAC0404;

	private String date;
	private String time;
	private MposActiveDev mMposActiveDev;

	private MposCustomInfo customInfo;
	private MposPBOCAuth auth;
	
	/**
	 * Stores the auth result as given; read it back with getAuth.
	 */
	public void getPBOCAuthData(MposPBOCAuth pAuth){
		auth=pAuth;
	}
	/**
	 * The first 8 characters go to date and the next 6 to time; for example, "ABCDEFGHIJKLMN"
	 * gives "ABCDEFGH" and "IJKLMN". Shorter input throws StringIndexOutOfBoundsException, and
	 * extra characters are ignored.
	 */
	public void getDateAndTime(String dateAndTime) {
		date=dateAndTime.substring(0, 8);
		time=dateAndTime.substring(8, 14);
	}
	public void getCustomInfoData(MposReader Result) {
		customInfo=Result.getCustomInfo();
	}
	public void getInfoData(MposReader Result) {
		info = Result.getInfo();

	}
	public void getPBOCData(MposReader Result) {
		PBOC = Result.getPBOC();
	}

	public void getTrackData(MposReader Result) {
		trackData = Result.getTrackData();
	}
	public void getHardData(MposReader Result) {
		hardParamesMap =Result.getHardParamesMap();
	}
	/**
	 * Takes the PIN state code, PIN cipher, money cipher and MAC from one result in a single call.
	 */
	public void getInputPinData(MposReader Result) {
		pinStateCode = Result.getStateCode();
		pinLockCipher=Result.getPinLockCipher();
		moneyCipher=Result.getMoneyCipher();
		pinMAC0404 = Result.getMAC();
	}
	public boolean isQPBOC() {
		return isQPBOC;
	}

	public void setQPBOC(boolean isQPBOC) {
		this.isQPBOC = isQPBOC;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public String getPinStateCode() {
		return pinStateCode;
	}

	public void setPinStateCode(String pinStateCode) {
		this.pinStateCode = pinStateCode;
	}

	public String getPinLockCipher() {
		return pinLockCipher;
	}

	public void setPinLockCipher(String pinLockCipher) {
		this.pinLockCipher = pinLockCipher;
	}

	public String getMoneyCipher() {
		return moneyCipher;
	}

	public void setMoneyCipher(String moneyCipher) {
		this.moneyCipher = moneyCipher;
	}

	public String getPinMAC0404() {
		return pinMAC0404;
	}

	public void setPinMAC0404(String pinMAC0404) {
		this.pinMAC0404 = pinMAC0404;
	}

	public HashMap getHardParamesMap() {
		return hardParamesMap;
	}

	public void setHardParamesMap(HashMap hardParamesMap) {
		this.hardParamesMap = hardParamesMap;
	}

	public MposPBOC getPBOC() {
		return PBOC;
	}

	public void setPBOC(MposPBOC pBOC) {
		this.PBOC = pBOC;
	}

	public MposTrackData getTrackData() {
		return trackData;
	}

	public void setTrackData(MposTrackData trackData) {
		this.trackData = trackData;
	}

	public MposInformation getInfo() {
		return info;
	}

	public void setInfo(MposInformation info) {
		this.info = info;
	}
	public MposCustomInfo getCustomInfo() {
		return customInfo;
	}
	public void setCustomInfo(MposCustomInfo customInfo) {
		this.customInfo = customInfo;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	/**
	 * Set only through setAmount; getConsumeData does not copy it.
	 */
	private String amount;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * Copies the card type, then acts by type: 0 brings track data and the four PIN fields, 1 and
	 * 3 bring PBOC data only, and any other value copies nothing more. Fields that are not
	 * selected keep their earlier values.
	 */
	public void getConsumeData(TradeOutputParams pTradeOutputParams) {
		cardType = pTradeOutputParams.getCardType();
		switch (cardType) {
		case 0:
			trackData = pTradeOutputParams.getTrackData();
			pinStateCode = pTradeOutputParams.getPinStateCode();
			pinLockCipher=pTradeOutputParams.getPinLockCipher();
			moneyCipher=pTradeOutputParams.getMoneyCipher();
			pinMAC0404 = pTradeOutputParams.getPinMAC0404();
			break;
		case 1:
			PBOC = pTradeOutputParams.getPBOC();
			break;
		case 3:
			PBOC = pTradeOutputParams.getPBOC();
			break;
		}
	}

	/**
	 * Stores the activation result it is given, despite the get prefix; read it back with
	 * getmMposActiveDev.
	 */
	public void getMainKeyData(MposActiveDev mDev) {
		mMposActiveDev = mDev;
	}

	public MposActiveDev getmMposActiveDev() {
		return mMposActiveDev;
	}

	public void setmMposActiveDev(MposActiveDev mMposActiveDev) {
		this.mMposActiveDev = mMposActiveDev;
	}
	public MposPBOCAuth getAuth() {
		return auth;
	}
	public void setAuth(MposPBOCAuth auth) {
		this.auth = auth;
	}
	
}
