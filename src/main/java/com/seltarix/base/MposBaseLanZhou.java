/*
 * Drives a card-reading device over Bluetooth. It finds and opens the device, turns each device
 * command into a hex string sent through the shared tsp object, and reports the reply through one
 * static ReurnResultInfterface listener. initialize must run first, to create the tsp object, the
 * worker HandlerThread and the two-slot device list. initializeDev then puts one slot into the
 * static hbdev, and connect or BTHScanAndConnect opens it. During a scan, mReceiver spots the
 * wanted name and mHandler posts connectDevRunable to the worker thread, which runs setup and
 * OpenDevice. Most commands send, return at once on the Tsp mutex code, and build a fresh
 * MposReader carrying the parsed 0x9000 payload or an error mapped by getErrorCode from a 0x9001
 * reply.
 */
package com.seltarix.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.mPoseInterface.CallBackInstance;
import com.seltarix.mPoseInterface.Mpos_ErrCode;
import com.seltarix.mpose.bean.ICAIDInfo;
import com.seltarix.mpose.bean.ICKeyInfo;
import com.seltarix.mpose.bean.MposActiveDev;
import com.seltarix.mpose.bean.MposDownLoadAppBean;
import com.seltarix.mpose.bean.MposImportTalkKey;
import com.seltarix.mpose.bean.MposPBOCAuth;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.bean.MposUpdateRushJustInfo;
import com.seltarix.mpose.bean.MposeIportWordStack;
import com.seltarix.mpose.bean.QpbocParameterBean;
import com.seltarix.tsp.Tsp;
import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.Feature_MD;
import com.seltarix.utils.PubUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract base for the connection and command layer. It declares no MPOS_*, MPOSE_* or CALLBACK_*
 * constants of its own, so those names come from the three interfaces it implements. Subclasses
 * reach the protected setup methods and the public commands directly.
 */
public abstract class MposBaseLanZhou implements Mpos_ErrCode,Enum_Type,CallBackInstance {

	/**
	 * Zero result code written into the reader on success paths; tsp return values are also
	 * compared with 0 for success.
	 */
	public final static int RT_OK = 0;

	/**
	 * Private message code that mReceiver sends to mHandler once the wanted device is seen;
	 * mHandler then posts connectDevRunable to the worker thread.
	 */
	private final int SCANDEVOK = 0x100;
	/**
	 * Values written into hbdev.iState. isConnected, connect and BTHScanAndConnect test for
	 * STATE_CONNECTED, and the disconnect, break and shutdown paths write STATE_DISCONNECTED.
	 */
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_DISCONNECTED = 4;
	/**
	 * Stored in the errorCode field by setup after a successful open.
	 */
	public final static int CONNECT_DEV_SUCCESS = 19;
	

	/**
	 * Session flags shared by all instances. clearStaticVariable resets isSignIn, isCheckQpboc and
	 * isQpboc on each disconnect path; isActive is not reset anywhere in this class.
	 */
	public static boolean isSignIn = false;
	public static boolean isCheckQpboc = false;
	public static boolean isActive = false;
	public static boolean isQpboc = false;

	/**
	 * Created in initialize and used for every device call; being static, all instances talk
	 * through this one object.
	 */
	public static Tsp tsp = null;
	/**
	 * Device picked by initializeDev from devList. Its iState field carries the connection state,
	 * and strDeviceName holds the MAC address used to open it.
	 */
	public static DEVICE hbdev = null;
	/**
	 * Instance result field. setup writes CONNECT_DEV_SUCCESS here, and verifyMAC,
	 * updatePublicKey, updateAID and execuPBOC use it as their running error code.
	 */
	public int errorCode;

	/**
	 * Allocated in initialize; the command methods each use their own local RetDataAPDU instead of
	 * this one.
	 */
	static RetDataAPDU retData = null;

	/**
	 * Worker thread and its handler, created in initialize. Connect attempts and the scan timeout
	 * run on this looper rather than on the caller's thread.
	 */
	protected static HandlerThread mythread = null;
	protected static Handler threadHandler = null;

	// local log
	private static String CLASS_NAME = new Exception().getStackTrace()[0]
			.getClassName();
	/**
	 * The first stack frame of an Exception created during static initialization belongs to this
	 * class, so CLASS_NAME is this class's full name and TAG wraps it in angle brackets for
	 * logging.
	 */
	protected static String TAG = "<" + CLASS_NAME + ">";

	/**
	 * Application context set in initialize; it is needed for feature checks, receiver
	 * registration and the ReadFile_SE and WriteFile_SE calls.
	 */
	public static Context HBcontext = null;

	/**
	 * mReceiver replaces this with mHandler.obtainMessage() before sending SCANDEVOK.
	 */
	Message msg = new Message();
	/**
	 * Two slots filled by tsp.EnumDevices. initializeDev takes slot 0 when isDoubleDev is true and
	 * slot 1 otherwise.
	 */
	static DEVICE[] devList = null;
	/**
	 * MAC address of the target. connect sets it from its argument and mReceiver from the found
	 * device; the discovery-finished branch reports failure only while it is still null.
	 */
	private String sBtDevMacAddress = null;
	/**
	 * Name the scan looks for. It is compared, ignoring case, with each found device's name and
	 * saved under DEVICENAME after a successful scan connect.
	 */
	private String sBtDeviceSN;

	/** 广播接收器是否处于未注册状态 */
	private boolean registerFlag = true;
	/** 连接方式 */
	private int iDevConnectPath = DEV_CONNECT_PATH_INIT;
	/** 连接设备等待时间 */
	private int iConnectTimerOut = 0;
	/**
	 * Both connect and BTHScanAndConnect set the SCAN path, and setup reports its result to the
	 * listener only on that path.
	 */
	public static final int DEV_CONNECT_PATH_INIT = 0;
	public static final int DEV_CONNECT_PATH_SCAN = 1;

	/**
	 * Result object passed to callback_Local. Most commands assign a new MposReader after sending,
	 * while the scan, timeout and setup paths reuse whatever the field holds at that moment.
	 */
	protected MposReader reader = new MposReader();
	/**
	 * Single static listener shared by all instances. Most result paths call it without a null
	 * check, so set it through setReurnResultInfterface before connecting or sending commands.
	 */
	public static ReurnResultInfterface callback_Local = null;

	/**
	 * Command codes. Each one starts the hex string given to tsp.SendData, with the arguments
	 * appended as hex after it.
	 */
	private static final String MPOSE_VERSION = "0101";
	private static final String MPOSE_RESET = "0107";
	private static final String MPOSE_GET_TIME = "0108";
	private static final String MPOSE_SET_TIME = "0109";
	private static final String MPOSE_READ_PARAME = "010A";
	private static final String MPOSE_APPLICATION_DOWNLOAD = "010C";
	private static final String MPOSE_UPDATE_PASSWORD = "0202";
	private static final String MPOSE_DISPLAY_DATA = "0207";
	private static final String MPOSE_OPEN_READ_CARD = "0304";
	private static final String MPOSE_READ_CARD_NUM = "0305";
	private static final String MPOSE_READ_TRACK = "0306";
	private static final String MPOSE_REQUEST_PASSWORD = "0404";
	private static final String MPOSE_READ_HARD_TAG = "DF60DF61DF62DF64DF65DF66DF67DF68DF69DF70DF72DF73DF74DF75DF76DF77DF78";
	private static final String MPOSE_END = "0510";
	private static final String MPOSE_TRACK_DATA = "0306";

	private static final String MPOSE_TERMINAL_DISPLAY = "07010008D6D5B6CBD3E0B6EE0000040C30303030303030303737373705";
	private static final String MPOSE_UPDATE_PUB_KEY = "0501";
	private static final String MPOSE_UPDATE_AID = "0502";
	private static final String MPOSE_VERIFY_MAC = "0204";
	private static final String MPOSE_EXECU_PBOC = "0503";
	private static final String MPOSE_SECOND_AUTHOR = "0506";
	private final String MPOSE_NEW_DISPLAY_DATA = "0701";
	private final String MPOSE_GET_CUSTOMINFO = "A001";//0x0a01
	private final String MPOSE_BUNDING_DEV = "A002";//0x0a02
	private final String MPOSE_ACTIVATE_DEV = "B003";//0x0b03
	private final String MPOSE_LEADINGIN_IDENTIFICATIONKEY = "A004";//0x0a04
	private final String MPOSE_GET_DEVENERGY = "A005";//0x0a05
	private final String MPOSE_CALCULATE_Mac = "A006";//0x0a06
	private final String MPOSE_GET_RANDOM = "A007";//0x0a07
	private final String MPOSE_IMPORT_PARAMETER = "A008";//0a08
	private final String MPOSE_DOWNLOAD_WORD_STOCK = "A009";//0a09
	private final String MPOSE_UPDATE_RUSH_JUST_INFO = "A00A";//0a0a
	private final String MPOSE_NEW_UPDATE_WORKKEY = "B002";//0b02
	private final String MPOSE_IMPORT_ZMK = "B004";//0b04
	private final String MPOSE_IMPORT_ZMK_SUPPER_COMMAND = "B000";//b00002
	private final String MPOSE_UPDATE_QPBOC_PATAMETER = "050C";
	

	/**
	 * Receives the MposReader for each finished command, with its command type and error code
	 * already set.
	 */
	public interface ReurnResultInfterface {
		public void onResult(MposReader reader);
	}

