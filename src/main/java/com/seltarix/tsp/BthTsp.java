/*
 * Connects to a Bluetooth peer through BluetoothChatService and sends hex command strings in one
 * of two framings, chosen by Feature_MD.BTH_MPOSE_AVAILABLE: a 55 AA … CC 33 frame with an XOR
 * checksum and an ACK, or a 0x42 header that may be 3DES-wrapped with a session key read from a
 * file. Replies arrive as MESSAGE_READ on the "tspMessage" handler thread, which decodes them into
 * the shared nRet while the calling thread polls nRet.SW and nRet.SW2. A runnable on the "tspWait"
 * thread counts 100 ms ticks in isWaitingTimes, and the polling loops in TSP_Open and TSP_Apdu
 * turn that count into timeouts. TSP_Open has to reach STATE_CONNECTED before TSP_Apdu will send;
 * if not, TSP_Apdu returns DEV_IS_DISCONNECT.
 */
package com.seltarix.tsp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.mpose.mac.DesEncrypt;
import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.Feature_MD;
import com.seltarix.utils.PubKeyTypes;
import com.seltarix.utils.PubUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class BthTsp implements TspDataConstant ,PubKeyTypes {

	/**
	 * Static, so it is shared by every instance: while one TSP_Apdu call is in progress, any other
	 * call returns RT_MUTEX_ERROR.
	 */
	private static boolean isTspSendding = false;
	private static String KEY_SHUTDOWN = "520006444953434f4e";
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String TAG = "<" + CLASS_NAME + ">";
	boolean	TSP_SENDDBG = true;//是否打印调试日志
	boolean	TSP_DECODEDBG = true;//是否打印调试日志
	boolean	TSP_COMMONDBG = true;//是否打印调试日志
	boolean	TSP_FILE_LOG = true;
	boolean	TSP_FILE_LOG_WITH_PROTOCOL = false;//带key协议的日志
	boolean	TSP_DBG = (TSP_SENDDBG || TSP_DECODEDBG || TSP_COMMONDBG);
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Key names received from the BluetoothChatService Handler
	public static final String TOAST = "toast";
	public static int BTHEADER = 10;
	byte[] BtMsgHeader = new byte[BTHEADER];
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothChatService mChatService = null;
	/**
	 * Mailbox written by the message thread (SW, SW2, retData, retDataLen) and read by the thread
	 * blocked in TSP_Apdu, which copies it into the caller's RetDataAPDU.
	 */
	public RetDataAPDU nRet = new RetDataAPDU();
	/**
	 * Tick counter: the runnable raises it every 100 ms, TSP_Apdu resets it on each resend, and
	 * the disconnect and teardown paths set it high so that waiting loops end.
	 */
	private volatile int isWaitingTimes = 0;
	private int iRepeatSendTimes = 0;
	/**
	 * Keeps the tick runnable looping; clearing it lets the runnable return and freezes
	 * isWaitingTimes.
	 */
	private boolean isWaiting = false;
	private HandlerThread mythread = null;
	private HandlerThread Messagethread = null;
	private Handler tspSendHandle = null;
	private Handler MessageHandle = null;
	/**
	 * Last connection state reported by BluetoothChatService through MESSAGE_STATE_CHANGE;
	 * TSP_Apdu checks it before sending and again before returning data.
	 */
	private volatile int mStatus = 0;
	private Context mContext = null;
	long start_currenttime = 0;
	long recv_currenttime = 0;
	public static int OFFEST_START_FLAG  = 0;
	public static int OFFEST_CMDNUMBER =  1;
	public static int OFFEST_CMDLEN  =  3;
	public static int OFFEST_CMDRESPONSE = 5;
	public static int OFFEST_APDU = 5;
	public static int OFFEST_APDURESPONSE   = 6;
	public static byte BT_CARD_HEADER_BEGIN_TAG = 0x02;
	public static byte BT_CARD_HEADER_END_TAG  = 0x03;
	public static byte BT_CARD_RSP_BEGIN_TAG = (byte) 0x82;
	public static byte BT_CARD_RSP_END_TAG  = (byte)0x83;
	private static int u4TradNumber=0xffff;
	private static byte RESPONSE_SUCCESS = 0x00;
	private static byte RESPONSE_CMDERR = 0x01;
	private static byte RESPONSE_FAIL = 0x02;
	private static byte RESPONSE_TIMEOUT = 0x03;
	public static byte MPOS_HEADER_BEGIN_TAG1  = 0x55;
	public static byte MPOS_HEADER_BEGIN_TAG2  =(byte) 0xaa;
	public static byte MPOS_HEADER_END_TAG1  = (byte)0xcc;
	public static byte MPOS_HEADER_END_TAG2  = 0x33;
	public static byte MPOS_REQ_TAG   = 0x51;
	public static byte MPOS_RSP_OK_TAG  = 0x41;
	public static byte MPOS_RSP_ERR_TAG = 0x45;
	public static byte MPOS_ACK_TAG = 0x58;
	public static byte MPOS_NCK_TAG = 0x59;


	/**
	 * Static one-byte sequence number for mPOS frames; it starts at 0x44, so the first request
	 * carries 0x45, and it wraps from 0xff to 0.
	 */
	private static int iTradNumber=0x44;
	private byte[] commandAck = new byte[12];
	private BluetoothDevice device;
	/**
	 * Set when the reset command is sent; the next decoded reply then gets SW 0x9000 and keeps all
	 * of its bytes as data instead of losing two as a status word.
	 */
	private boolean resetFlag = false;//0000000000切换session的处理
	/**
	 * True after a successful TSP_Open, so the runnable counts every tick whatever the bond state;
	 * TSP_Close clears it.
	 */
	boolean isWaitingFlag = false;
	/**
	 * Caches the last address so getRemoteDevice is called only when TSP_Open receives a different
	 * address.
	 */
	private String lastAddress = "";

	private Handler mBandBaseHandler = null;
	/**
	 * Sentinel stored in isWaitingTimes on STATE_NONE; it is larger than the usual wait counts, so
	 * loops end, and TSP_Apdu compares against it to tell a dropped link from a timeout.
	 */
	private final int BTHDISCONECT = 65536;

	/**
	 * Counts one tick per 100 ms sleep while isWaiting is set; it must be posted only after
	 * isWaiting is true, or it returns at once.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			while(isWaiting) {
				try {
					HandlerThread.sleep(100);
				} catch (InterruptedException e) {
					isWaiting = false;
					e.printStackTrace();
				}
				LogManagerMiddWare.MiddAndTransI(TAG, " isWaitingTimes=" + isWaitingTimes);
				LogManagerMiddWare.MiddAndTransI(TAG, " device.getBondState()=" + device.getBondState());
				// Before a connection has succeeded, a tick counts only when the device is bonded
				// or unbonded, so time spent in a pairing dialog (any other bond state) does not
				// use up the timeout.
				if((device.getBondState() == BluetoothDevice.BOND_BONDED ||
						device.getBondState() == BluetoothDevice.BOND_NONE)&&
						(!isWaitingFlag)){
					isWaitingTimes++;
					LogManagerMiddWare.MiddAndTransI(TAG, " getBondState isWaitingTimes++++");
				}
				else if(isWaitingFlag){
					isWaitingTimes++;
					LogManagerMiddWare.MiddAndTransI(TAG, " isWaitingFlag  isWaitingTimes++++");
				}
				else{
					LogManagerMiddWare.MiddAndTransI(TAG, " else isWaitingTimes++++");
				}
			}
		}
	};

	/**
	 * Needs the default adapter; if there is none it returns before creating the threads, handlers
	 * and chat service, which every later method uses.
	 */
	public BthTsp(Context context, DEVICE dev, Handler mHandler) {
		//  Get local Bluetooth adapter
		mBandBaseHandler = mHandler;
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		isWaitingFlag = false;
		// One thread runs the tick runnable and the other handles chat service messages, so
		// decoding a reply never waits on the thread that is polling for it.
		mythread = new HandlerThread("tspWait");
		mythread.start();
		tspSendHandle = new Handler(mythread.getLooper());
		Messagethread = new HandlerThread("tspMessage");
		Messagethread.start();

		MessageHandle = new Handler(Messagethread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MESSAGE_STATE_CHANGE:
						mStatus = msg.arg1;
						dev.iState = mStatus;
						// A dropped link stops the tick runnable and sets the sentinel, so a
						// TSP_Apdu wait loop ends and returns CONNEC_BREAK; the owner's handler is
						// also told CONNEC_BREAK.
						if(mStatus == BluetoothChatService.STATE_NONE) {
							isWaiting = false;
							isWaitingTimes = BTHDISCONECT;
							mBandBaseHandler.sendEmptyMessage(CONNEC_BREAK);
						}
						break;
					case MESSAGE_READ:
						byte[] readBuf = (byte[]) msg.obj;
						if(Feature_MD.BTH_MPOSE_AVAILABLE) {

							// arg1 is the frame length. Fourteen bytes of framing surround the
							// payload, which starts at byte 11; for example, a 20-byte frame
							// carries bytes 11 to 16 as 6 data bytes.
							int frameLen = msg.arg1;

							// A frame that is too short or too long sets SW2 0x6a88, which ends
							// TSP_Apdu through its SW2 branch without copying any data.
							if (frameLen < 14 || frameLen > readBuf.length
									|| frameLen - 14 > nRet.retData.length) {
								nRet.SW2 = 0x6a88;
								return;
							}
							LogManagerMiddWare.MiddAndTransI(TAG," rcvbuff0000=" + PubUtils.HexTostr(readBuf,msg.arg1));
							// 响应数据位于11字节帧头之后、校验位和帧尾之前
							nRet.retDataLen = frameLen - 14;
							System.arraycopy(readBuf, 11, nRet.retData, 0, frameLen - 14);

							// Byte 5 is the response tag. The OK tag maps to 0x9000 and sends the
							// ACK frame built in TSP_Apdu with the matching sequence number; any
							// other tag maps to 0x9001.
							if (readBuf[5] == MPOS_RSP_OK_TAG)
							{
								nRet.SW = 0x9000;
								mChatService.write(commandAck);
								LogManagerMiddWare.MiddAndTransI(TAG, "往pos端发送ACK:"
										+ PubUtils.HexTostr(commandAck));
							} else
								nRet.SW = 0x9001;
						}
						else {
							// Key framing: a 3-byte header and then the body. Bad lengths drop the
							// packet, so TSP_Apdu keeps waiting until its timeout.
							int packetlen = msg.arg1;
							if (packetlen < 0 || packetlen > readBuf.length) {
								break;
							}
							String rcvbuff0000 = PubUtils.HexTostr(readBuf,msg.arg1);
							// A packet whose whole hex text matches KEY_SHUTDOWN (case ignored) is
							// not treated as a reply; it tears down the link and reports
							// KEY_SHUT_DOWN.
							if(!TextUtils.isEmpty(rcvbuff0000) && KEY_SHUTDOWN.equalsIgnoreCase(rcvbuff0000)) {
								TSP_disConnectBth();
								mBandBaseHandler.sendEmptyMessage(KEY_SHUT_DOWN);
								return;
							}
							LogManagerMiddWare.MiddAndTransI(TAG, " rcvbuff0000=" + rcvbuff0000);
							// 记录蓝牙交易的日志
							if (TSP_FILE_LOG_WITH_PROTOCOL)
								PubUtils.WriteLog("(key->phone):", PubUtils.HexTostr(readBuf,msg.arg1));
							String strPlain = null;
							// Without a session key the body is plain; the key is loaded by
							// TSP_Apdu just before sending, so decoding depends on that call.
							if (dev.strSessionKey == null || dev.strSessionKey.length() == 0) {
								int dataLen = packetlen - 3;
								// Outside a reset the body must hold at least the 2-byte status
								// word, which GetDeviceStateResponse turns into SW and which is
								// then cut off retDataLen.
								if (dataLen < (resetFlag ? 0 : 2) || dataLen > nRet.retData.length) {
									break;
								}
								nRet.retDataLen = packetlen - 3;
								System.arraycopy(readBuf, 3, nRet.retData, 0, packetlen - 3);
								if(resetFlag) {
									resetFlag = false;
									nRet.SW = 0x9000;
								}
								else {
									nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen);
									nRet.retDataLen = nRet.retDataLen - 2;
								}
								LogManagerMiddWare.MiddAndTransI(TAG, " nRet.SW000=" + nRet.SW);

							} else {
								// With a session key, only bodies marked 0x01 at byte 3 are
								// decrypted; other packets leave nRet untouched.
								if (packetlen >= 4 && readBuf[3] == 0x01) {
									byte[] bData = new byte[packetlen - 4];
									System.arraycopy(readBuf, 4, bData, 0, packetlen - 4);
									strPlain = TSP_sessionProcess(PubUtils.HexTostr(bData), dev.strSessionKey, false);
									if (strPlain == null || strPlain.length() < 4) {
										break;
									}
									bData = PubUtils.StrToHex(strPlain);
									String buf = strPlain.substring(0, 4);
									// The first 4 hex characters of the decrypted text give the
									// data length, and the data starts after those 2 bytes; for
									// example, "0004" plus four bytes gives dataLen 4, two data
									// bytes and the status word.
									int dataLen = Integer.parseInt(buf, 16);
									if (dataLen < (resetFlag ? 0 : 2) || dataLen > bData.length - 2
											|| dataLen > nRet.retData.length) {
										break;
									}
									nRet.retDataLen = dataLen;
									System.arraycopy(bData, 2, nRet.retData, 0, nRet.retDataLen);
									if(resetFlag) {
										resetFlag = false;
										nRet.SW = 0x9000;
									}
									else {
										nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen);
										nRet.retDataLen = nRet.retDataLen - 2;
									}
									LogManagerMiddWare.MiddAndTransI(TAG, " nRet.SW111=" + nRet.SW);
								}
							}
						}
						break;
					case MESSAGE_TOAST:
						Toast.makeText(mContext, msg.getData().getString(TOAST),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		};



		//  Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(context, MessageHandle);

		dev.iInUse = 1;
	}

	/**
	 * Fills slot 1 of the array, so the caller must pass at least two entries.
	 */
	public int TSP_ListUK(DEVICE[] pDevice) {

		pDevice[1].iType = UK_BTHKEYID;
		pDevice[1].bValid = true;
		return 0;

	}

	/**
	 * Clears any stored session key, starts connecting, and polls the chat service state every 5
	 * ms. It returns 0 when connected, RT_FAILED on LISTEN or NONE, and 1 when the ticks run out.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("unused")
	public int TSP_Open(DEVICE dev,int nTimeOut) {
		String FILES_BT = "btaddress_file.txt";
		if (dev.bValid == false) {
			return RT_DEVICE_INFO_INVALID;
		}
		dev.iInUse = 1;
		dev.iFlags = 0x01;
		dev.iRevered1 = 2;
		BtSessionKey.writeFile(mContext, "SESSIONKEY", "");
		if (dev.strDeviceName == null || dev.strDeviceName.length() == 0) {
			return RT_FAILED;
		}
		LogManagerMiddWare.MiddAndTransI(TAG, "TSP_Open dev.strDeviceName=" + dev.strDeviceName);
		if(TextUtils.isEmpty(lastAddress) || !lastAddress.equals(dev.strDeviceName)) {
			lastAddress = dev.strDeviceName;
			device = mBluetoothAdapter
					.getRemoteDevice(lastAddress);
		}


		isWaitingFlag = false;
		isWaitingTimes = 0;
		isWaiting = true;
		// Attempt to connect to the device
		mChatService.connect(device);

		synchronized (tspSendHandle) {
			tspSendHandle.post(runnable);
		}
		// Ticks are 100 ms each, so 0 gives 60 ticks, about 6 s, and nTimeOut 3 gives 30 ticks,
		// about 3 s.
		int count = 0;
		if(nTimeOut == 0)
			count = 60;
		else
			count = nTimeOut*10;
		while (isWaitingTimes <count){
			// On success isWaitingFlag is set, so later waits count every tick regardless of bond
			// state. STATE_NONE and STATE_LISTEN mean the attempt failed and return RT_FAILED.
			if(mChatService.mState == BluetoothChatService.STATE_CONNECTED) {
				isWaiting = false;
				isWaitingFlag = true;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mChatService.mState;
				return 0;
			}
			else if(mChatService.mState == BluetoothChatService.STATE_LISTEN ||
					mChatService.mState == BluetoothChatService.STATE_NONE){
				// 连接失败
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mChatService.mState;
				return RT_FAILED;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		isWaiting = false;
		tspSendHandle.removeCallbacks(runnable);
		dev.iState = mChatService.mState;
		return 1;// 超时
	}
	/**
	 * Clearing isWaitingFlag makes the next open count ticks by bond state again.
	 */
	public int TSP_Close(DEVICE dev)
	{
		dev.iInUse = 0;
		if (mChatService != null) {
			mChatService.stop();
			dev.iState = 0;
		}
		isWaitingFlag = false;
		return 0;
	}
	/**
	 * Frames and writes one command, then spins on nRet until the message thread posts SW or SW2
	 * or the tick count reaches its limit. It returns 0 with results copied to ret,
	 * DEV_IS_DISCONNECT, CONNEC_BREAK, RT_MUTEX_ERROR, RT_FAILED, or 1 on timeout.
	 */
	public int TSP_Apdu(DEVICE dev, String Command, RetDataAPDU ret, int nTimeOut)
	{
		LogManagerMiddWare.MiddAndTransI(TAG, "TSP_Apdu===" + Command);
		if(isTspSendding) {
			LogManagerMiddWare.MiddAndTransI(TAG, "isTspSendding true===" + Command);
			return RT_MUTEX_ERROR;
		}
		isTspSendding = true;
		LogManagerMiddWare.MiddAndTransI(TAG,"strCommand=" + Command);
		if(mStatus != BluetoothChatService.STATE_CONNECTED){
			LogManagerMiddWare.MiddAndTransI(TAG,"mStatus != mChatService.STATE_CONNECTED)");
			dev.iState = mStatus;
			isTspSendding = false;
			return DEV_IS_DISCONNECT;
		}
		byte[] SendData = null;
		String SendStr = new String();
		// mPOS frame of len+12 bytes: 55 AA, forward byte 0, 2-byte big-endian len+4, tag 0x51,
		// sequence, 2-byte len, data, XOR, CC 33.
		if(Feature_MD.BTH_MPOSE_AVAILABLE)
		{
			SendStr = Command;
			TSP_SENDDBG = true;
			int offset = 0;
			LogManagerMiddWare.MiddAndTransE(TAG, "send data len = " + Command.length());
			int len = SendStr.length() / 2;
			byte[] btPosSendBuff = new byte[len + 12];
			btPosSendBuff[0] = MPOS_HEADER_BEGIN_TAG1;
			btPosSendBuff[++offset] = MPOS_HEADER_BEGIN_TAG2;
			offset++;
			// Commands longer than 1274 bytes are refused before anything is written.
			if((len + 6) > 1280) {
				isTspSendding = false;
				return RT_FAILED;
			}
			btPosSendBuff[offset] = 0;/// 转发标识符
			offset++;
			int packetLen = len + 4;
			System.arraycopy(PubUtils.short2byteBigendian(packetLen), 0,btPosSendBuff, offset, 2);
			offset+=2;
			btPosSendBuff[offset] = 0;
			if(iTradNumber == 0xff)
				iTradNumber = 0;
			else
				iTradNumber++;
			btPosSendBuff[offset] = MPOS_REQ_TAG;/// tag 0x51
			offset++;
			btPosSendBuff[offset] = (byte)(iTradNumber & 0xff);//// 序列号
			offset++;
			System.arraycopy(PubUtils.short2byteBigendian(len), 0,btPosSendBuff, offset, 2);
			offset+=2;
			byte[] SendData1 = PubUtils.StrToHex(SendStr);
			System.arraycopy(SendData1, 0, btPosSendBuff, offset, len);
			offset=offset + len;
			// The range is bytes 2 through len+10; the checksum and first end-tag slots in it are
			// still zero in the new array, so the value is the XOR of bytes 2 through the last
			// data byte. For len 3, that is bytes 2 to 13 with data at 9 to 11.
			btPosSendBuff[offset] = CRCVerifyValue(btPosSendBuff, 2, (len + 9));//crc校验位
			offset++;
			btPosSendBuff[offset] = MPOS_HEADER_END_TAG1;
			offset++;
			btPosSendBuff[offset] = MPOS_HEADER_END_TAG2;
			if(TSP_SENDDBG) {
				String send = PubUtils.HexTostr(btPosSendBuff);
				LogManagerMiddWare.MiddAndTransE(TAG, "btPosSendBuff往下发的数据：=" + send);
			}
			// 记录蓝牙交易的日志
			if (TSP_FILE_LOG_WITH_PROTOCOL)
				PubUtils.WriteLog("(phone->key):", PubUtils.HexTostr(btPosSendBuff));
			start_currenttime = System.currentTimeMillis();
			nRet.SW = 0;
			nRet.SW2 = 0;
			/// 初始化ACK
			offset = 0;
			// The 12-byte ACK reuses the current sequence number and has no data; its XOR covers
			// bytes 2 to 8. The message thread sends it when an OK reply arrives.
			commandAck[0] = MPOS_HEADER_BEGIN_TAG1;
			commandAck[++offset] = MPOS_HEADER_BEGIN_TAG2;
			offset++;
			commandAck[offset] = 0x00;/// 转发标识符 每一包为00
			offset++;
			packetLen = 4;
			System.arraycopy(PubUtils.short2byteBigendian(packetLen), 0,commandAck, offset, 2);
			offset+=2;
			commandAck[offset] = MPOS_ACK_TAG;/// tag 0x58 ACK
			offset++;
			commandAck[offset] = (byte)(iTradNumber & 0xff);//// 序列号
			offset++;
			System.arraycopy(PubUtils.short2byteBigendian(0), 0,commandAck, offset, 2);
			offset+=2;
			commandAck[offset] = CRCVerifyValue(commandAck, 2, (7));//crc校验位
			offset++;
			commandAck[offset] = MPOS_HEADER_END_TAG1;
			offset++;
			commandAck[offset] = MPOS_HEADER_END_TAG2;
			mChatService.write(btPosSendBuff);
		}
		else
		{
			// The session key comes from the file every time, so TSP_Open or a disconnect, both of
			// which write an empty key, switch later frames back to plain text.
			dev.strSessionKey = BtSessionKey.readFile(mContext, "SESSIONKEY");
			LogManagerMiddWare.MiddAndTransV(TAG, "dev.strSessionKey empty = " + TextUtils.isEmpty(dev.strSessionKey));
			if(Command.equalsIgnoreCase("0000000000"))
				resetFlag = true;
			if (dev.strSessionKey == null || dev.strSessionKey.length() == 0)
			{
				SendStr = Command;
			}
			else
			{
				SendStr = TSP_sessionProcess(Command, dev.strSessionKey, true);
			}

			// Key frame: 0x42, 2-byte length, XOR of the payload, payload. For example, plain
			// "00A4" becomes 42 00 02 A4 00 A4.
			int len = SendStr.length() / 2;
			byte[] btKeyHeader = new byte[4];
			byte[] SendData1 = PubUtils.StrToHex(SendStr);
			btKeyHeader[0] = 0x42;
			btKeyHeader[1] = (byte)(len >> 8 & 0xff);
			btKeyHeader[2] = (byte)(len&0xff);
			btKeyHeader[3] = btDataVerifyValue(SendData1, 0, SendStr.length() / 2);
			SendData = new byte[len + 4];
			System.arraycopy(btKeyHeader, 0, SendData, 0, 4);
			System.arraycopy(SendData1, 0, SendData, 4, SendStr.length() / 2);
			if(TSP_SENDDBG) {
				String send = PubUtils.HexTostr(SendData);
				LogManagerMiddWare.MiddAndTransI(TAG, "SendStr=" + send);
			}

			// 记录蓝牙交易的日志
			if (TSP_FILE_LOG_WITH_PROTOCOL)
				PubUtils.WriteLog("(phone->key):", PubUtils.HexTostr(SendData));
			start_currenttime = System.currentTimeMillis();
			nRet.SW = 0;
			nRet.SW2 = 0;
			mChatService.write(SendData);

		}

		// Counters are reset only after the write, and the runnable is posted only after isWaiting
		// is true, as the runnable requires.
		isWaitingTimes = 0;
		isWaiting = true;
		iRepeatSendTimes =0;
		synchronized (tspSendHandle) {
			tspSendHandle.post(runnable);
		}

		// Limits in 100 ms ticks: 80CE gives 600 (60 s), 80F6 gives 50 (5 s), nTimeOut 20 gives
		// 250 (25 s), and nTimeOut 12 or less gives 300 (30 s).
		int nWaitCounter = 0;
		if(Command.indexOf("80CE") != -1||Command.indexOf("80ce") != -1 )
		{
			nWaitCounter = 10 * 60;// 1分钟超时
		}
		else if(Command.indexOf("80F6") != -1||Command.indexOf("80f6") != -1 )
		{
			nWaitCounter = 10 * 5;// 5秒超时
		}
		else
		{
			if (nTimeOut > 12)
				nWaitCounter = 10 * (nTimeOut + 5);		// 多加5秒超时
			else
				nWaitCounter = 30 * 10;// 30秒超时
		}
		// Loops without sleeping, re-reading nRet, which the message thread writes.
		while(isWaitingTimes < nWaitCounter)
		{
			if(nRet.SW != 0) {
				// 0x6A88或0x9401时重发，最多10次
				if(nRet.SW == 0x6a88 || nRet.SW == 0x9401) {
					if(iRepeatSendTimes < 10) {
						Log.v(TAG, "iRepeatSendTimes1111=" + iRepeatSendTimes);
						isWaitingTimes = 0;
						nRet.SW = 0;
						nRet.SW2 = 0;
						iRepeatSendTimes++;
						mChatService.write(SendData);
					}else {
						// After ten resends the last status is returned as an ordinary result.
						recv_currenttime = System.currentTimeMillis() - start_currenttime;

						ret.timer_ms = (int) recv_currenttime;
						if (mStatus != BluetoothChatService.STATE_CONNECTED) {
							dev.iState = mStatus;
							dev.strSessionKey = null;
							isTspSendding = false;
							return DEV_IS_DISCONNECT;
						}
						ret.SW = nRet.SW;
						ret.retDataLen = nRet.retDataLen;
						System.arraycopy(nRet.retData, 0, ret.retData, 0, ret.retDataLen);
						dev.iState = mStatus;
						isWaiting = false;
						tspSendHandle.removeCallbacks(runnable);
						if (TSP_SENDDBG) {
							String rcv = PubUtils.HexTostr(ret.retData, ret.retDataLen);
							LogManagerMiddWare.MiddAndTransI(TAG, "RcvStr=" + rcv + "  SW =" + PubUtils.PaddingHexintToString(ret.SW, 4));
						}
						// 记录蓝牙交易的日志
						if (TSP_FILE_LOG)
							PubUtils.HexTostr(nRet.retData, nRet.retDataLen + 2);
						dev.strSessionKey = null;
						isTspSendding = false;
						return 0;
					}
				}else{
					// Any other non-zero SW completes the call: elapsed time, SW, data length and
					// bytes go to ret, and the session key is dropped from dev.
					recv_currenttime = System.currentTimeMillis() - start_currenttime;

					ret.timer_ms = (int)recv_currenttime;
					if(mStatus != BluetoothChatService.STATE_CONNECTED)
					{
						dev.iState = mStatus;
						dev.strSessionKey = null;
						isTspSendding = false;
						return DEV_IS_DISCONNECT;
					}
					ret.SW = nRet.SW;
					ret.retDataLen = nRet.retDataLen;
					System.arraycopy(nRet.retData, 0, ret.retData, 0, ret.retDataLen);
					dev.iState = mStatus;
					isWaiting = false;
					tspSendHandle.removeCallbacks(runnable);
					if(TSP_SENDDBG){
						String rcv = PubUtils.HexTostr(ret.retData,ret.retDataLen);
						LogManagerMiddWare.MiddAndTransI(TAG, "RcvStr=" + rcv + "  SW =" + PubUtils.PaddingHexintToString(ret.SW, 4));
					}
					// 记录蓝牙交易的日志
					if (TSP_FILE_LOG)
						PubUtils.HexTostr(nRet.retData,nRet.retDataLen + 2);
					dev.strSessionKey = null;
					isTspSendding = false;
					return 0;
				}

			} else if(nRet.SW2 != 0) {
				// The SW2 path reports only SW2 and copies no data.
				recv_currenttime = System.currentTimeMillis() - start_currenttime;

				ret.timer_ms = (int)recv_currenttime;
				if(mStatus != BluetoothChatService.STATE_CONNECTED)
				{
					dev.iState = mStatus;
					dev.strSessionKey = null;
					isTspSendding = false;
					return DEV_IS_DISCONNECT;
				}
				ret.SW2 = nRet.SW2;
				dev.iState = mStatus;
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				if(TSP_SENDDBG){
					LogManagerMiddWare.MiddAndTransI(TAG, "RcvStr=" + "  SW2 =" + nRet.SW2);
				}
				dev.strSessionKey = null;
				isTspSendding = false;
				return 0;
			}
		}
		isWaiting = false;
		tspSendHandle.removeCallbacks(runnable);
		dev.iState = mStatus;
		dev.strSessionKey = null;
		// The state handler's sentinel means the link dropped during the wait; any other ending of
		// the loop is a timeout.
		if(isWaitingTimes == BTHDISCONECT) {
			LogManagerMiddWare.MiddAndTransI(TAG, "bth disconnect");
			isTspSendding = false;
			return CONNEC_BREAK;
		}
		LogManagerMiddWare.MiddAndTransI(TAG, " timeOut isWaitingTimes=" + isWaitingTimes);
		isTspSendding = false;
		return 1;// 超时
	}

	// 从offest起len个字节的异或校验
	private byte CRCVerifyValue(byte[] cmddate, int offest, int len)
	{
		byte result;
		int i ;
		if(cmddate == null)
			return (Byte) null;
		// XOR seeded with the first byte, then the len-1 bytes after it.
		result = cmddate[offest];
		for(i = 1; i < len; i++)
			result ^= cmddate[i + offest];
		return result;
	}

	/**
	 * 使用会话密钥做3DES处理：flag为true时加长度头后加密并加"01"前缀，否则解密
	 */
	private String TSP_sessionProcess(String strCommand, String strSessionKey, boolean flag) {
		DesEncrypt des = new DesEncrypt();
		if (flag) {
			int len = strCommand.length() / 2;
			// Prefixes the byte count as 4 hex digits; for example, a 5-byte command becomes
			// "0005" plus the command before encryption.
			String strHead = PubUtils.PaddingHexintToString(len, 4);
			String strPlain = strHead + strCommand;
			String strEncoded = des.Des3EncryptOrDecyrpt(strPlain, strSessionKey, true);
			strEncoded = "01" + strEncoded;
			return strEncoded;
		} else {
			String strPlain = des.Des3EncryptOrDecyrpt(strCommand, strSessionKey, false);
			return strPlain;
		}
	}

	/**
	 * Sends the reset command with nTimeOut 1, which falls back to the 30 s wait; resetFlag makes
	 * the reply return 0x9000 with all its bytes as data.
	 */
	public int TSP_Reset(DEVICE dev, RetDataAPDU ret)
	{
		return TSP_Apdu(dev, "0000000000", ret, 1);
	}

	/**
	 * Clears the stored session key, stops and drops the chat service, and raises the tick count
	 * to 1000 so a waiting loop with a limit of 1000 or less exits.
	 */
	public void TSP_DestroyParams() {
		BtSessionKey.writeFile(mContext, "SESSIONKEY", "");
		if (mChatService != null) {
			mChatService.stop();
			mChatService = null;
		}
		if (mythread != null) {
			mythread = null;
		}
		if (Messagethread != null) {
			Messagethread = null;
		}
		isWaitingTimes = 1000;
		if(runnable != null) {
			tspSendHandle.removeCallbacks(runnable);
		}
	}

	/**
	 * Raises the tick count past the usual limits and removes the runnable, which ends a pending
	 * wait as a timeout.
	 */
	public void TSP_RemoveRunnable() {
		isWaitingTimes = 1000;
		tspSendHandle.removeCallbacks(runnable);
	}

	private byte btDataVerifyValue(byte[] cmddate, int offest, int len)
	{
		byte result;
		int i ;
		if(cmddate == null)
			return (Byte) null;
		// Seeded with zero, so an empty payload gives 0.
		result = 0;
		for(i = 0; i < len; i++)
			result ^= cmddate[i + offest];
		return result;
	}

	/**
	 * Unlike TSP_DestroyParams, this keeps the chat service object so it can be reused by a later
	 * TSP_Open.
	 */
	public void TSP_disConnectBth() {
		BtSessionKey.writeFile(mContext, "SESSIONKEY", "");
		if (mChatService != null) {
			mChatService.stop();
		}
		isWaitingTimes = 1000;
		if(runnable != null) {
			tspSendHandle.removeCallbacks(runnable);
		}
	}
	public boolean TSP_cancelPair(String macAddr) {
		LogManagerMiddWare.MiddAndTransI(TAG, "TSP_cancelPair macAddr =" + macAddr);
		Boolean returnValue = null;
		// a local: the device that TSP_Open looked up stays as it is
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddr);

		// removeBond is looked up by reflection on the device object; its Boolean result is
		// returned.
		Method removeBondMethod = null;
		try {
			removeBondMethod = device.getClass().getMethod("removeBond");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		try {
			returnValue = (Boolean) removeBondMethod.invoke(device);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	public boolean TSP_creatPair(String macAddr) {
		Boolean returnValue = null;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddr);
		// An already bonded device returns true without calling createBond.
		if(device.getBondState() == BluetoothDevice.BOND_BONDED)
			return true;
		Method creatBondMethod = null;
		try {
			creatBondMethod = device.getClass().getMethod("createBond");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		try {
			returnValue = (Boolean) creatBondMethod.invoke(device);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
}
