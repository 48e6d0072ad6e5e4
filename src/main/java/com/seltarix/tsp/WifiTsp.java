/*
 * Drives a device over the socket link in WifiChatService. TSP_Open connects and waits for the
 * connected state, TSP_Apdu sends a hex command and polls for a reply, and TSP_Close stops the
 * link. One handler thread runs a tick counter that bounds every wait. The other receives state,
 * read and toast messages from the chat service and stores each reply and its status word in nRet,
 * which the polling loops read. Calls are expected in the order Open, then Apdu or Reset, then
 * Close, and Apdu fails at once unless the last reported state is connected.
 */
package com.seltarix.tsp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.PubKeyTypes;
import com.seltarix.utils.PubUtils;

import java.util.Arrays;

public class WifiTsp implements TspDataConstant, PubKeyTypes {
	private final static String CLASS_NAME = new Exception().getStackTrace()[0]
			.getClassName();
	private final static String TAG = "<" + CLASS_NAME + ">";

	boolean TSP_SENDDBG = true;
	boolean TSP_DECODEDBG = true;
	boolean TSP_COMMONDBG = true;
	boolean TSP_FILE_LOG = true;

	/**
	 * True when any of the three debug flags is set.
	 */
	boolean TSP_DBG = TSP_SENDDBG || TSP_DECODEDBG || TSP_COMMONDBG;

	private final static boolean WITHOUTHEADER = true;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final String TOAST = "toast";
	public static final int WIFI_MESSAGE_STATE_CHANGE = 1;
	public static final int WIFI_MESSAGE_COMMAND_RECEIVED = 2;
	public static final int WIFI_MESSAGE_WRITE = 3;
	public static final int WIFI_MESSAGE_DEVICE_NAME = 4;
	public static final int WIFI_MESSAGE_TOAST = 5;
	public static final int WIFI_START_SERVER_OK = 6;
	public static final int WIFI_CLIENT_CONNECTED_OK = 7;
	public static final int WIFI_MESSAGE_AUDIODATA_RECEIVED = 8;
	public static final int WIFI_MESSAGE_MULTI_COMMAND_RECEIVED = 9;
	public static int BTHEADER = 10;
	/**
	 * Frame header of BTHEADER bytes, cleared and refilled on each TSP_Apdu call.
	 */
	byte[] BtMsgHeader = new byte[BTHEADER];

	private BluetoothAdapter mBluetoothAdapter = null;
	private WifiChatService mChatService = null;
	public RetDataAPDU nRet = new RetDataAPDU();
	/**
	 * Counts 50 ms ticks of the runnable while isWaiting is true, and the wait loops use it as
	 * their timeout.
	 */
	private int isWaitingTimes = 0;
	private boolean isWaiting = false;
	private HandlerThread mythread = null;
	private HandlerThread Messagethread = null;
	private Handler tspSendHandle = null;
	private Handler MessageHandle = null;

	// Current device status
	private int mStatus = 0;

	private Context mContext = null;