	/**
	 * Writes the static callback_Local, so the listener set most recently receives results from
	 * every instance.
	 */
	public void setReurnResultInfterface(ReurnResultInfterface reurnResultInfterface) {
		callback_Local = reurnResultInfterface;
	}

	/**
	 * Must run before initializeDev and any command. It sets the shared adapter, context, worker
	 * thread, device list and tsp object; calling it again replaces them and starts another
	 * HandlerThread.
	 */
	protected static void initialize(Context context) {
		
		mBtAdapter =BluetoothAdapter.getDefaultAdapter();
		// Turn Bluetooth on if it is off
		if(!mBtAdapter.isEnabled()){
		    // BluetoothAdapter.enable() only starts turning the radio on and returns before the
		    // adapter is ready.
		    mBtAdapter.enable();
		}
		
		   
		HBcontext = context;
		Feature_MD.BTH_MPOSE_AVAILABLE = true;

		mythread = new HandlerThread("MposBase");
		mythread.start();
		// The handler is bound to the new thread's looper, so runnables posted to threadHandler
		// run there one at a time, in order.
		threadHandler = new Handler(mythread.getLooper());
		// Two slots, matching the indices that initializeDev reads.
		devList = new DEVICE[2];
		retData = new RetDataAPDU();

		LogManagerMiddWare.MiddAndTransV(TAG,
				"CCBbank_HB new ApduServiceProvider");

		tsp =new Tsp();
		int nRet = tsp.EnumDevices(devList);
		if (nRet != 0) {
			return;
		}
	}

