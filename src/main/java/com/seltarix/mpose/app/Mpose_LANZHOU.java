/*
 * Implements the reader side of the LanZhou card terminal on top of MposBaseLanZhou, keeping one
 * process-wide instance that owns a ServiceController for multi-step business flows. The connect
 * and disconnect calls install a result listener that posts the device's error code to mHandler.
 * Business calls register the caller's callback with the shared CallbackStrategy and give it a
 * ServiceCallback that passes replies into the matching ServiceController Continue method. They
 * then start the flow with a MyServiceControllerCallBack, which wraps each result in a Result and
 * posts it to mHandler. mHandler then calls the strategy or the connect callback on its own
 * thread.
 */
package com.seltarix.mpose.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mPoseInterface.HashMapKey;
import com.seltarix.mPoseInterface.LanZhou_mPosInterface;
import com.seltarix.mPoseInterface.callback.ChargeBackCallBack;
import com.seltarix.mPoseInterface.callback.ConnectCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCancleCallback;
import com.seltarix.mPoseInterface.callback.DownAIDCallBack;
import com.seltarix.mPoseInterface.callback.DownkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.GetInformationCallback;
import com.seltarix.mPoseInterface.callback.LoginCallback;
import com.seltarix.mPoseInterface.callback.MainAccountBalanceCallback;
import com.seltarix.mPoseInterface.callback.QueryICAIDInfoCallBack;
import com.seltarix.mPoseInterface.callback.QueryICKkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.ServiceCallback;
import com.seltarix.mPoseInterface.callback.UpdateFirmwareCallback;
import com.seltarix.mPoseInterface.callback.UpdateMainKeyCallback;
import com.seltarix.mPoseInterface.callback.UpdateWorkKeyCallback;
import com.seltarix.mpose.bean.MposInformation;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.business.ServiceController;
import com.seltarix.mpose.manager.CallbackStrategy;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class Mpose_LANZHOU extends MposBaseLanZhou implements
		LanZhou_mPosInterface {

	/**
	 * These codes serve as msg.what for mHandler; PROCESS and SUCCESS are also compared with the
	 * type handed to sendServiceData, and DISCONNECT doubles as the error code when device
	 * initialisation fails.
	 */
	private final int PROCESS = 1;
	private final int SUCCESS = 2;
	private final int ERROR = 3;
	private final int CONNECT = 4;
	private final int DISCONNECT = 5;
	private static Mpose_LANZHOU mpose_LANZHOU = null;
	private static ServiceController serviceController = null;

	private String mSDKVersion = "1.0.2";

	private ConnectCallback mConnectCallback;

	/**
	 * Locks on the inherited TAG string so two threads cannot both build the instance; the first
	 * call also runs initialize(context) and builds the ServiceController around this instance,
	 * and later calls ignore context.
	 */
	public static Mpose_LANZHOU getInstance(Context context) {
		synchronized (Mpose_LANZHOU.TAG) {
			if (null == mpose_LANZHOU) {

				mpose_LANZHOU = new Mpose_LANZHOU();
				initialize(context);
				serviceController = new ServiceController(mpose_LANZHOU);
			}
			return mpose_LANZHOU;
		}

	}

	private Mpose_LANZHOU() {
	}

	@Override
	public void connect(int timeout, String devSn, final ConnectCallback mCallback) {
		mConnectCallback = mCallback;
		// Error code 0 in the device's answer means connected; the code is boxed into msg.obj and
		// read back in the CONNECT case of mHandler.
		setReurnResultInfterface(new MposBaseLanZhou.ReurnResultInfterface() {

			public void onResult(MposReader reader) {
				Message msg = Message.obtain();
				msg.what = CONNECT;
				msg.obj = reader.getErrorCode();
				mHandler.sendMessage(msg);
			}

		});
		// When initializeDev fails, the error goes straight to the caller's callback on the
		// calling thread, not through mHandler.
		if (!initializeDev(true)) {
			mCallback
					.onError(DISCONNECT, "连接失败失败");
			return;
		} 
		super.connect(10,devSn);
	}


	@Override
	public void getInformation(GetInformationCallback getInformationCallback) {
		strategy.changeCallback(getInformationCallback);
		// The reader's 0101 answer is posted to mHandler like the other results.
		setReurnResultInfterface(new MposBaseLanZhou.ReurnResultInfterface() {

			public void onResult(MposReader reader) {
				// A failed read reports the reader's command type and error code; otherwise ten
				// MposInformation fields are copied into the map, two under HashMapKey constants
				// and the rest under literal keys.
				MyServiceControllerCallBack callBack = new MyServiceControllerCallBack();
				if (reader.getErrorCode() != 0) {
					callBack.onError(reader.getErrorCode(), reader.getCommandType(), "获取设备信息失败");
					return;
				}
				MposInformation info = reader.getInfo();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(HashMapKey.FirmwareVersion, info.getFirmVerNum());
				map.put(HashMapKey.DEVICESN, info.getDevSN());
				map.put("SecurityNum", info.getSecurityNum());
				map.put("mPoseTerminalNum", info.getmPoseTerminalNum());
				map.put("DevNum", info.getDevNum());
				map.put("HardVerNum", info.getHardVerNum());
				map.put("TerApplyVerFrom", info.getTerApplyVerFrom());
				map.put("ApplyVerNum", info.getApplyVerNum());
				map.put("Pi", info.getPi());
				map.put("HardState", info.getHardState());
				callBack.onSuccess(reader.getCommandType(), map);
			}

		});
		// Inside the anonymous Runnable a plain super would mean Object, so Mpose_LANZHOU.super is
		// needed to reach the base class's getInformation.
		threadHandler.post(new Runnable() {

			public void run() {
				Mpose_LANZHOU.super.getInformation();
			}

		});
	}

	@Override
	public boolean isConnected() {
		return super.isConnected();
	}

	@Override
	public void disConnectBth(final ConnectCallback mCallback) {
		mConnectCallback = mCallback;
		setReurnResultInfterface(new MposBaseLanZhou.ReurnResultInfterface() {

			public void onResult(MposReader reader) {
				Message msg = Message.obtain();
				msg.what = DISCONNECT;
				msg.obj = reader.getErrorCode();
				mHandler.sendMessage(msg);
			}

		});
		super.disConnectBthAndCallback();
	}

	@Override
	public void Login(LoginCallback loginCallback) {

		// The ServiceCallback clears isSignIn before continuing, for any type, and always passes 1
		// to LoginContinue.
		strategy.changeCallback(loginCallback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				isSignIn = false;
				serviceController.LoginContinue(hashMap, 1);
			}

		});

		serviceController.startActivate(new MyServiceControllerCallBack());

	}

	@Override
	public void MainAccountBalance(MainAccountBalanceCallback balanceCallback) {
		strategy.changeCallback(balanceCallback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.balanceContinue(hashMap, type);
				}
			}
		});

		// The sign-in check runs after the callback is registered, so the not-signed-in error from
		// checkDevIsSignIn reaches this caller's callback through the strategy.
		if (!checkDevIsSignIn())
			return;

		serviceController.MainAccountBalance(new MyServiceControllerCallBack());
	}

	@Override
	public void Consume(String num, ConsumeCallback consumeCallback) {
		strategy.changeCallback(consumeCallback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				// Unlike the other flows, Consume passes every type through to consumeContinue
				// without filtering on PROCESS.
				serviceController.consumeContinue(hashMap, type);
			}

		});

		if (!checkDevIsSignIn())
			return;
		serviceController
				.startConsume(num, new MyServiceControllerCallBack());

	}

	@Override
	public void chargeBack(ChargeBackCallBack mCallBack) {
		strategy.changeCallback(mCallBack);

		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.chargeBackContinue(hashMap, 1);
				}
			}
		});

		if (!checkDevIsSignIn())
			return;
		serviceController.startChargeBack(new MyServiceControllerCallBack());
	}

	@Override
	public void UpdateFirmware(InputStream is,
			UpdateFirmwareCallback callback) {
		strategy.changeCallback(callback);
		// This check reports through the strategy on the calling thread, before any
		// ServiceController work starts.
		if (!isConnected()) {
			strategy.onError(4, 28,
					"当前设备没有连接，请先连接");
			return;
		}
		serviceController
				.startUpdateFirmware(is, new MyServiceControllerCallBack());
	}


	/**
	 * 回调
	 * 
	 */
	class MyServiceControllerCallBack implements
			ServiceController.ServiceControllerCallBack {

		/**
		 * Each method posts a Message to mHandler rather than calling the strategy directly, so
		 * caller callbacks run on the handler's thread whatever thread ServiceController reports
		 * from.
		 */
		@Override
		public void onSuccess(int return_code,
				HashMap<String, String> hashMap) {
			Message msg = Message.obtain();
			msg.what = SUCCESS;
			Result result = new Result();
			result.type = return_code;
			result.params = hashMap;
			msg.obj = result;
			mHandler.sendMessage(msg);

		}

		@Override
		public void onError(int errorCode, int return_code, String errorInfo) {
			Message msg = Message.obtain();
			msg.what = ERROR;
			Result result = new Result();
			result.type = return_code;
			result.errorCode = errorCode;
			result.processStr = errorInfo;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onProcess(int process, String processStr) {
			Message msg = Message.obtain();
			msg.what = PROCESS;
			Result result = new Result();
			result.type = process;
			result.processStr = processStr;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Which fields are filled depends on msg.what: PROCESS uses type and processStr, SUCCESS uses
	 * params, and ERROR uses type, errorCode and processStr.
	 */
	class Result {
		int errorCode;
		String processStr;
		HashMap<String, String> params;
		int type;
	}

	private CallbackStrategy strategy = new CallbackStrategy();

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * singleton, so that thread must have a Looper.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROCESS:
				Result result = (Result) msg.obj;
				int tradeType = result.type;
				String processStr = result.processStr;
				strategy.onProcess(tradeType, processStr);

				break;
			case SUCCESS:
				Result result1 = (Result) msg.obj;
				HashMap<String, String> params = result1.params;
				// Only the map reaches the strategy; the result type set in onSuccess is not
				// passed on.
				strategy.onSuccess(params);

				break;
			case ERROR:
				Result result2 = (Result) msg.obj;
				int tradeType2 = result2.type;
				int errorCode = result2.errorCode;
				String processStr2 = result2.processStr;
				strategy.onError(errorCode, tradeType2, processStr2);
				break;

			case CONNECT:
				// msg.obj holds the boxed error code put there by the connect listeners; 0 means
				// success.
				int erroCode = (Integer) msg.obj;
				if (0 == erroCode) {
					mConnectCallback.onConnectSuc();
				} else {

					mConnectCallback.onError(erroCode, "连接失败");
				}
				break;
			case DISCONNECT:
				// A null check guards the disconnect callback before it is used.
				if (null != mConnectCallback) {
					int errorCode3 = (Integer) msg.obj;
					if (0 == errorCode3) {
						mConnectCallback.onDisConnectSuc();
					} else {

						mConnectCallback.onError(errorCode3, "断开连接失败");
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reports the missing sign-in through the strategy with type 1 and returns false, letting
	 * callers return early.
	 */
	private boolean checkDevIsSignIn() {
		if (!isSignIn) {
			strategy.onError(MPOSE_NO_SIGNIN, 1, "当前设备没有签到，请先签到");
			return false;
		}

		return true;
	}

	@Override
	public void updateWorkKey(
			UpdateWorkKeyCallback mUpdateWorkKeyCallback) {
		strategy.changeCallback(mUpdateWorkKeyCallback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.updateWorkKeyContinue(hashMap, 1);
				}
			}
		});
		serviceController
				.startUpdateWorkKey(new MyServiceControllerCallBack());

	}

	@Override
	public void queryICAIDInfo(QueryICAIDInfoCallBack callback) {
		strategy.changeCallback(callback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.startqueryICAIDInfoContinue(hashMap, 1);
				}
			}
		});

		serviceController.startqueryICAIDInfo(new MyServiceControllerCallBack());

	}

	@Override
	public void downLoadICAID(DownAIDCallBack callback, int index) {
		strategy.changeCallback(callback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.startdownLoadAIDContinue(hashMap, 1);
				}
			}
		});

		serviceController.startdownLoadAID(new MyServiceControllerCallBack(),
				index);
	}

	@Override
	public void queryICKeyInfo(QueryICKkeyInfoCallBack callback) {
		strategy.changeCallback(callback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.startqueryICKeyInfoContinue(hashMap, 1);
				}
			}
		});

		serviceController.startqueryICKeyInfo(new MyServiceControllerCallBack());

	}

	@Override
	public void downLoadICKey(DownkeyInfoCallBack callback, int index) {
		strategy.changeCallback(callback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.startdownLoadICKeyContinue(hashMap, 1);
				}
			}
		});

		serviceController.startdownLoadICKey(new MyServiceControllerCallBack(),
				index);
	}

	@Override
	public void updateMainKey(
			UpdateMainKeyCallback mUpdateMainKeyCallback) {
		strategy.changeCallback(mUpdateMainKeyCallback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				// updateMainKey is the only flow that also continues on SUCCESS, passing 2 instead
				// of 1 to updateMainKeyContinue.
				if (type == PROCESS) {
					serviceController.updateMainKeyContinue(hashMap, 1);
				} else if (type == SUCCESS) {
					serviceController.updateMainKeyContinue(hashMap, 2);

				}
			}
		});

		serviceController
				.startUpdateMainKey(new MyServiceControllerCallBack());

	}

	@Override
	public void scanAndConnect(int timeout, String devSn,
			final ConnectCallback mCallback) {
		LogManagerMiddWare.MiddAndTransI(TAG, "mSDKVersion=="+mSDKVersion);
		mConnectCallback = mCallback;
		setReurnResultInfterface(new MposBaseLanZhou.ReurnResultInfterface() {

			public void onResult(MposReader reader) {
				Message msg = Message.obtain();
				msg.what = CONNECT;
				msg.obj = reader.getErrorCode();
				mHandler.sendMessage(msg);
			}

		});
		if (!initializeDev(true)) {
			mCallback
					.onError(DISCONNECT, "连接失败失败");
			return;
		} 
		// Scans for devSn and connects, passing the caller's timeout; the answer comes back
		// through the CONNECT listener set above.
		super.BTHScanAndConnect(timeout,devSn);

	}

	@Override
	public void ConsumeCancelTran(
			HashMap<String, String> orgData,
			ConsumeCancleCallback consumeCancleCallback) {
		strategy.changeCallback(consumeCancleCallback);
		strategy.setServiceCallback(new ServiceCallback() {

			@Override
			public void sendServiceData(HashMap<String, String> hashMap,
					int type) {
				if (type == PROCESS) {
					serviceController.ConsumeCancelTranContinue(hashMap, type);
				}
			}
		});
		
		
		if (!checkDevIsSignIn())
			return;
		
		serviceController.startConsumeCancelTran(orgData,new MyServiceControllerCallBack());

	}
	/**
	 * Written by the result listener and polled by the caller in clearChargebackInfo; volatile
	 * makes the listener's write visible to the polling loop.
	 */
	private static volatile boolean waitingForClear=false;
	/**
	 * Set only by the listener or by an interrupt, then returned once the wait ends.
	 */
	private boolean clearResult=false;
	/**
	 * Blocks the caller, polling every 100 ms, until the device answers or the caller is
	 * interrupted (which returns false). Returns false at once
	 * when not signed in. Returns true only when command 51 comes back with error 0, which also
	 * calls End(0).
	 */
	@Override
	public boolean clearChargebackInfo() {
		if (!isSignIn) {
			return false;
		}else{
			
			setReurnResultInfterface(new MposBaseLanZhou.ReurnResultInfterface() {

				public void onResult(MposReader reader) {
					int CommandType=	reader.getCommandType();
					int errcode =	reader.getErrorCode();
					// waitingForClear is cleared after the switch for every answer, whatever its
					// command type.
					switch (CommandType) {
					
					case CALLBACK_UPDATE_RUSHJUST_INFO:
						if(errcode==0){
							clearResult=true;
							End(0);
						}else {
							clearResult=false;
						}
						break;

					default:
						break;
					}
					waitingForClear=false;
				}

			});	
			// The flag is raised before the request is sent, so an answer that arrives before the
			// loop starts still ends the wait.
			waitingForClear=true;
			  super.updateRushJustInfo("00",null);
           // wait until the device answers the clear request
           while(waitingForClear){
        	   try {
				// Each pass sleeps 100 ms, so the answer is noticed within about 100 ms of the
				// listener clearing the flag.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt ends the wait unanswered.
				Thread.currentThread().interrupt();
				// Restoring the interrupt flag lets code further up the calling thread still see
				// the interrupt.
				clearResult=false;
				waitingForClear=false;
			}
           }
			return clearResult;
		}
	}
	@Override
	public boolean isSignIn() {
		
		// isSignIn is inherited; Login clears it before continuing, and checkDevIsSignIn reads it.
		return isSignIn;
	}
	@Override
	public void end() {
		// Passes 0 to End, the same call clearChargebackInfo makes after a successful clear.
		End(0);
		
	}
	@Override
	public String getSDKVersion() {
		return mSDKVersion;
	}

	@Override
	public boolean checkFirmware(File oldFile, String md5) {
		// The MD5 comparison of the file is left entirely to ServiceController.checkMD5.
		return serviceController.checkMD5(oldFile, md5);
	}

}