	public WifiTsp(Context context) {
		mContext = context;

		mythread = new HandlerThread("tspWait");
		mythread.start();
		tspSendHandle = new Handler(mythread.getLooper());

		Messagethread = new HandlerThread("tspMessage");
		Messagethread.start();
		MessageHandle = new Handler(Messagethread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					// Mirrors the chat service state so that TSP_Apdu can check the link without
					// touching the service.
					mStatus = msg.arg1;
					break;
				case MESSAGE_READ:
					byte[] readBuf = (byte[]) msg.obj;
					int packetlen = msg.arg1;
					// Rejects a chunk shorter than 2 bytes, which leaves no room for a status
					// word, or one longer than either buffer, so the copy below cannot overrun
					// nRet.retData.
					if (readBuf == null || packetlen < 2
							|| packetlen > readBuf.length
							|| packetlen > nRet.retData.length) {
						LogManagerMiddWare.MiddAndTransE(TAG,
								"invalid response length:" + packetlen);
						break;
					}
					// Data and length are set before SW, because TSP_Apdu treats a non-zero SW as
					// "reply complete" and copies retData at once.
					nRet.retDataLen = packetlen;
					System.arraycopy(readBuf, 0, nRet.retData, 0, packetlen);
					// The length excludes the last two bytes, e.g. a 12-byte chunk gives
					// retDataLen 10 with those 2 bytes still at indices 10 and 11.
					nRet.retDataLen = nRet.retDataLen - 2;
					// The status word is derived from the full chunk, status bytes included.
					nRet.SW = PubUtils
							.GetDeviceStateResponse(nRet.retData,nRet.retDataLen + 2);
					break;
				case MESSAGE_TOAST:
					Toast.makeText(mContext, msg.getData().getString(TOAST),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		mChatService = new WifiChatService(context, MessageHandle);
	}

	/**
	 * Adds one tick every 50 ms until isWaiting is cleared or the sleep is interrupted, so 100
	 * ticks is about 5 s and 500 ticks about 25 s.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			while (isWaiting) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					isWaiting = false;
					e.printStackTrace();
				}
				isWaitingTimes++;
			}
		}
	};

	/**
	 * Marks devList[1] as the only device, so the caller must pass an array with at least two
	 * non-null entries.
	 */
	public int TSP_ListUK(DEVICE[] devList) {
		// one device
		devList[1].iType = UK_WIFIKEYID;
		devList[1].bValid = true;
		return 0;
	}

	public int TSP_Open(DEVICE dev) {
		if (dev.bValid == false)
			return RT_DEVICE_INFO_INVALID;

		dev.iInUse = 1;
		dev.iFlags = 1;
		dev.iRevered1 = 2;

		isWaitingTimes = 0;
		isWaiting = true;
		if (mChatService == null) {
			mChatService = new WifiChatService(mContext, MessageHandle);
		}
		// connect() opens the socket on the calling thread, so the state can already be connected
		// when the loop starts.
		mChatService.connect();

		synchronized (tspSendHandle) {
			tspSendHandle.post(runnable);
		}

		// Polls every 5 ms, but only the tick thread advances the counter, so this waits about 5 s
		// before returning RT_FAILED.
		while (isWaitingTimes < 100) {
			if (mChatService.mState == WifiChatService.STATE_CONNECTED) {
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mChatService.mState;
				return 0;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		isWaiting = false;
		tspSendHandle.removeCallbacks(runnable);
		dev.iState = mChatService.mState;
		return RT_FAILED;
	}

	public int TSP_Close(DEVICE dev) {
		dev.iInUse = 0;

		// stop() closes the socket, which ends the reader thread's loop.
		if (mChatService != null) {
			mChatService.stop();
			// TSP_Open creates it again.
			mChatService = null;
		}
		return 0;
	}

	public int TSP_Apdu(DEVICE dev, String strCommand, RetDataAPDU ret,
			int nTimeOut) {

		if (mStatus != WifiChatService.STATE_CONNECTED || mChatService == null) {
			dev.iState = mStatus;
			return RT_FAILED;
		}

		// The command is hex text with two characters per byte, e.g. "00A4" gives sendlen 2.
		int sendlen = strCommand.length() / 2;
		byte tempByte[] = PubUtils.int2byte(sendlen);
		Arrays.fill(BtMsgHeader, (byte) 0);
		// The marker 0x6f sits at index 0, the length bytes from int2byte follow it, and the rest
		// of the header stays zero.
		BtMsgHeader[0] = (byte) 0x6f;
		for (int i = 0; i < tempByte.length; i++) {
			BtMsgHeader[i + 1] = tempByte[i];
		}

		byte[] SendStr1 = PubUtils.StrToHex(strCommand);

		// The framed copy, header followed by the command bytes, feeds the debug log below.
		byte[] SendStr = new byte[sendlen + BTHEADER];
		System.arraycopy(BtMsgHeader, 0, SendStr, 0, BTHEADER);
		System.arraycopy(SendStr1, 0, SendStr, BTHEADER, strCommand.length()/2);
		if (TSP_SENDDBG) {
			String send = PubUtils.HexTostr(SendStr);
			LogManagerMiddWare.MiddAndTransD(TAG, "SendStr=" + send);
		}

		// Clearing SW before writing lets the loop detect the reply, because the read handler sets
		// a non-zero SW only when a chunk arrives.
		nRet.SW = 0;
		mChatService.write(strCommand);
		isWaitingTimes = 0;
		isWaiting = true;

		synchronized (tspSendHandle) {
			tspSendHandle.post(runnable);
		}

		while (isWaitingTimes < 500) {
			if (nRet.SW != 0) {
				ret.SW = nRet.SW;
				ret.retDataLen = nRet.retDataLen;
				// Copies retDataLen data bytes, and the log below prints two more so that the
				// status bytes show.
				System.arraycopy(nRet.retData, 0, ret.retData, 0, ret.retDataLen);
				dev.iState = mStatus;
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);

				if (TSP_SENDDBG) {
					String rcv = PubUtils.HexTostr(ret.retData, ret.retDataLen + 2);
					LogManagerMiddWare.MiddAndTransD(TAG, "RcvStr=" + rcv);
				}

				return 0;
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		isWaiting = false;
		tspSendHandle.removeCallbacks(runnable);
		dev.iState = mStatus;
		return RT_FAILED;
	}

	public int TSP_Reset(DEVICE dev, RetDataAPDU retAPDU) {
		// Sends the fixed 5-byte command "0000000000" through the normal exchange path.
		return TSP_Apdu(dev, "0000000000", retAPDU, 1);
	}

	/**
	 * Stops the link and drops the references to both handler threads.
	 */
	public void TSP_DestroyParams() {

		if (mChatService != null) {
			mChatService.stop();
		}

		if (mythread != null) {
			mythread = null;
		}

		if (Messagethread != null) {
			Messagethread = null;
		}
	}
}
