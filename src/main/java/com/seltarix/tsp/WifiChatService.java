package com.seltarix.tsp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;

public class WifiChatService {
	/**
	 * A Throwable built during static initialisation has this class as its top stack frame, so
	 * this yields the fully qualified class name.
	 */
	private final static String CLASS_NAME = new Exception().getStackTrace()[0]
			.getClassName();
	private final static String TAG = "<" + CLASS_NAME + ">";
	private final static boolean WITHOUTHEADER = true;
	private Thread mThreadServer = null;
	private volatile boolean serverRuning = false;

	public int mState;

	Socket socket;
	OutputStream outStream;
	InputStream inStream;

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing

	public static final int STATE_CONNECTED = 3; // now connected to a remote

	private String serverIp = null;

	private final Handler mHandler;

	public static final int SERVICES_STARTED = 0;
	public static final int CLIENT_CONNECTED = 1;

	/**
	 * 20 * 30 * 1024 = 614400 bytes.
	 */
	private static final int MAX_AUDIO_DATA_LEN = 20 * 30 * 1024;
	private static final int MAX_COMMAND_NUMBER = 500;
	private static final int MAX_COMMAND_LENGTH = 256;
	private Context mContext;

	private String audioBuffer;

	String[] arrayData;

	public int mBusinessType = -1;

	public WifiChatService(Context context, Handler handler) {
		mState = STATE_NONE;
		mHandler = handler;
		mContext = context;
	}

	public WifiChatService(Context context) {
		mState = STATE_NONE;
		mHandler = null;
		mContext = context;
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * Set the current state of the chat connection
	 * 
	 * @param state
	 *            An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(WifiTsp.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public boolean connect() {
		try {
			// setState posts to mHandler, so any path reaching it needs the two-argument
			// constructor with a non-null handler.
			setState(STATE_CONNECTING);

			// The Socket constructor blocks until it connects or throws. On IOException this
			// method returns false with the state left at STATE_CONNECTING and no toast sent.
			socket = new Socket("192.168.137.248", 4000);
			if (socket == null) {
				connectionFailed();
				return false;
			}
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();

			// Both streams are assigned before start(), so the reader thread never wraps a null
			// stream.
			setState(STATE_CONNECTED);
			start();

			return true;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * serverRuning is set before the thread starts; write() returns 0 until it is true.
	 */
	private synchronized void start() {
		serverRuning = true;
		mThreadServer = new Thread(mcreateRunnable);
		mThreadServer.start();
	}

	private Runnable mcreateRunnable = new Runnable() {
		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			int readSize = 0;
			int packetlen = 0;
			DataInputStream mmInStream = new DataInputStream(inStream);
			while (serverRuning) {
				try {
					// A read returns whatever has arrived, up to 1024 bytes, so one message can
					// hold part of a reply or more than one.
					bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						// end of stream: the peer closed the connection
						connectionLost();
						break;
					}

					// Each message carries its own copy, since the next read overwrites the buffer.
					mHandler.obtainMessage(WifiTsp.MESSAGE_READ,bytes,-1,Arrays.copyOf(buffer, bytes)).sendToTarget();

				} catch (IOException e) {
					LogManagerMiddWare.MiddAndTransE(TAG, "disconnected " + e);
					readSize = 0;
					packetlen = 0;
					// after stop() the closed socket is no lost connection
					if (serverRuning) {
						connectionLost();
					}
					break;
				}
			}
		}
	};

	private int findFirstHeader(byte[] buffer) {
		int head = 0;
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == 0x80) {
				head = i;
				break;
			}
		}
		return head;
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		setState(STATE_LISTEN);

		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(WifiTsp.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(WifiTsp.TOAST, "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost() {
		setState(STATE_LISTEN);

		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(WifiTsp.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(WifiTsp.TOAST, "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * get local ip address
	 */
	private String getLocalIpAddress() {
		String localIp = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isSiteLocalAddress()) {
						localIp = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			LogManagerMiddWare.MiddAndTransE(TAG, "exception:" + ex.getMessage() + "\n");
			return null;
		}
		return localIp;
	}

	/**
	 * Returns 1 once the bytes are written, else 0 (not started, no socket, empty data or write
	 * error).
	 */
	public int write(byte[] data) {
		if (serverRuning == false) {
			return 0;
		} else {
			if (socket == null)
				return 0;
			if (data.length <= 0) {
				return 0;
			}

			try {
				DataOutputStream out = new DataOutputStream(outStream);
				out.write(data);
				mHandler.obtainMessage(WifiTsp.MESSAGE_WRITE, -1, -1, data)
						.sendToTarget();
				return 1;
			} catch (Exception e) {
				return 0;
			}

		}
	}

	/**
	 * writeBytes keeps only the low 8 bits of each char. Hex text such as "00A4" goes out as 4
	 * ASCII bytes, not 2 raw bytes.
	 */
	public int write(String data) {
		if (serverRuning == false) {
			return 0;
		} else {
			if (socket == null)
				return 0;
			if (data.length() <= 0) {
				return 0;
			}

			try {
				DataOutputStream out = new DataOutputStream(outStream);
				out.writeBytes(data);
				mHandler.obtainMessage(WifiTsp.MESSAGE_WRITE, -1, -1, data)
						.sendToTarget();
				return 1;
			} catch (Exception e) {
				return 0;
			}
		}
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		serverRuning = false;

		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (mThreadServer != null) {
			mThreadServer = null;
		}

		setState(STATE_NONE);
	}

	/**
	 * Left-pads with zeros to four characters, e.g. "7" -> "0007". Empty or 4+ character input is
	 * returned unchanged.
	 */
	public String format4CharLen(String inLen) {
		String tempLen = inLen;
		if (inLen.length() == 1) {
			tempLen = "000" + inLen;
		} else if (inLen.length() == 2) {
			tempLen = "00" + inLen;
		} else if (inLen.length() == 3) {
			tempLen = "0" + inLen;
		}
		return tempLen;
	}

	/**
	 * Hex digits are not padded per char, e.g. {'\n','A'} -> "a" + "41" = "a41", so the result
	 * cannot be split back into chars.
	 */
	public static String toHexString(char[] s) {
		String str = "";
		for (int i = 0; i < s.length; i++) {
			int ch = s[i];
			String hex = Integer.toHexString(ch);
			str = str + hex;
		}
		return str;
	}

}
