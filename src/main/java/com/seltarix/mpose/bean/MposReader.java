/*
 * Holds the outcome of one reader command: its command type, error code and text, a set of string
 * results (ciphers, MAC values, codes, identifiers, serial number, energy) and several nested
 * beans for card, track, PBOC, device and key data. Every method is a plain getter or setter, and
 * none computes or checks a value. Five nested beans (PBOC, cardNum, trackData, customInfo, info)
 * are created with the object, so their getters return an instance until a setter replaces it. The
 * remaining object fields start null. Java serialization of an instance also writes every
 * non-transient field, the nested beans included.
 */
package com.seltarix.mpose.bean;

import java.io.Serializable;
import java.util.HashMap;

public class MposReader implements Serializable{

	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize with this
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Set explicitly to 0, which is also the int default, so getCardType returns 0 until
	 * setCardType is called.
	 */
	private int cardType = 0;
	private int commandType;
	private int errorCode;
	private String time;
	private String pinRemainNum;
	private String retResult;
	/**
	 * Raw HashMap with no type parameters, so callers cast each key and value themselves and the
	 * compiler checks neither.
	 */
	private HashMap hardParamesMap;
	private String randomDisplay;
	private String cipher;
	private String stateCode;
	private String serverCode;
	private String pinLockCipher;
	private String moneyCipher;
	private String MAC;
	private int ridCount;
	private String RID;
	private String CAIndex;
	private String AID;
	private String errorString;
	private String checkMacCode;
	private String bundingCode;
	private String devSerialNumber;
	private String devEnergy;
	private String macCode;
	private String macResult;
	/**
	 * Because the field is named getRandomCode, its accessors come out as getGetRandomCode and
	 * setGetRandomCode.
	 */
	private String getRandomCode;
	private String returnRandom;
	
	
	/**
	 * Reads the auth field declared further down; Java allows that, and the result is null until
	 * setAuth is called.
	 */
	public MposPBOCAuth getAuth() {
		return auth;
	}
	public void setAuth(MposPBOCAuth auth) {
		this.auth = auth;
	}
	public String getGetRandomCode() {
		return getRandomCode;
	}
	public void setGetRandomCode(String getRandomCode) {
		this.getRandomCode = getRandomCode;
	}
	public String getReturnRandom() {
		return returnRandom;
	}
	public void setReturnRandom(String returnRandom) {
		this.returnRandom = returnRandom;
	}
	public String getMacCode() {
		return macCode;
	}
	public void setMacCode(String macCode) {
		this.macCode = macCode;
	}
	public String getMacResult() {
		return macResult;
	}
	public void setMacResult(String macResult) {
		this.macResult = macResult;
	}
	public String getDevEnergy() {
		return devEnergy;
	}
	public void setDevEnergy(String devEnergy) {
		this.devEnergy = devEnergy;
	}
	public String getErrorString() {
		return errorString;
	}
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
	public String getBundingCode() {
		return bundingCode;
	}
	public void setBundingCode(String bundingCode) {
		this.bundingCode = bundingCode;
	}
	public String getDevSerialNumber() {
		return devSerialNumber;
	}
	public void setDevSerialNumber(String devSerialNumber) {
		this.devSerialNumber = devSerialNumber;
	}
	public String getAID() {
		return AID;
	}
	/**
	 * The parameter is spelled aID, unlike the field AID, so the unqualified assignment goes to
	 * the field; the same holds for RID, CAIndex and MAC below.
	 */
	public void setAID(String aID) {
		AID = aID;
	}
	public int getRidCount() {
		return ridCount;
	}
	public void setRidCount(int ridCount) {
		this.ridCount = ridCount;
	}
	public String getRID() {
		return RID;
	}
	public void setRID(String rID) {
		RID = rID;
	}
	public String getCAIndex() {
		return CAIndex;
	}
	public void setCAIndex(String cAIndex) {
		CAIndex = cAIndex;
	}
	/**
	 * Static accessor for the serial version, so it returns 1 whatever the instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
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
	public String getMAC() {
		return MAC;
	}
	public void setMAC(String mAC) {
		MAC = mAC;
	}
	/**
	 * Never initialised here, unlike the public beans below, so it stays null until setAuth is
	 * called.
	 */
	private MposPBOCAuth auth ;
	/**
	 * These fields are public and also have getters, so direct access and getter access reach the
	 * same object; a setter swaps the reference seen by both paths.
	 */
	public MposPBOC PBOC = new MposPBOC();
	public MposCardNum cardNum = new MposCardNum(); 
	public MposTrackData trackData = new MposTrackData();
	
	
	public MposPBOC getPBOC() {
		return PBOC;
	}
	public void setPBOC(MposPBOC pBOC) {
		PBOC = pBOC;
	}
	public MposCardNum getCardNum() {
		return cardNum;
	}
	public void setCardNum(MposCardNum cardNum) {
		this.cardNum = cardNum;
	}
	public MposTrackData getTrackData() {
		return trackData;
	}
	public void setTrackData(MposTrackData trackData) {
		this.trackData = trackData;
	}
	public String getServerCode() {
		return serverCode;
	}
	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}

	
	public String getStateCode() {
		return stateCode;
	}
	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}
	public String getRandomDisplay() {
		return randomDisplay;
	}
	public void setRandomDisplay(String randomDisplay) {
		this.randomDisplay = randomDisplay;
	}
	public String getCipher() {
		return cipher;
	}
	public void setCipher(String cipher) {
		this.cipher = cipher;
	}
	/**
	 * Returns the stored map itself and the setter stores the caller's map, so a change made by
	 * either side shows through the other.
	 */
	public HashMap getHardParamesMap() {
		return hardParamesMap;
	}
	public void setHardParamesMap(HashMap hardParamesMap) {
		this.hardParamesMap = hardParamesMap;
	}
	/**
	 * Created eagerly like PBOC, cardNum and trackData, so getCustomInfo never returns null unless
	 * setCustomInfo passes null.
	 */
	public MposCustomInfo customInfo = new MposCustomInfo();

	
	
	public MposCustomInfo getCustomInfo() {
		return customInfo;
	}
	public void setCustomInfo(MposCustomInfo customInfo) {
		this.customInfo = customInfo;
	}
	public int getCommandType() {
		return commandType;
	}
	public void setCommandType(int commandType) {
		this.commandType = commandType;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPinRemainNum() {
		return pinRemainNum;
	}
	public void setPinRemainNum(String pinRemainNum) {
		this.pinRemainNum = pinRemainNum;
	}
	public String getRetResult() {
		return retResult;
	}
	public void setRetResult(String retResult) {
		this.retResult = retResult;
	}
	/**
	 * Also public and eagerly created; getInfo returns this same instance until setInfo replaces
	 * it.
	 */
	public MposInformation info = new MposInformation();
	/**
	 * @return the info
	 */
	public MposInformation getInfo() {
		return info;
	}

	/**
	 * @param info the info to set
	 */
	public void setInfo(MposInformation info) {
		this.info = info;
	}

	/**
	 * The capitalised parameter name does not clash with the field, so this.cardType receives the
	 * argument.
	 */
	public void setCardType(int CardType) {
		this.cardType = CardType;
		
	}

	public int getCardType() {
		return cardType;
	}
	public String getCheckMacCode() {
		return checkMacCode;
	}
	public void setCheckMacCode(String checkMacCode) {
		this.checkMacCode = checkMacCode;
	}
	/**
	 * Null until setDownLoadAppBean is called; nothing in this class fills it.
	 */
	private MposDownLoadAppBean downLoadAppBean;
	
	public MposDownLoadAppBean getDownLoadAppBean() {
		return downLoadAppBean;
	}
	public void setDownLoadAppBean(MposDownLoadAppBean downLoadAppBean) {
		this.downLoadAppBean = downLoadAppBean;
	}
	/**
	 * These six holders all start null and are only filled through their setters.
	 */
	private MposeIportWordStack mposeIportWordStack;
	private MposUpdateRushJustInfo updateRushJustInfo;
	private MposActiveDev mposActiveDev;
	private MposImportTalkKey mposImportTalkKey;
	private ICKeyInfo icKeyInfo;
	private ICAIDInfo icaidInfo;
	


	public MposeIportWordStack getMposeIportWordStack() {
		return mposeIportWordStack;
	}
	public void setMposeIportWordStack(MposeIportWordStack mposeIportWordStack) {
		this.mposeIportWordStack = mposeIportWordStack;
	}
	public MposUpdateRushJustInfo getUpdateRushJustInfo() {
		return updateRushJustInfo;
	}
	public void setUpdateRushJustInfo(MposUpdateRushJustInfo updateRushJustInfo) {
		this.updateRushJustInfo = updateRushJustInfo;
	}
	public MposActiveDev getMposActiveDev() {
		return mposActiveDev;
	}
	public void setMposActiveDev(MposActiveDev mposActiveDev) {
		this.mposActiveDev = mposActiveDev;
	}
	public MposImportTalkKey getMposImportTalkKey() {
		return mposImportTalkKey;
	}
	public void setMposImportTalkKey(MposImportTalkKey mposImportTalkKey) {
		this.mposImportTalkKey = mposImportTalkKey;
	}
	public ICKeyInfo getIcKeyInfo() {
		return icKeyInfo;
	}
	public void setIcKeyInfo(ICKeyInfo icKeyInfo) {
		this.icKeyInfo = icKeyInfo;
	}
	public ICAIDInfo getIcaidInfo() {
		return icaidInfo;
	}
	public void setIcaidInfo(ICAIDInfo icaidInfo) {
		this.icaidInfo = icaidInfo;
	}
}
