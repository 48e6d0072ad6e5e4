/*
 * Drives an mPOS reader and reports to one MPOSControllerCallback. startTrade runs a card flow on
 * a new Looper thread and relays its events. getMPOSInfo chains device commands, where each result
 * handler requests the next command or ends with success or error, filling one TradeOutputParams
 * along the way. The device sits in a static field, so it is shared by all instances and replaced
 * by each construction.
 */
package com.seltarix.mpose.business;

import android.os.Looper;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mPoseInterface.CallBackInstance;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.utils.ProjectInfo;

public class MPOSController implements CallBackInstance {

	private TradeOutputParams mTradeOutputParams;

	/**
	 * Overwritten by each startTrade or getMPOSInfo call; both inner callbacks read it at event
	 * time, so events reach the most recently registered callback.
	 */
	private MPOSControllerCallback mPOSControllerCallback;
	
	/**
	 * Only NORMAL and ELECTRONICCASH get a flow; startTrade rejects the others.
	 */
	public enum TransType {
		NORMAL,FNTPAY,ELECTRONICCASH,COUPONQUERY,COUPONCONSUME
	};
	
	
	private static MposBaseLanZhou mMpos;
	/**
	 * 初始化时传入mMpos参数，保存为静态字段供后续调用使用
	 */
	public MPOSController(MposBaseLanZhou mMpos) {
		MPOSController.mMpos = mMpos;
	}
	
	
	/**
	 * 开始一个交易流程
	 */
	public void startTrade(final TransType transType,final byte waitTime,
			final String amount,final String TransNo,final String key ,
			final String key2 ,final String key3,
			MPOSControllerCallback mPOSControllerCallback) {
		this.mPOSControllerCallback = mPOSControllerCallback;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Prepared before Looper.loop below; the unsupported-type return leaves before
					// looping, so the thread then ends.
					Looper.prepare();
					BasicTransFlow mTransFlow = null;
					boolean seekCardTag=false;//是否需要寻卡flag
					byte cardType=0;//寻卡类型
					// For example, ELECTRONICCASH sets the seek-card flag, card type 0x60 and an
					// ElectronicCashTransFlow, while FNTPAY leaves the flow null.
					switch (transType) {
					case NORMAL:
						seekCardTag=true;
						cardType=(byte) 0xE0;
						mTransFlow = new BasicTransFlow(mMpos);
						break;
					case FNTPAY:
						break;
					case ELECTRONICCASH:
						seekCardTag=true;
						cardType=(byte) 0x60;
						mTransFlow = new ElectronicCashTransFlow(mMpos);
						break;
					case COUPONQUERY:
						break;
					case COUPONCONSUME:
						break;
					}
					if (mTransFlow == null) {
						// FNTPAY and the coupon types have no flow: reported as a parameter error.
						mPOSControllerCallback.onError(1, 3, "不支持的交易类型");
						return;
					}
					mTransFlow.execFlow(seekCardTag, cardType, amount, TransNo, waitTime, key,key2,key3,new MyTransFlowCallBack());
					// Blocks here, processing this thread's message queue, until the Looper is
					// quit.
					Looper.loop();
				}
			}).start();
	}
	
	

	//拿到设备相关信息
	public void getMPOSInfo(MPOSControllerCallback mPOSControllerCallback) {
		this.mPOSControllerCallback = mPOSControllerCallback;
		mTradeOutputParams = new TradeOutputParams();
		// Must come before getTime, since the whole chain runs from the listener's onResult.
		setMposBaseCallBack();
		mMpos.getTime();
	}
	private String readHardStr = "DF60DF61DF62DF64DF65DF66DF67DF68DF69DF70DF72DF73DF74DF75DF76DF77DF78";
	/**
	 * Advances the device-information chain. Under PROJECT_UNIONPAY it runs time, information,
	 * hardware parameters, custom info, then success; under PROJECT_LANZHOU it runs time, custom
	 * info, then success. If neither flag is set, the chain stops after the time result with no
	 * callback.
	 */
	class MyReurnResultInfterface implements MposBaseLanZhou.ReurnResultInfterface {

		@Override
		public void onResult(MposReader pResult) {
			try {
				int CommandType = pResult.getCommandType();
				int errcode = pResult.getErrorCode();
				if (errcode == 0x0000)
					switch (CommandType) {
					case CALLBACK_GETTIME:
						mTradeOutputParams.getDateAndTime(pResult.getTime());
						if (ProjectInfo.PROJECT_UNIONPAY) {
							mMpos.getInformation();
						}else if(ProjectInfo.PROJECT_LANZHOU){
							mMpos.getCustomInfo();
						}
						break;
					case CALLBACK_INFATMION:
						mTradeOutputParams.getInfoData(pResult);
						mMpos.readHardParame(readHardStr);
						break;
					case CALLBACK_GET_CUSTOMINFO:
						mTradeOutputParams.getCustomInfoData(pResult);
						mPOSControllerCallback.onSuccess(CommandType, mTradeOutputParams);
						break;
					case CALLBACK_READ_HARD_PARAME:
						mTradeOutputParams.getHardData(pResult);
						mMpos.getCustomInfo();
						break;
					case CALLBACK_UPDATE_WORK_PIN:
						mPOSControllerCallback.onSuccess(CommandType, mTradeOutputParams);
						break;
					default:
						mPOSControllerCallback.onError(0x0003,
								39, "获取设备信息出错");
						break;
					}
				else {
					mPOSControllerCallback.onError(errcode, CommandType,
							"获取设备信息出错");
				}
			} catch (Exception ex) {
				// Exceptions are reported with the same error 0x0003 and 39, such as a time string
				// shorter than 14 characters in getDateAndTime.
				ex.printStackTrace();
				mPOSControllerCallback.onError(0x0003,
						39, "获取设备信息出错");
			}
		}
	}

	private void setMposBaseCallBack() {
			LogManagerMiddWare.MiddAndTransI("MPOSController",
					"MPOSController  setMposBaseCallBack");
				mMpos.setReurnResultInfterface(new MyReurnResultInfterface());
	}
	
	/**
	 * 此回调主要是当你需要获取交易的信息时做的处理
	 *
	 */
	class MyTransFlowCallBack implements BasicTransFlow.TransFlowCallBack {
		@Override
		public void onError(int errorCode, int TradType, String paramString) {
			mPOSControllerCallback.onError(errorCode, TradType, paramString);
		}
		@Override
		public void onSuccess(int TradType, TradeOutputParams tradeOutputParams) {
			mPOSControllerCallback.onSuccess(TradType, tradeOutputParams);
		}
		@Override
		public void onProgress(int errorCode, int commandType,
				String paramString) {
			mPOSControllerCallback.onProgress(errorCode, commandType, paramString);
		}
	}

	//交易及设备信息对应的回调接口
	interface MPOSControllerCallback {
		void onSuccess(int TradType, TradeOutputParams tradeOutputParams);

		void onError(int errorCode, int TradType, String paramString);

		void onProgress(int errorCode, int commandType, String paramString);
	}

}
