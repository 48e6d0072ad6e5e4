/*
 * Forwards key and parameter imports from the app to the shared Mpose_LANZHOU reader and hands
 * each device answer back to the caller's callback. Each import method first installs a new
 * MyReurnResultInfterface on the reader, then stores the caller's callback in a field, then sends
 * the device command, so that onResult finds the right listener when the answer arrives. The
 * callback fields and zmkType are shared by every call, so starting an import before an earlier
 * one of the same callback kind has answered overwrites the listener the earlier answer will
 * reach.
 */
package com.seltarix.mpose.app;

import android.content.Context;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mPoseInterface.CallBackInstance;
import com.seltarix.mPoseInterface.LanZhouMposIndustry;
import com.seltarix.mPoseInterface.Mpos_ErrCode;
import com.seltarix.mPoseInterface.callback.ConnectCallback;
import com.seltarix.mPoseInterface.callback.DownkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.ImportDeviceZMK;
import com.seltarix.mpose.bean.MposImportTalkKey;
import com.seltarix.mpose.bean.MposReader;

import java.util.HashMap;

public class MposLanzhouIndustry implements Mpos_ErrCode, LanZhouMposIndustry{

	/**
	 * TAG
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0]
			.getClassName();
	protected static String TAG = "<" + CLASS_NAME + ">";
	private final int CONNECT = 4;
	private final int DISCONNECT = 5;

	// 单例
	private static MposLanzhouIndustry instance = null;

	private static Mpose_LANZHOU mposLanzhou;
	private ConnectCallback mConnectCallback;
	/**
	 * Builds the singleton and the Mpose_LANZHOU reader only on the first call; later calls ignore
	 * context and return the same object.
	 */
	public static MposLanzhouIndustry getInstance(Context context) {
		if (null == instance) {
			instance = new MposLanzhouIndustry();
			mposLanzhou = Mpose_LANZHOU.getInstance(context);
		}
		return instance;
	}

	private MposLanzhouIndustry() {
	}
	private static DownkeyInfoCallBack mDownkeyInfoCallBack;
	/**
	 * Routes device answers by command type: 46 goes to the stored DownkeyInfoCallBack and 50 to
	 * the stored ImportDeviceZMK. Other types are dropped, and a nonzero error code gives
	 * onError(errcode, CommandType, "").
	 */
	class MyReurnResultInfterface implements   MposBaseLanZhou.ReurnResultInfterface {

		public void onResult(MposReader reader) {
			int CommandType=	reader.getCommandType();
			int errcode =	reader.getErrorCode();
			LogManagerMiddWare.MiddAndTransD(TAG, "call back  errocode="+ errcode);
			if(errcode==0){
				switch (CommandType) {
				case CallBackInstance.CALLBACK_PRESET:
					mDownkeyInfoCallBack.onSuccess(null);
					break;
				case CallBackInstance.CALLBACK_IMPORT_TALKKEY:
					// zmkType is the type given to the latest importDeviceZMK; for type 0 the
					// device's reply carries a key and a check value, returned under "AUK" and
					// "CHECKVALUE", while any other type reports success with a null map.
					if (zmkType == 0) {
						MposImportTalkKey mMposImportTalkKey= reader.getMposImportTalkKey();
						HashMap<String,String> retdata=new HashMap<String,String>();
						retdata.put("AUK", mMposImportTalkKey.getAUK());
						retdata.put("CHECKVALUE", mMposImportTalkKey.getCheckValue());
						
						mImportDeviceZMK.onSuccess(retdata);
					}else{
						mImportDeviceZMK.onSuccess(null);
					}
					
					break;
					
				default:
					break;
				}
				
				
				
			}else {
				switch (CommandType) {
				case CallBackInstance.CALLBACK_PRESET:
					mDownkeyInfoCallBack.onError(errcode, CommandType, "");
					break;
				case CallBackInstance.CALLBACK_IMPORT_TALKKEY:
					mImportDeviceZMK.onError(errcode, CommandType, "");
					break;
				default:
					break;
				}
				
			}
		}
		
	};
	/**
	 * Set by importDeviceZMK and read only by the import-talk-key branches of onResult.
	 */
	private ImportDeviceZMK mImportDeviceZMK;
	
	
	/**
	 * importDeviceInfo and importSellerInfo both send through importPreSetParams and store their
	 * callback in mDownkeyInfoCallBack, which the preset branch of onResult reads.
	 */
	public void importDeviceInfo(String DevInfoKey, DownkeyInfoCallBack callBack) {
		// The listener is replaced before the command is sent, so an answer arriving quickly
		// cannot reach a listener left by an earlier call.
		mposLanzhou.setReurnResultInfterface(new MyReurnResultInfterface());

		mDownkeyInfoCallBack=callBack;
		mposLanzhou.importPreSetParams(DevInfoKey);
		
	}
	/**
	 * Kept until the answer comes back because onResult needs it to decide whether to build the
	 * result map.
	 */
	private int zmkType=0;
	public void importDeviceZMK(String ZMK, int type,
			ImportDeviceZMK importDeviceZMK) {
		// Stored before the command goes out, so onResult sees this call's type and not an earlier
		// one's.
		zmkType=type;
		mposLanzhou.setReurnResultInfterface(new MyReurnResultInfterface());
		mImportDeviceZMK=importDeviceZMK;
		mposLanzhou.importTALKKEY(ZMK, type);
		
	}

	public void importSellerInfo(String sellerInfoKey,
			DownkeyInfoCallBack callBack) {
		mposLanzhou.setReurnResultInfterface(new MyReurnResultInfterface());

		mDownkeyInfoCallBack=callBack;
		mposLanzhou.importPreSetParams(sellerInfoKey);
	}

}