	/**
	 * Chooses and initializes hbdev. With isDoubleDev true it takes devList[0] and requires
	 * FEATURE_BLUETOOTH; otherwise it takes devList[1] and requires FEATURE_BLUETOOTH_LE. It
	 * returns false when the feature is absent or tsp.InitialzeTsp fails. Work happens only while
	 * hbdev is null; once a slot is chosen, later calls return true at once.
	 */
	protected  boolean initializeDev(boolean isDoubleDev) {
		if (hbdev == null) {
			if(isDoubleDev){
				hbdev = devList[0];
				if (HBcontext.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH)) {
					// Bluetooth is supported
				} else {
					return false;
				}
			}else{
				hbdev = devList[1];
				if (HBcontext.getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
					// Bluetooth is supported
				} else {
					return false;
				}
			}
			
			// mHandler is passed to tsp here. Its handleMessage reacts to the TspDataConstant
			// break and shutdown codes as well as the local SCANDEVOK.
			boolean bRet = tsp.InitialzeTsp(hbdev, 0,
					HBcontext.getApplicationContext(), mHandler);
			if (!bRet) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs on the worker thread through connectDevRunable. setup opens the device and reports
	 * through the listener, so the 0 returned here says nothing about the outcome.
	 */
	protected  int connectDev() {
		Log.v(TAG, "enter Bank_GY connectDev()");
		setup(hbdev, iConnectTimerOut);
		return 0;
	}
	
	/**
	 * Logs, then delegates to disConnect; setup calls this after a failed open.
	 */
	private void disConnectBth(){
		LogManagerMiddWare.MiddAndTransI(TAG, "disConnectBth() start");
		disConnect();
	}

	/**
	 * Synchronized on this instance. It closes the link only while hbdev is marked connected, but
	 * clears the session flags in every case, even when hbdev is null.
	 */
	public synchronized void disConnect(){
		if(hbdev!=null){
			if(hbdev.iState == STATE_CONNECTED){
				tsp.disConnectBth(hbdev);
				hbdev.iState = STATE_DISCONNECTED;
			}
		}
		clearStaticVariable();
	}
	
	/**
	 * Works like disConnect, then reports CALLBACK_DISCONNECT with RT_OK; callback_Local must be
	 * set.
	 */
	public void disConnectBthAndCallback() {
		LogManagerMiddWare.MiddAndTransI(TAG, "disConnectBthAndCallback() start");
		disConnect();
		
		reader.setCommandType(CALLBACK_DISCONNECT);
		clearStaticVariable();
		reader.setErrorCode(RT_OK);
		callback_Local.onResult(reader);
	}
	
	private void clearStaticVariable(){
		isSignIn = false;
		isCheckQpboc = false;
		isQpboc = false;
	}
	
	/**
	 * Opens dev with the given timeout and reports the outcome when the connect path is SCAN. On
	 * failure it cancels any queued connectDevRunable, reports MPOSE_DEVICE_FAILURE, disconnects
	 * and returns 1. On success it marks dev connected, saves the name and address for the next
	 * BTHScanAndConnect, reports RT_OK and returns 0.
	 */
	private int setup(DEVICE dev, int times) {
		/* 初始化参数 */
		int ret = 0;
		LogManagerMiddWare.MiddAndTransD(TAG, "SET UP BT");
		// Cleared before each open, so the field holds nothing from an earlier session when
		// OpenDevice runs.
		dev.strSessionKey = null;
		
			Feature_MD.setZheJiangFeature();
			
		//1.开启
		ret = OpenDevice(dev, times);

		if (ret != 0) {
			if (iDevConnectPath == DEV_CONNECT_PATH_SCAN) {
				if (connectDevRunable != null) {
					// Removing a queued copy keeps a second open attempt from running after this
					// one has already reported.
					threadHandler.removeCallbacks(connectDevRunable);
				}
				if(callback_Local != null) {
					reader.setCommandType(CALLBACK_CONNECTED);
					reader.setErrorCode(MPOSE_DEVICE_FAILURE);
					callback_Local.onResult(reader);
				}
			}
			// Reached on failure for any connect path, so a failed open also clears the session
			// flags.
			disConnectBth();
			return 1;
		} else {
			// Set before the listener runs, so a listener that calls isConnected sees true.
			dev.iState = STATE_CONNECTED;
			errorCode = CONNECT_DEV_SUCCESS;
			if (iDevConnectPath == DEV_CONNECT_PATH_SCAN) {
				if (connectDevRunable != null) {
					threadHandler.removeCallbacks(connectDevRunable);
				}
				if(callback_Local != null) {
					reader.setCommandType(CALLBACK_CONNECTED);
				}
				// Saves the scan name and the MAC held in hbdev.strDeviceName. On the next
				// BTHScanAndConnect for the same name, these two entries let it skip discovery.
				tsp.WriteFile_SE(HBcontext, DEVICENAME, sBtDeviceSN);
				tsp.WriteFile_SE(HBcontext, DEVICEMAC, hbdev.strDeviceName);
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			}
		}
		return 0;
	}

	/**
	 * Posted to threadHandler by connect and by mHandler on SCANDEVOK, so both paths open the
	 * device on the worker thread.
	 */
	Runnable connectDevRunable = new Runnable() {
		public void run() {
			connectDev();
		}
	};

	/** 消息处理器 */
	private Handler mHandler = new Handler() {

		// Runs on the looper of the thread that built this instance, because the Handler uses the
		// no-argument constructor. SCANDEVOK moves the connect onto the worker thread. The break
		// and shutdown cases mark hbdev disconnected and clear the session flags without calling
		// the listener.
		@Override
		public void handleMessage(Message  msg) {
			// 通过MSG的WHAT判断 执行的操作
			super.handleMessage(msg);
			LogManagerMiddWare.MiddAndTransD(TAG, "======msg.what = " +msg.what);

			switch (msg.what) {
			case SCANDEVOK:
				// 扫描到设备，开始连接
				threadHandler.post(connectDevRunable);
				break;
			case TspDataConstant.CONNEC_BREAK:
				// 连接断开
				if(hbdev.iState != STATE_DISCONNECTED){
					// Guarded by the state check, so a break that arrives after a disconnect has
					// already marked the device does nothing more.
					LogManagerMiddWare.MiddAndTransE(TAG, "蓝牙key断开了");
					hbdev.iState = STATE_DISCONNECTED;
					clearStaticVariable();
					
					LogManagerMiddWare.MiddAndTransD(TAG, "======reader.getCommandType() = " +reader.getCommandType());
				}
				break;
			case TspDataConstant.KEY_SHUT_DOWN:
				// 设备关机
				LogManagerMiddWare.MiddAndTransE(TAG, "蓝牙key关机了");
				// Unlike the break case, this runs whether or not the state was already
				// disconnected.
				hbdev.iState = STATE_DISCONNECTED;
				clearStaticVariable();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Connects to a known MAC without scanning and requires hbdev from initializeDev. If already
	 * connected it reports success immediately. Otherwise it puts the address in
	 * hbdev.strDeviceName, writes it under DEVICENAME and queues connectDevRunable, so setup
	 * reports the result later.
	 */
	protected  void connect(int times, String macAddress) {
		// A fresh reader here means the CALLBACK_CONNECTED result set later by setup goes into
		// this object.
		reader = new MposReader();
		sBtDevMacAddress = macAddress;
		// Read by connectDev when the queued runnable runs.
		iConnectTimerOut = times;

		int ret = 0;
		iDevConnectPath = DEV_CONNECT_PATH_SCAN;
		
		//如果硬件已连接，直接返回0
		if(hbdev.iState == STATE_CONNECTED){
			ret = 0;
			reader.setCommandType(CALLBACK_CONNECTED);
			reader.setErrorCode(ret);
			callback_Local.onResult(reader);
			return;
		}
		
		hbdev.strDeviceName = sBtDevMacAddress;
		// This stores the MAC under DEVICENAME. A successful setup on the scan path later
		// overwrites that entry with sBtDeviceSN.
		tsp.WriteFile_SE(HBcontext, DEVICENAME, hbdev.strDeviceName);

		threadHandler.post(connectDevRunable);
	}
	

	/**
	 * 打开设备
	 * 
	 * @param dev
	 * @param times
	 * @return <b>整型</b> 0:成功;非0:失败
	 * @category 打开设备
	 */
	protected int OpenDevice(DEVICE dev, int times) {
		// Passes the timeout straight to tsp and, on success, sets iRevered1; setup sets iState
		// separately.
		int nRet = tsp.OpenDevice(dev, times);
		if (nRet != 0) {
			return nRet;
		} else {
			dev.iRevered1 = STATE_CONNECTED;
			return 0;
		}
	}

	/**
	 * 获取版本信息
	 */
	public  void getInformation() {

		String parame = MPOSE_VERSION;
		// Starts as MPOSE_COMM_ERROR and becomes RT_OK only when the reply is non-empty and
		// reader.getInfo().resolve accepts it.
		int errcode = MPOSE_COMM_ERROR;
		RetDataAPDU ret = new RetDataAPDU();
		// Shared command sequence: send, return silently on the mutex code, then build a new
		// reader. A status other than 0x9000 or 0x9001 ends the method without any callback.
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		// Created after the mutex check, so a blocked command leaves the previous reader in place.
		reader = new MposReader();
		reader.setCommandType(CALLBACK_INFATMION); // 获取信息
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					LogManagerMiddWare.MiddAndTransE(TAG, "MposBase收到的数据Str="+Str);
					if (reader.getInfo().resolve(Str)) {
						errcode = RT_OK;
					}
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
		 		// The first data byte holds the device's error code; getErrorCode maps it and
		 		// falls back to MPOS_OTHER_ERROR.
		 		errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
	 		reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}

	/**
	 * 复位命令
	 */
	public void reset() {
		// Any 0x9000 reply counts as success; returned data is only logged.
		String parame = MPOSE_RESET;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_RESET);
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					LogManagerMiddWare.MiddAndTransI(TAG, "接收到pos返回的数据=="+retStr);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if (ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}


	/**
	 * 读取时间，从MPOS终端读取时间
	 */
	public void getTime() {

		String parame = MPOSE_GET_TIME;
		String retStr = null;
		String value = null;
		int errcode=MPOSE_COMM_ERROR;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_GETTIME);
		if(result== 0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					value = PubUtils.HexToAscci(retStr);
					// Accepts only a 14-character ASCII result, the length of the YYYYMMDDHHMMSS
					// form that setTime takes. Anything else keeps MPOSE_COMM_ERROR even though
					// the status was 0x9000.
					if (value != null && value.length() == 14) {
						reader.setTime(value);
						errcode = RT_OK;
					}
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if (ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		}else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}

	/**
	 * Scratch fields shared by readHardParame and execuPBOC. resultMap holds the latest TLV map,
	 * and the same map object is also handed to the reader.
	 */
	private HashMap<String, String> resultMap;
	private String key;
	private String value;
	private CharSequence len;
	/**
	 * 设置时间
	 * 
	 * @param time
	 *            时间字符串，格式"YYYYMMDDHHMMSS"
	 */
	public void setTime(String time) {
		// Converted with PubUtils.StringToHex, the same conversion applied to text arguments in
		// calculateMac, updateRushJustInfo and newActivateDev.
		String time1 = PubUtils.StringToHex(time);
		String parame = MPOSE_SET_TIME + time1;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_SETTIME);
		if (result == 0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					LogManagerMiddWare.MiddAndTransI(TAG, "接收到pos返回的数据=="+retStr);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if (ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		}else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}

	}

	/**
	 * Scan-and-connect entry point, reporting as CALLBACK_CONNECTED through callback_Local. Asking
	 * for a different DeviceSN first drops a live connection. It then reuses the MAC saved by an
	 * earlier successful scan for the same name, or discovers devices by name with a ten-second
	 * limit.
	 */
	protected  void BTHScanAndConnect(int times, String DeviceSN) {
		reader = new MposReader();
		reader.setCommandType(CALLBACK_CONNECTED);
		
		LogManagerMiddWare.MiddAndTransD(TAG, "ScanAndConnect DeviceSN====="+DeviceSN);
		LogManagerMiddWare.MiddAndTransD(TAG, "ScanAndConnect sBtDeviceSN====="+sBtDeviceSN);
		
		// The old link is closed only when a name was recorded before and differs from the new
		// one.
		if(!TextUtils.isEmpty(sBtDeviceSN)&&!DeviceSN.equals(sBtDeviceSN)&&hbdev!=null){
			if(hbdev.iState == STATE_CONNECTED){
				disConnectBth();
			}
		}
		sBtDeviceSN = DeviceSN;
		int errcode = RT_OK;

		iConnectTimerOut = times;
		if (mBtAdapter == null) {
			errcode = MPOSE_DEVICE_FAILURE;
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
			return;
		}

		iDevConnectPath = DEV_CONNECT_PATH_SCAN;

		// 已连接则直接返回
		if (hbdev.iState == STATE_CONNECTED) {
			errcode = RT_OK;
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
			return;
		}
		
		// Entries written by setup after a successful scan connect, or by connect itself.
		String deviceName = tsp.ReadFile_SE(HBcontext, DEVICENAME);
		String deviceMac = tsp.ReadFile_SE(HBcontext, DEVICEMAC);
		
		LogManagerMiddWare.MiddAndTransI("DevInfo", "deviceName========"+deviceName);
		LogManagerMiddWare.MiddAndTransI("DevInfo", "deviceMac========"+deviceMac);
		// Fast path: a stored MAC exists and the stored name equals DeviceSN, so connect opens
		// that MAC without discovery. Example: after a scan connect to device A, a second call for
		// A goes straight to connect, while a call for B starts a scan.
		if(!TextUtils.isEmpty(deviceMac)&&!TextUtils.isEmpty(deviceName)&&deviceName.equals(DeviceSN)) {
			connect(times, deviceMac);
		}else{
			// 注册广播接收器
			IntentFilter filter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);

			// Name changes are watched as well as finds, since mReceiver matches on the name and
			// skips devices whose name is still null.
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// Register for broadcasts when a device is discovered
			HBcontext.registerReceiver(mReceiver, filter);
				
				// Marks the receiver as registered. The timeout, the match branch and the
				// discovery-finished branch each unregister only while this is false, so the
				// receiver is unregistered once.
				registerFlag = false;
				// 扫描设备
				Thread perTestThread = new Thread() {
					public void run() {
						doDiscovery();
					}
				};
				// doDiscovery runs on a separate short-lived thread, while the timeout is posted
				// to the worker thread.
				perTestThread.start();

				// Ten-second limit. mReceiver removes it when the device is found or discovery
				// finishes; otherwise scanTimerunnable reports MPOS_SCANBTH_TIMEOUT.
				threadHandler.postDelayed(scanTimerunnable, 10000);
			}
	}

	/** 扫描连接 超时处理器 */
	private Runnable scanTimerunnable = new Runnable() {
		// Runs on the worker thread after the limit. The reader still carries the
		// CALLBACK_CONNECTED type from BTHScanAndConnect, unless another command has replaced it,
		// so the timeout arrives as a connect result.
		public void run() {
			LogManagerMiddWare.MiddAndTransD(TAG, "scanTimerunnable run()");
			// Unregister broadcast listeners
			// Make sure we're not doing discovery anymore
			if (registerFlag == false) {
				HBcontext.unregisterReceiver(mReceiver);
				registerFlag = true;
			}
			if (mBtAdapter != null) {
				mBtAdapter.cancelDiscovery();
				reader.setErrorCode(MPOS_SCANBTH_TIMEOUT);
				callback_Local.onResult(reader);
			}
		}
	};

	/**
	 * Cancels any discovery in progress before starting a new one, so each scan begins from the
	 * start.
	 */
	private void doDiscovery() {
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	/**
	 * Keys for the two entries kept through tsp.ReadFile_SE and WriteFile_SE: the device name
	 * entry and the address entry.
	 */
	public final String DEVICENAME = "BTDEVNAME";
	public final String DEVICEMAC = "DEVICEMAC";

	/** 广播接收器 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Delivered on the main thread, since registerReceiver is called without a handler. On a
		// name match it records the MAC, stops discovery, unregisters, cancels the timeout and
		// sends SCANDEVOK to mHandler. If discovery finishes with no address recorded, it cancels
		// the timeout and reports MPOSE_DEVICE_FAILURE.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			LogManagerMiddWare.MiddAndTransI(TAG, "action：" + action);
			// When discovery finds a device
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)
					|| BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device != null && device.getName()!= null) {

					LogManagerMiddWare.MiddAndTransV("BTScan", "device.name=" + device.getName());

					// 找到目标设备
					if (device.getName().equalsIgnoreCase(sBtDeviceSN)) {
						sBtDevMacAddress = device.getAddress();

						LogManagerMiddWare.MiddAndTransV("BTScan000", "device.address=" + sBtDevMacAddress);

						// Cancel discovery because it's costly and we're about
						// to connect
						mBtAdapter.cancelDiscovery();

						if (registerFlag == false) {
							HBcontext.unregisterReceiver(mReceiver);
							registerFlag = true;
						}

						// Must be removed here, or the timeout would still report
						// MPOS_SCANBTH_TIMEOUT after a successful find.
						threadHandler.removeCallbacks(scanTimerunnable);
				
						// hbdev.strDeviceName holds the MAC that OpenDevice will use; setup later
						// saves it under DEVICEMAC.
						hbdev.strDeviceName = sBtDevMacAddress;
					
						// obtainMessage ties the message to mHandler, so sendMessage delivers it
						// to handleMessage.
						msg = mHandler.obtainMessage();
						msg.what = SCANDEVOK;
						mHandler.sendMessage(msg);
					}
				}
			}else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
					&& sBtDevMacAddress == null) {
				// The timeout is cancelled before reporting, so only one failure reaches the
				// listener.
				threadHandler.removeCallbacks(scanTimerunnable);
				reader.setErrorCode(MPOSE_DEVICE_FAILURE);
				callback_Local.onResult(reader);
				if (registerFlag == false) {
					HBcontext.unregisterReceiver(mReceiver);
					registerFlag = true;
				}
			}
		}
	};
	/**
	 * Set in initialize and read by the scan, discovery and receiver paths.
	 */
	private static BluetoothAdapter mBtAdapter = null;

	/**
	 * True only when hbdev exists and its iState is STATE_CONNECTED. The break and shutdown
	 * messages, and disConnect, make it false.
	 */
	protected  boolean isConnected() {
		if (hbdev != null) {
			if (hbdev.iState == STATE_CONNECTED) {
				return true;
			}
			else
				
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * 读取MPOS终端配置信息
	 */
	public void readHardParame(String tag) {
		// The tag argument is appended unchanged after MPOSE_READ_PARAME.
		String parame = MPOSE_READ_PARAME + tag;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_READ_HARD_PARAME);
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					LogManagerMiddWare.MiddAndTransI(TAG, "接收到pos返回的数据=="+retStr);
					String[] tlvdata = { retStr };
					// The whole payload goes to PubUtils.TlvProcess as a one-element array. The
					// resulting map becomes both the shared resultMap field and the reader's hard
					// parameter map.
					resultMap = PubUtils.TlvProcess(tlvdata);
					for (Iterator iterator = resultMap.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
						key = entry.getKey();
						value = entry.getValue();
						resultMap.put(key, value);
					}
					reader.setHardParamesMap(resultMap);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}

	}

	/**
	 * Maps the device's one-byte error code to this library's constants. Codes 0x01 to 0x10, 0xa1
	 * and 0xa2 each have their own constant; any other value gives MPOS_OTHER_ERROR. Example:
	 * (byte)0xa1 arrives as -95, and -95 & 0xff is 161, which is 0xa1.
	 */
	private int getErrorCode(int errorCode) {
		int result = MPOS_OTHER_ERROR;
			// The callers pass the signed data byte, so 0xa1 and 0xa2 arrive negative.
			switch (errorCode & 0xff) {
				case 0x01:
					result = MPOS_NO_MAINKEY;
					break;
				case 0x02:
					result = MPOS_NO_WORKKEY;
					break;
				case 0x03:
					result = MPOS_CHECKVALUE_ERROR;
					break;
				case 0x04:
					result = MPOS_PATAME_ERROR;
					break;
				case 0x05:
					result = MPOS_DATA_LEN_ERROR;
					break;
				case 0x06:
					result = MPOS_FRAME_FORMAT_ERROR;
					break;
				case 0x07:
					result = MPOS_EXECUTE_ERROR;
					break;
				case 0x08:
					result = MPOS_DATABASE_ERROR;
					break;
				case 0x09:
					result = MPOS_NO_PRINTER;
					break;
				case 0x0a:
					result = MPOS_UNKNOWN_ORDER;
					break;
				case 0x0b:
					result = MPOS_LRC_ERROR;
					break;
				case 0x0c:
					result = MPOS_TRADE_OUTTIME;
					break;
				case 0x0d:
					result = MPOS_OTHER_ERROR;
					break;
				case 0x0e:
					result = MPOS_DEV_LOCK;
					break;
				case 0x0f:
					result = MPOS_NOT_SUPPORT_PARAM;
					break;
				case 0x10:
					result = MPOS_ORDER_CANCLE;
					break;
				case 0xa1:
					result = MPOS_ORDER_NOT_MEET_WORKING_CONDITION;
					break;
				case 0xa2:
					result = MPOS_HAVE_CHARGEBACK_INFO;
					break;
				default:
					break;
			}
		return result;
	}

	/**
	 * 固件下载
	 * 
	 * @param flag
	 *            包标记
	 * @param totalSize
	 *            整个固件长度
	 * @param offset
	 *            数据包偏移
	 * @param data
	 *            数据包
	 */
	public void firmwareDownLoad(int flag, int totalSize, int offset,
			byte[] data) {
		String parame = null;
		// Field widths passed to PaddingHexintToString are flag 2, totalSize 8, offset 8 and
		// length 4. A null array sends a zero length and no payload; otherwise the length is the
		// byte count and the bytes follow as hex. Example: a 512-byte chunk at offset 1024 passes
		// 1024 as offset and 512 as length.
		if (data == null) {
			parame = MPOSE_APPLICATION_DOWNLOAD + PubUtils.PaddingHexintToString(flag,2) + PubUtils.PaddingHexintToString(totalSize,8)
					+ PubUtils.PaddingHexintToString(offset,8) + PubUtils.PaddingHexintToString(0,4);
		} else {
			parame = MPOSE_APPLICATION_DOWNLOAD + PubUtils.PaddingHexintToString(flag,2) + PubUtils.PaddingHexintToString(totalSize,8)
					+ PubUtils.PaddingHexintToString(offset,8) + PubUtils.PaddingHexintToString(data.length,4) + PubUtils.ByteArrayToHex(data);
		}

		int errcode = MPOSE_COMM_ERROR;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_DOWN);
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					MposDownLoadAppBean bean = new MposDownLoadAppBean();
					// Success needs a non-empty reply that MposDownLoadAppBean.resolve accepts; a
					// bare 0x9000 reply with no data reports MPOSE_COMM_ERROR.
					if(bean.resolve(Str)) {
						reader.setDownLoadAppBean(bean);
						errcode = RT_OK;
					}
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}

	/**
	 * 更新工作密钥
	 * 
	 * @param index
	 *            密钥索引
	 * @param tak
	 *            TAK标志
	 * @param TAK
	 *            TAK值
	 * @param CHECKVALUE1
	 *            TAK CheckValue
	 * @param mak
	 *            MAK标志
	 * @param MAK
	 *            MAK值
	 * @param CHECKVALUE2
	 *            MAK CheckValue
	 * @param pik
	 *            PIK标志
	 * @param PIK
	 *            PIK值
	 * @param CHECKVALUE3
	 *            PIK CheckValue
	 */
	public  void updateWorkKey(int index, int tak, String TAK,
			String CHECKVALUE1, int mak, String MAK, String CHECKVALUE2,
			int pik, String PIK, String CHECKVALUE3) {
		
		String indexS = PubUtils.int2Hex(index);
		String TAKS = getKeyValue(tak, TAK, CHECKVALUE1);
		String MAKS = getKeyValue(mak, MAK, CHECKVALUE2);
		String PIKS = getKeyValue(pik, PIK, CHECKVALUE3);
		// Payload order is the key index, then the three getKeyValue blocks for TAK, MAK and PIK.
		// A key given as null or empty sends only its flag and a zero length.
		String parame = MPOSE_UPDATE_PASSWORD+indexS+TAKS+MAKS+PIKS;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_UPDATE_WORK_PIN);
		int errcode = MPOSE_COMM_ERROR;
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
				}
				// Any 0x9000 reply counts as success; returned data is not examined.
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	
	/**
	 * Builds flag, length, key and check value. The length is Tag.length()/2, the byte count of
	 * the hex key. Example: a 16-character key gives 8, so the block is int2Hex(tag), int2Hex(8),
	 * the key, then the check value.
	 */
	private String getKeyValue(int tag, String Tag, String value) {
		String tags = PubUtils.int2Hex(tag);
		String TagLength = null;
		String TagS = "";
		String ValuS = "";
		// With no key the check value is dropped too, so only the flag and "00" are sent.
		if(Tag==null||Tag.length() ==0){
			value = "";
			Tag = "";
			TagLength="00";
		}else{
			TagLength = PubUtils.int2Hex(Tag.length()/2);	
			TagS = Tag;
			ValuS = value;
		}
		return tags + TagLength +TagS+ ValuS;
	}

	
	/**
	 * 报文MAC验证
	 * 
	 * @param flag
	 *            标志
	 * @param keyIndex
	 *            密钥索引
	 * @param randomData
	 *            随机数
	 * @param verifyMac
	 *            待验证MAC值
	 * @param srcData
	 *            待验证报文
	 */
	public void verifyMAC(int flag, int keyIndex, String randomData,
			String verifyMac, String srcData) {
		// Uses the errorCode field rather than a local, so the instance's errorCode ends holding
		// this command's outcome.
		errorCode = MPOSE_COMM_ERROR;
		String Flag = PubUtils.int2Hex(flag);
		String Index = PubUtils.int2Hex(keyIndex);
		// srcData is expected as hex, two characters per byte: a 40-character string gives a
		// length of 20, written with width 4.
		String Len = PubUtils.PaddingHexintToString(srcData.length()/2,4);
		// randomData and verifyMac are appended as given, with no length prefix.
		String parame = MPOSE_VERIFY_MAC+Flag+Index+randomData+verifyMac+Len+srcData;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_VERIFY_MAC);
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if(ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					// The reply hex is decoded to ASCII before being stored as the check code.
					retStr = PubUtils.HexToAscci(retStr);
					reader.setCheckMacCode(retStr);
					errorCode  = RT_OK;
				}
				reader.setErrorCode(errorCode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errorCode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errorCode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errorCode);
			callback_Local.onResult(reader);
		}
	}

	/**
	 * 显示确认页面
	 * 
	 * @param index
	 *            显示编号
	 * @param timeOut
	 *            超时时间
	 * @param title
	 *            标题内容
	 * @param content
	 *            内容
	 */
	public void displayAndConfirm(int index, int timeOut, String title,
			String content) {
		String Index = PubUtils.int2Hex(index);
		String Time = PubUtils.int2Hex(timeOut);
		// Each text becomes its GBK byte count followed by the bytes as hex, built by
		// getLenAndContent.
		String Title = getLenAndContent(title);
		String Content = getLenAndContent(content);
		// title is tested as passed and Content after encoding. A failed encoding returns null,
		// which TextUtils.isEmpty treats as empty.
		if(TextUtils.isEmpty(title)||TextUtils.isEmpty(Content)){
			// This early exit runs before a new reader is made, so it reports through whichever
			// reader the previous command left.
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
			return;
		}
		String parame = MPOSE_DISPLAY_DATA+Index+Time+Title+Content;
		String retStr = null;
		String random = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_DIAPLAY_CONFIRM);
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if(ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					// Reply layout: 16 hex characters kept as the display random value, a
					// two-character field at 16 to 18 stored only in the len field, and everything
					// from 18 on as the cipher.
					random = Str.substring(0, 16);
					reader.setRandomDisplay(random);
					len = Str.subSequence(16, 18);
					reader.setCipher(Str.substring(18));
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}

	/**
	 * Returns the GBK byte count passed through int2Hex, followed by the bytes as hex, or null if
	 * GBK is unavailable. Example: two Chinese characters encode to 4 GBK bytes, so the count 4 is
	 * followed by 8 hex characters.
	 */
	private String getLenAndContent(String content) {
		try {
			byte[] byteContent = content.getBytes("GBK");
			String contlen = PubUtils.int2Hex(byteContent.length);
			String contens = PubUtils.ByteArrayToHex(byteContent);

			return contlen+contens;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	/**
	 * 启动读卡
	 * 
	 * @param tag
	 *            可读卡类型
	 * @param readModle
	 *            读卡模式
	 * @param timeOut
	 *            超时时间
	 * @param PIK
	 *            PIK索引
	 * @param MAK
	 *            MAK索引
	 * @param TDK
	 *            TDK索引
	 * @param businessType1
	 *            商户自定义数据1，取前10字节，不足补20
	 * @param money1
	 *            交易金额
	 * @param Data
	 *            商户自定义数据
	 * @param displayModle
	 *            提示信息显示模式
	 * @param displayContent
	 *            提示信息内容
	 * @param encrypt
	 *            加密提示信息
	 * @param endTag
	 *            结束标志
	 */
	public  void startCardReader(int tag, int readModle, int timeOut, int PIK,
			int MAK, int TDK,
	
			String businessType1, String money1, String Data,
			int displayModle,  String displayContent, String encrypt, int endTag) {
		
		// Each numeric argument goes through int2Hex; the parts are then joined in the order
		// written in parame below.
		String tags = PubUtils.int2Hex(tag);
		String readModles = null;
		readModles = PubUtils.int2Hex(readModle);
		String PIKs = PubUtils.int2Hex(PIK);
		String MAKs = PubUtils.int2Hex(MAK);
		
		String TDKs = PubUtils.int2Hex(TDK);
		String endTags = PubUtils.int2Hex(endTag);
		String displayModles = PubUtils.int2Hex(displayModle); 
		String time = PubUtils.int2Hex(timeOut);

		// The buffer is fixed at 10 bytes filled with 0x20, so the hex below is always 20
		// characters. GBK input longer than 10 bytes is cut. businessType1 must be non-null,
		// because the null exception is not caught here.
		byte buf[] = new byte[10];
		java.util.Arrays.fill(buf, (byte) 0x20);
		byte[] temp;
		try {
			temp = businessType1.getBytes("GBK");
			
			int lengh;
			if (temp.length > 10)
				lengh = 10;
			else
				lengh = temp.length;

			System.arraycopy(temp, 0, buf, 0, lengh);
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String businessType = PubUtils.HexTostr(buf);
		StringBuilder sb = new StringBuilder();
		sb.append(businessType);
		String moneyBuf = null;
		int teplen = businessType.length() / 2;
		for (int i = 0; i < 10-teplen; i++) {
			sb.append("20");
		}
		businessType = sb.toString();
		// money1 is appended as given, without conversion or a length prefix.
		moneyBuf = money1;

		
		// Data, displayContent and encrypt each become a length byte plus hex through getStr, or
		// "00" when empty.
		String parame1 = getStr(Data);
		String parame2 = getStr(displayContent);
		String parame3 = getStr(encrypt);
		
		String parame = MPOSE_OPEN_READ_CARD+tags+readModles+time+PIKs+MAKs+TDKs+businessType
						+moneyBuf+parame1+displayModles+parame2+parame3+endTags;
		
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		// The command timeout doubles as the SendData timeout, as in readCardNum and
		// requestInputPIN.
		int result = tsp.SendData(hbdev, parame, ret, timeOut);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_OPEN_READCARD);
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					// The first two hex characters are the state code; the rest is stored whole as
					// the server code.
					reader.setStateCode(Str.substring(0, 2));
					reader.setServerCode(Str.substring(2));
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * 读取卡号信息
	 * 
	 * @param time
	 *            超时时间
	 */
	public void readCardNum(int time) {
		String TIME = PubUtils.int2Hex(time);
		String parame = MPOSE_READ_CARD_NUM+TIME;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		// time is both sent to the device and used as the SendData timeout.
		int result = tsp.SendData(hbdev, parame, ret, time);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_READ_CARD_NUM);
		int errcode = MPOSE_COMM_ERROR;
		int count = 0;
		if (result==0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);

					// Reply layout walked by count: 14 characters of terminal time, 16 of random,
					// three blocks each led by a one-byte hex length, then a 16-character MAC.
					// Example: a length byte "08" means 8 bytes, so 16 characters are taken and
					// count moves by 18 in total.
					reader.PBOC.setTermilTime(Str.substring(count, 14 + count));
					count += 14;
					reader.PBOC.setRandom(Str.substring(count, 16 + count));
					count += 16;
					int len1 = Integer.parseInt(Str.substring(count, 2 + count),
							16);
						count += 2;
						// A zero length leaves that field unset on reader.cardNum.
						if (len1 != 0) {
							reader.cardNum.setEncryptData(Str.substring(count,
									len1 * 2 + count));
							count += len1 * 2;
						}
				
					int len2 = Integer.parseInt(Str.substring(count, 2 + count),
							16);
					count += 2;
					if (len2 != 0) {
						reader.cardNum.setContentCipher(Str.substring(count,
								len2 * 2 + count));
						count += len2 * 2;
					}
					int len3 = Integer.parseInt(Str.substring(count, 2 + count),
							16);
					count += 2;
					if (len3 != 0) {
						reader.cardNum.setEncryptDataCipher(Str.substring(count,
								len3 * 2 + count));
						count += len3 * 2;
					}
					
					reader.cardNum.setDataMac(Str.substring(count, count + 16));
					count += 16;
					
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}

	/**
	 * 读取磁道信息
	 */
	public void readTrackData() {
		String parame = MPOSE_READ_TRACK;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_READ_TRACK_DATA);
		int count = 0;
		int errcode = MPOSE_COMM_ERROR;
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					// Fixed part: 38 characters of account decoded to ASCII, 14 of time, 16 of
					// random and 52 of owner name. The first length byte therefore starts at
					// character 120, and the three length-led blocks and the 16-character MAC
					// follow as in readCardNum.
					String amount = Str.substring(count, 38 + count);
					
					reader.trackData.setAccount(PubUtils.HexToAscci(amount));
					count += 38;
					reader.trackData.setTermilTime(Str.substring(count, 14+count));
					count += 14;
					reader.trackData.setRandom(Str.substring(count, 16+count));
					count += 16;
					// The owner name stays as hex; only the account is decoded to ASCII.
					reader.trackData.setOwnerName(Str.substring(count, 52+count));
					count += 52;
					
					int len1 = Integer.parseInt(Str.substring(count, 2 + count),16);
						count += 2;
						if (len1 != 0) {
							reader.trackData.setCipher(Str.substring(count,len1 * 2 + count));
							count += len1 * 2;
						}
				
					int len2 = Integer.parseInt(Str.substring(count, 2 + count),16);
					count += 2;
					if (len2 != 0) {
						reader.trackData.setContentCipher(Str.substring(count,len2 * 2 + count));
						count += len2 * 2;
					}
					int len3 = Integer.parseInt(Str.substring(count, 2 + count),16);
					count += 2;
					if (len3 != 0) {
						
						reader.trackData.setEncryptDataCipher(Str.substring(count,len3 * 2 + count));
						count += len3 * 2;
					}
					
					reader.trackData.setDataMac(Str.substring(count, count + 16));
					count += 16;
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if (ret.SW == 0x9001) {
				int errcode1 = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode1);
				callback_Local.onResult(reader);
			}
		}else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * PIN密码输入
	 * 
	 * @param timeOut
	 *            超时时间
	 * @param PINMin
	 *            密码最小长度
	 * @param PINMax
	 *            密码最大长度
	 * @param RANDOMNUM
	 *            随机数
	 * @param money
	 *            交易金额
	 */
	public void requestInputPIN(int timeOut, int PINMin, int PINMax, String RANDOMNUM, String money) {
		// RANDOMNUM and money are appended as given; only the three numbers go through int2Hex.
		String time = PubUtils.int2Hex(timeOut);
		String pinMin = PubUtils.int2Hex(PINMin);
		String pinMax = PubUtils.int2Hex(PINMax);
		
		String randumNum = RANDOMNUM;
		String moneyBuf = money;
		
		String parame = MPOSE_REQUEST_PASSWORD+time+pinMin+pinMax+randumNum+moneyBuf;
		Map<String, String> resultMap = new HashMap<String, String>();
		String retStr = null;
		int errcode = MPOSE_COMM_ERROR;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, timeOut);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_GET_PASSWORD);
		int count = 0;
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					// The first two characters select the layout. "00" carries PIN cipher, amount
					// cipher and MAC, 16 characters each, 50 in total with the state code. "01"
					// carries only amount cipher and MAC, 34 in total. Any other state code sets
					// nothing further.
					retStr = Str.substring(count, 2 + count);
					count += 2;
					reader.setStateCode(retStr);
					if (retStr.equals("00")) {
						reader.setPinLockCipher(Str.substring(count, 16 + count));
						count += 16;
						reader.setMoneyCipher(Str.substring(count, 16 + count));
						count += 16;
						reader.setMAC(Str.substring(count, 16 + count));
						count += 16;

					} else if (retStr.equals("01")) {

						reader.setMoneyCipher(Str.substring(count, 16 + count));
						count += 16;
						reader.setMAC(Str.substring(count, 16 + count));
						count += 16;

					}
					
				}
				// Success is reported whatever the state code, so the listener tells the cases
				// apart by the state code set on the reader.
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/** 
	* 公钥更新 
	* @param flag 标志位，04为查询
	* @param parames 参数 
	*/ 
	public void updatePublicKey(int flag, byte[] parames) {
		// Uses the errorCode field as its result, as verifyMAC does.
		errorCode = MPOSE_COMM_ERROR;
		String Flag = PubUtils.PaddingHexintToString(flag,2);
		
		String parame = MPOSE_UPDATE_PUB_KEY+Flag;
		// Parameter bytes are appended only for flags 2 and 3; any other flag is sent alone.
		if(flag ==2||flag==3) {
			String Parames = PubUtils.HexTostr(parames);
			parame += Parames;
		}
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_UPDATE_PUBLIC_KEY);
		int count = 0;
		if (result==0) {
			if (ret.SW == 0x9000) {
				String Str = "";
				// Only the query flag 4 reads the reply. For other flags ICKeyInfo.resolve
				// receives an empty string, so success depends on how an ICKeyInfo built with that
				// flag treats it.
				if(flag == 0x04) { // 查询状态
					Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				}
				
				ICKeyInfo icKeyInfo = new ICKeyInfo(flag);
				boolean resultFlag = icKeyInfo.resolve(Str);
				if(resultFlag) {
					errorCode = RT_OK;
					reader.setIcKeyInfo(icKeyInfo);
				}
				reader.setErrorCode(errorCode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}
	
	/** 
	* AID更新 
	* @param flag 标志位，04为查询
	* @param parames 参数
	*/ 
	public void updateAID(int flag, byte[] parames) {
		errorCode = MPOSE_COMM_ERROR;
		// The flag is built with int2Hex here, while updatePublicKey pads it with
		// PaddingHexintToString.
		String Flag = PubUtils.int2Hex(flag);
		String parame = MPOSE_UPDATE_AID+Flag;
		if(flag ==2||flag==3) {
			String Parames = PubUtils.HexTostr(parames);
			parame += Parames;
		}
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_UPDATE_AID);
		int count = 0;
		if (result==0) {
			if (ret.SW == 0x9000) {
				String Str = "";
				if(flag == 0x04) { // 查询状态
					Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				}
				
				// Same rules as updatePublicKey: the reply is read only for flag 4, and
				// ICAIDInfo.resolve decides success.
				ICAIDInfo info = new ICAIDInfo(flag);
				boolean resultFlag = info.resolve(Str);
				if(resultFlag) {
					errorCode = RT_OK;
					reader.setIcaidInfo(info);
				}
				reader.setErrorCode(errorCode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}

	/** 
	* PBOC执行 
	* @param parames 参数 
	*/ 
	public void execuPBOC(byte[] parames) {
		errorCode = MPOSE_COMM_ERROR;
		String datas = PubUtils.HexTostr(parames);
		String parame = MPOSE_EXECU_PBOC+datas;
		RetDataAPDU ret = new RetDataAPDU();
		
		// 获取时间用来设置超时
		String df74=PubUtils.ByteArrayToHex(parames);
		// The last 12 hex characters, 6 bytes, are checked for a trailing DF74 item; when present,
		// its next two bytes are added to make the timeout. Example: an ending of DF74023C0000
		// gives 0x02 + 0x3C = 62, and without DF74 the timeout stays 110. Parameters shorter than
		// 6 bytes make substring throw.
		df74=df74.substring(df74.length()-12).toUpperCase();
		int nTimeOut = 110;
		if(df74.startsWith("DF74")){
			nTimeOut = Integer.parseInt(df74.substring(4,6), 16)+Integer.parseInt(df74.substring(6,8), 16);
		}
		
		int result = tsp.SendData(hbdev, parame, ret, nTimeOut);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_EXECU_PBOC);
		int count = 0;
		if (result==0) {
			if (ret.SW == 0x9000) {
				
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);

					try {
						// Reply layout: result code at 0 to 2, detail index at 2 to 6, terminal
						// time at 6 to 20, random at 20 to 36, and PIN state at 36 to 38. A
						// 16-character PIN cipher follows only when the PIN state is "00".
						reader.PBOC.setResultCode(Str.substring(0, 2));
						reader.PBOC.setDetailIndex(Str.substring(2, 6));
						reader.PBOC.setTermilTime(Str.substring(6, 20));
						reader.PBOC.setRandom(Str.substring(20, 36));
						
						reader.PBOC.setInPutPinState(Str.substring(36, 38));
						count = 38;
						if(Str.substring(36, 38).equals("00")){
							count += 16 ;
							reader.PBOC.setPinCipher(Str.substring(38,54));
						}else{
							reader.PBOC.setPinCipher("");
						}
						
						// Three one-byte-length blocks and a 16-character MAC follow, as in
						// readCardNum. Example: with PIN state "00" and all three lengths zero,
						// count is 60 before the MAC and 76 after it, where the TLV length begins.
						int len1 = Integer.parseInt(Str.substring(count, 2 + count),16);
						count += 2 ;
						if (len1 != 0) {
							reader.PBOC.setEncryptData(Str.substring(count, len1 * 2+ count));
							count += len1 * 2 ;
						}
						
						int len2 = Integer.parseInt(Str.substring(count, 2 + count),16);
						count += 2 ;
						if (len2 != 0) {
							reader.PBOC.setContentCipher(Str.substring(count, len2 * 2+ count));
							count += len2 * 2 ;
						}
						
						int len3 = Integer.parseInt(Str.substring(count, 2 + count),16);
						count += 2 ;
						if (len3 != 0) {
							reader.PBOC.setEncryptDataCipher(Str.substring(count, len3 * 2 + count));
							count += len3 * 2 ;
						}
						
						reader.PBOC.setDataMac(Str.substring(count, count + 16));
						count += 16;
						
						// This length takes four hex characters, two bytes, unlike the one-byte
						// lengths above: 0x0100 means 256 bytes, or 512 characters.
						int len4 = Integer.parseInt(Str.substring(count, 4 + count),16);
						count += 4 ;
						if (len4 != 0) {
							String data = Str.substring(count, count+(len4 * 2));
							// The TLV text is lowercased before it is stored and before
							// PubUtils.TlvProcess parses it.
							data=data.toLowerCase();
							reader.PBOC.setDataTLVStr(data);
							String[] tlvdata = { data };
							resultMap = PubUtils.TlvProcess(tlvdata);
							for (Iterator iterator = resultMap.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
								key = entry.getKey();
								value = entry.getValue();
								resultMap.put(key, value);
							}
							
							count += len4 * 2;
							String noPINMark = "00";
							String noSignMark = "00"; 
							// Two optional marks may follow the TLV block, no-signature first and
							// then no-PIN; when nothing remains, both stay "00".
							if(count < Str.length()) {
								noSignMark = Str.substring(count,count+2);
								count+=2;
								noPINMark = Str.substring(count,count+2);
							}
							reader.PBOC.setNoPINMark(noPINMark);
							reader.PBOC.setNoSignMark(noSignMark);
							reader.PBOC.setDataTLV(resultMap);
							
							// errorCode is the instance field, set to 6 when the command starts. It
							// becomes RT_OK only on this path, so a zero-length TLV block or any
							// exception caught below reports 6.
							errorCode = RT_OK;
						}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
				reader.setErrorCode(errorCode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
			int errcode = getErrorCode(ret.retData[0]);
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}
	

	/** 
	* 二次授权 
	* @param parames 参数 
	*/  
	public void secondAuthorize(byte[] parames) {
		// This local shadows the errorCode field, so this command leaves the instance's errorCode
		// unchanged.
		int errorCode =MPOSE_COMM_ERROR;
		String Parames = PubUtils.HexTostr(parames);
		String parame = MPOSE_SECOND_AUTHOR+Parames;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_SECOND_AUTHORIZE);
		int count = 0;
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					MposPBOCAuth auth = new MposPBOCAuth();
					// Success needs a non-empty reply that MposPBOCAuth.resolve accepts.
					if(auth.resolve(retStr)) {
						errorCode = RT_OK;
						reader.setAuth(auth);
					}
				}
				reader.setErrorCode(errorCode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}

	/** 
	* 读取EC流水 
	* @param flag 是否清除流水标志
	* @param MAKIndex MAK索引 
	* @param TDKIndex TDK索引 
	* @param detialIndex 流水索引
	* 
	*/
	public void readPBOCOfflineTransDetail(int flag, int MAKIndex, int TDKIndex, int detialIndex) {
		String parame = MPOSE_SECOND_AUTHOR;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		// Reported under the literal command type 3, the same value the next two methods use.
		reader.setCommandType(3);
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}


	/** 
	* 删除EC流水 
	*/ 
	public void deletePBOCOfflineTransDetail(int flag,int detialIndex,String TermialSN, String TermialTime) {
		String parame = MPOSE_SECOND_AUTHOR;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(3);
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}
	/** 
	* 读取EC流水汇总 
	*/   
	public void readOfflineTransDetailSummary() {
		String parame = MPOSE_SECOND_AUTHOR;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(3);
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * 指令 0510 结束指令
	 * @param endFlag 结束标志
	 */
	public void End(int endFlag) {
		// Sends the end command and returns without checking the result or calling the listener.
		// The new reader carries CALLBACK_END only until the next command replaces it.
		reader = new MposReader();
		String end = PubUtils.int2Hex(endFlag);
		String parame = MPOSE_END+end;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		reader.setCommandType(CALLBACK_END);
		tsp.SendData(hbdev, parame, ret, 1);
	}
	
	/**
	 * 客户端显示内容
	 * @param offset1
	 * @param data1
	 * @param offset2
	 * @param data2
	 * @param offset3
	 * @param data3
	 * @param timeOut
	 */
	public void displayOnTerminal(int offset1, String data1, int offset2, String data2, int offset3, String data3, int timeOut) {
		String parame = MPOSE_TERMINAL_DISPLAY;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		// Reported under the literal command type 34 rather than a named CALLBACK constant.
		reader.setCommandType(34);
		if (result==0) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
					LogManagerMiddWare.MiddAndTransI(TAG, "接收到pos返回的数据=="+retStr);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				int errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(MPOSE_COMM_ERROR);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * 获取设备信息
	 */
	public void getCustomInfo() {
		int errcode = MPOSE_COMM_ERROR;
		String parame = MPOSE_GET_CUSTOMINFO;
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_GET_CUSTOMINFO);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				// Unlike most commands above, a 0x9000 reply is parsed even when retDataLen is 0,
				// and reader.customInfo.resolve alone decides between RT_OK and MPOSE_COMM_ERROR.
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "MposBase收到的数据Str="+Str);
				// 解析返回数据
				boolean flag = reader.customInfo.resolve(Str);
				if(!flag) {
					LogManagerMiddWare.MiddAndTransE(TAG, "0a01收到数据解析出错");
					errcode = MPOSE_COMM_ERROR;
				} else {
					errcode = RT_OK;
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * 导入识别密钥
	 * @param masterEncryptKey
	 * @param identificationKey
	 */
	public void leadingInIdentificationKey(String masterEncryptKey,String identificationKey) {
		int errcode = MPOSE_COMM_ERROR;
		// Both keys are appended as given, with no length fields.
		String parame = MPOSE_LEADINGIN_IDENTIFICATIONKEY+masterEncryptKey+identificationKey;
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_LEADINGIN_IDENTIFICATIONKEY);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "0a04收到的数据Str="+Str);
				// 解析返回数据
				String resultCode = Str.substring(0, 4);
				// The first four hex characters are compared raw with "0000", and any other value
				// reports MPOS_ERROR. The later commands decode those characters to ASCII and
				// compare with "00" instead.
				if(!"0000".equals(resultCode)) {
					reader.setErrorCode(MPOS_ERROR);
					callback_Local.onResult(reader);
					return;
				}
				errcode = RT_OK;
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * 获取设备电量
	 */
	public void getDevEnergy() {
		int errcode = MPOSE_COMM_ERROR;
		String parame = MPOSE_GET_DEVENERGY;
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_GET_DEVENERGY);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "0a05收到的数据Str="+Str);
				// 解析返回数据
				reader.setDevEnergy(Str);
				// The whole reply hex is stored unparsed as the energy value; success needs only a
				// 0x9000 status.
				errcode = RT_OK;
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * data is text: it is hex-encoded, its byte count written with width 4, then the hex appended.
	 * Example: 6 hex characters give a count of 3. algorithmType, keyIndex and random go in as
	 * given. The reply splits into a 4-character code and a 16-character MAC result.
	 */
	public void calculateMac(String algorithmType, String keyIndex,
			String random, String data) {
		int errcode = MPOSE_COMM_ERROR;
		// 转换为16进制数
		data = PubUtils.StringToHex(data);
		String parame = MPOSE_CALCULATE_Mac+algorithmType+keyIndex+random+PubUtils.PaddingHexintToString(data.length() / 2,4)+data;
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_CALCULATE_MAC);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "0a06收到的数据Str="+Str);
				// 解析返回数据
				reader.setMacCode(Str.substring(0, 4));
				reader.setMacResult(Str.substring(4, 20));
				errcode = RT_OK;
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	public void getRandom(String dataLen) {
		int errcode = MPOSE_COMM_ERROR;
		// dataLen is a caller-made hex string appended unchanged. In the reply, the first four
		// characters are a code and the rest is the random value.
		String parame = MPOSE_GET_RANDOM+dataLen;
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_GET_RANDOM);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "0a07收到的数据Str="+Str);
				// 解析返回数据
				reader.setGetRandomCode(Str.substring(0, 4));
				reader.setReturnRandom(Str.substring(4));
				errcode = RT_OK;
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	public void importPreSetParams(String data) {
		int errcode = MPOSE_COMM_ERROR;
		// data is appended as given, with no length prefix.
		String parame = MPOSE_IMPORT_PARAMETER+data;
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_PRESET);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "a009收到的数据Str="+Str);
				// 解析返回数据
				String resultCode = PubUtils.HexToAscci(Str.substring(0, 4));
				// The first two reply bytes, decoded to ASCII, must read "00" (the hex text 3030);
				// any other value reports MPOS_ERROR.
				if("00".equals(resultCode)) {
					errcode = RT_OK;
				} else {
					errcode = MPOS_ERROR;
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	public void importWordStack(String tag, int offset,int dataLen,String data) {
		int errcode = MPOSE_COMM_ERROR;
		// offset and dataLen are padded to width 8 each. tag is not sent: it only decides whether
		// data is appended and how MposeIportWordStack parses the reply.
		String parame = MPOSE_DOWNLOAD_WORD_STOCK+""+PubUtils.PaddingHexintToString(offset,8)+PubUtils.PaddingHexintToString(dataLen,8);
		if("00".equals(tag)) {
			parame = parame+data;
		}
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_IMPORT_WORDSTACK);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "a009收到的数据Str="+Str);
				// 解析返回数据
				String resultCode = PubUtils.HexToAscci(Str.substring(0, 4));
				if("00".equals(resultCode)) {
					errcode = RT_OK;
					MposeIportWordStack stack = new MposeIportWordStack(tag);
					stack.resolve(Str);
					reader.setMposeIportWordStack(stack);
				} else {
					errcode = MPOS_ERROR;
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	public void updateRushJustInfo(String tag, String data) {
		int errcode = MPOSE_COMM_ERROR;
		// tag follows the command code. For tag "01", data is hex-encoded and preceded by its byte
		// count at width 4; for other tags, data is not sent.
		String parame = MPOSE_UPDATE_RUSH_JUST_INFO+tag;
		if("01".equals(tag)){
			data=PubUtils.StringToHex(data);
			parame =  parame+PubUtils.PaddingHexintToString(data.length()/2,4)+data;
		}
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_UPDATE_RUSHJUST_INFO);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "a00a收到的数据Str="+Str);
				// 解析返回数据
				String resultCode = PubUtils.HexToAscci(Str.substring(0, 4));
				if("00".equals(resultCode)) {
					errcode = RT_OK;
					MposUpdateRushJustInfo info = new MposUpdateRushJustInfo(tag);
					info.resovle(Str);
					reader.setUpdateRushJustInfo(info);
				} else {
					errcode = MPOS_ERROR;
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * Runs synchronously and never calls the listener. It returns true only when the reply is
	 * non-empty and bean.resolveStr accepts its ASCII form, and writes the resulting code into the
	 * bean. A mutex result from SendData leaves MPOSE_COMM_ERROR in the bean.
	 */
	public boolean updateQpbocParameter(QpbocParameterBean bean) {
		boolean flag = false;
		RetDataAPDU ret = new RetDataAPDU();
		String parame = MPOSE_UPDATE_QPBOC_PATAMETER +  PubUtils.StringToHex(bean.get050CStr());
		int result = tsp.SendData(hbdev, parame, ret, 1);
		int errcode = MPOSE_COMM_ERROR;
		if (0 == result ) {
			if (ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					String retStr = Str.substring(0);
					if(bean.resolveStr(PubUtils.HexToAscci(retStr))) {
						LogManagerMiddWare.MiddAndTransI(TAG, "bean===="+bean);
						errcode = RT_OK;
						flag = true;
					}
				}
			}else if (ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
			}
		}
		bean.setResponseCode(errcode);
		LogManagerMiddWare.MiddAndTransI(TAG, "updateQpbocParameter  flag==="+flag);
		return flag;
	}
	
	/**
	 * Same payload as updateWorkKey, sent under MPOSE_NEW_UPDATE_WORKKEY and reported as
	 * CALLBACK_NEW_UPDATE_WORKKEY.
	 */
	public  void newUpdateWorkKey(int index,  int tak, String TAK,String CHECKVALUE1, int mak, String MAK, String CHECKVALUE2,
					int pik, String PIK, String CHECKVALUE3) {
		
		String indexS = PubUtils.int2Hex(index);
		String TAKS = getKeyValue(tak, TAK, CHECKVALUE1);
		String MAKS = getKeyValue(mak, MAK, CHECKVALUE2);
		String PIKS = getKeyValue(pik, PIK, CHECKVALUE3);
		String parame = MPOSE_NEW_UPDATE_WORKKEY+indexS+TAKS+MAKS+PIKS;
		String retStr = null;
		RetDataAPDU ret = new RetDataAPDU();
		int result = tsp.SendData(hbdev, parame, ret, 1);
		if(checkTspCode(result)){
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_NEW_UPDATE_WORKKEY);
		int errcode = MPOSE_COMM_ERROR;
		if(result == 0) {
			if(ret.SW == 0x9000) {
				if (ret.retDataLen > 0) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					retStr = Str.substring(0);
				}
				reader.setErrorCode(RT_OK);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	public  void newActivateDev(String code, String param1, String param2) {
		int errcode = MPOSE_COMM_ERROR;
		// For code "01" both parameters are appended as given; for "02" param1 is hex-encoded
		// first; any other code is sent alone.
		String parame = MPOSE_ACTIVATE_DEV+code;
		if("01".equals(code)) {
			parame = parame+param1+param2;
		} else if("02".equals(code)){
			parame = parame +PubUtils.StringToHex(param1)+param2;
		}
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(CALLBACK_NEW_ACTIVEDEV);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
				LogManagerMiddWare.MiddAndTransE(TAG, "B003收到的数据Str="+Str);
				// 解析返回数据
				String resultCode = Str.substring(0, 4);
				resultCode = PubUtils.HexToAscci(resultCode);
				// The first two reply bytes, decoded to ASCII, must read "00" before MposActiveDev
				// parses the reply for this code.
				if("00".equals(resultCode)) {
					MposActiveDev dev = new MposActiveDev(code);
					dev.resolve(Str);
					reader.setMposActiveDev(dev);
					errcode = RT_OK;
				} else {
					errcode =  MPOS_ERROR;
				}
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	public void importTALKKEY(String ZMK,int type) {
		int errcode = MPOSE_COMM_ERROR;
		
		// type 0 sends MPOSE_IMPORT_ZMK with ZMK and parses the reply with MposImportTalkKey. Any
		// other type sends MPOSE_IMPORT_ZMK_SUPPER_COMMAND, then "02", then ZMK, and reports only
		// the status.
		if(type == 0) {
			String parame = MPOSE_IMPORT_ZMK+ZMK;
			RetDataAPDU ret = new RetDataAPDU();
			int nRet = tsp.SendData(hbdev, parame, ret, 1);
			if (checkTspCode(nRet)) {
				return;
			}

			reader = new MposReader();
			reader.setCommandType(CALLBACK_IMPORT_TALKKEY);
			if(nRet == 0) {
				if(ret.SW == 0x9000) {
					String Str = PubUtils.HexTostr(ret.retData, ret.retDataLen);
					LogManagerMiddWare.MiddAndTransE(TAG, "B004收到的数据Str="+Str);
					// 解析返回数据
					String resultCode = Str.substring(0, 4);
					resultCode = PubUtils.HexToAscci(resultCode);
					if("00".equals(resultCode)) {
						MposImportTalkKey key = new MposImportTalkKey();
						key.resolve(Str);
						reader.setMposImportTalkKey(key);
						errcode = RT_OK;
					} else {
						errcode =  MPOS_ERROR;
					}
					reader.setErrorCode(errcode);
					callback_Local.onResult(reader);
				} else if(ret.SW == 0x9001) {
					errcode = getErrorCode(ret.retData[0]);
					reader.setErrorCode(errcode);
					callback_Local.onResult(reader);
				}
			} else {
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			String parame = MPOSE_IMPORT_ZMK_SUPPER_COMMAND+"02"+ZMK;
			RetDataAPDU ret = new RetDataAPDU();
			int nRet = tsp.SendData(hbdev, parame, ret, 1);
			if (checkTspCode(nRet)) {
				return;
			}

			reader = new MposReader();
			reader.setCommandType(CALLBACK_IMPORT_TALKKEY);
			if(nRet == 0) {
				if(ret.SW == 0x9000) {
					reader.setErrorCode(RT_OK);
					callback_Local.onResult(reader);
				} else if(ret.SW == 0x9001) {
					// On this path a 0x9001 reply reports MPOSE_COMM_ERROR rather than a
					// getErrorCode mapping.
					reader.setErrorCode(MPOSE_COMM_ERROR);
					callback_Local.onResult(reader);
				}
			} else {
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		}
		
	}
	
	public void disPlayData(String params1,String params2,String params3, int timeout) {
		int errcode = MPOSE_COMM_ERROR;
		// Builds up to three text lines, each as offset, byte length and GBK hex, each width 2 for
		// the numbers; an empty line is sent as "0000". The timeout closes the command at width 2,
		// and the reply needs only a 0x9000 status.
		String parame = MPOSE_NEW_DISPLAY_DATA;
		try {
			if(!TextUtils.isEmpty(params1)) {
				byte[] ontByte = params1.getBytes("GBK");
    			String one = PubUtils.ByteArrayToHex(ontByte);
    			// The offset is 5 minus half the character count, floored at 0, and then doubled.
    			// Example: 4 characters give 3 and send 6, while 12 characters give -1, clamped to
    			// 0. It counts characters, while the length field counts GBK bytes.
    			int oneOffset = 5 - params1.length()/2<0?0:5 - params1.length()/2;
    			parame =  parame+PubUtils.PaddingHexintToString(oneOffset*2,2)+PubUtils.PaddingHexintToString(one.length() / 2,2)+one;
			} else {
				parame = parame + "0000";
			}
			if(!TextUtils.isEmpty(params2)) {
				byte[] twoByte = params2.getBytes("GBK");
    			String two = PubUtils.ByteArrayToHex(twoByte);
    			int twoOffset = 5 - params2.length()/2<0?0:5 - params2.length()/2;
    			parame =  parame+PubUtils.PaddingHexintToString(twoOffset*2,2)+PubUtils.PaddingHexintToString(two.length() / 2,2)+two;
			} else {
				parame = parame  + "0000";
			}
			if(!TextUtils.isEmpty(params3)) {
				byte[] threeByte = params3.getBytes("GBK");
    			String three = PubUtils.ByteArrayToHex(threeByte);
    			int threeOffset = 5 - params3.length()/2<0?0:5 - params3.length()/2;
    			parame =  parame+PubUtils.PaddingHexintToString(threeOffset*2,2)+PubUtils.PaddingHexintToString(three.length() / 2,2)+three;
			} else {
				parame = parame + "0000";
			}
		} catch (UnsupportedEncodingException e1) {
			// If GBK is unavailable, the lines built so far are kept and the timeout is still
			// appended.
			e1.printStackTrace();
		}
		parame = parame + PubUtils.PaddingHexintToString(timeout,2);
		RetDataAPDU ret = new RetDataAPDU();
		int nRet = tsp.SendData(hbdev, parame, ret, 1);
		if (checkTspCode(nRet)) {
			return;
		}

		reader = new MposReader();
		reader.setCommandType(Callback_NEW_DISPLAY_DATA);
		if(nRet == 0) {
			if(ret.SW == 0x9000) {
				errcode = RT_OK;
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			} else if(ret.SW == 0x9001) {
				errcode = getErrorCode(ret.retData[0]);
				reader.setErrorCode(errcode);
				callback_Local.onResult(reader);
			}
		} else {
			reader.setErrorCode(errcode);
			callback_Local.onResult(reader);
		}
	}
	
	/**
	 * The length is the byte count of the hex that follows, in the same encoding. A null or
	 * empty value is sent as the single length byte "00".
	 */
	private String getStr(String date){
		String length = null ;
		if(TextUtils.isEmpty(date)){
			return "00";
		}
		// The count uses getBytes() with the platform default charset. Example: "1234" gives 4,
		// followed by the StringToHex text.
		length = PubUtils.int2Hex(date.getBytes().length);
		String dateS = PubUtils.StringToHex(date);	
		return length+dateS;
	}

	/**
	 * Returns true only for the Tsp mutex error. Callers return at once on true, so no onResult
	 * call is made for that attempt.
	 */
	private boolean checkTspCode(int code){
		// Tsp 互斥错误码
		if(TspDataConstant.RT_MUTEX_ERROR==code){
			LogManagerMiddWare.MiddAndTransI(TAG, "TspDataConstant.RT_MUTEX_ERROR");
			return true;
		}
		return false;
	}
}
