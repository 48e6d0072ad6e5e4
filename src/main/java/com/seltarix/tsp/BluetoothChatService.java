/*
 * Holds one RFCOMM link to a reader. connect starts a ConnectThread that connects, stores the
 * socket and output stream, and then reads frames on the same thread, while write sends on the
 * caller's thread. Each connect or stop clears mConnectThread, so an older thread that finishes or
 * fails later sees it is no longer current and leaves state and socket alone. All state changes
 * and frames reach the app only as messages on mHandler.
 */
package com.seltarix.tsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * RFCOMM link to the reader. Each whole frame read (55 AA, then 8 + the big-endian length in
 * bytes 3-4) goes to the handler as MESSAGE_READ in an array of its own.
 */
public class BluetoothChatService {
	private final static String CLASS_NAME = new Exception().getStackTrace()[0]
			.getClassName();
	private final static String TAG = "<" + CLASS_NAME + ">";

	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
	public static final int STATE_CONNECTED = 3; // now connected to a remote

	// Read by BthTsp from other threads
	public volatile int mState;

	private final Handler mHandler;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private ConnectThread mConnectThread;

	public BluetoothChatService(Context context, Handler handler) {
		mState = STATE_NONE;
		mHandler = handler;
	}

	/**
	 * Set the current state and give it to the handler.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(BthTsp.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * STATE_CONNECTING is set before this returns; the socket connects and reads on a thread of
	 * its own.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Closing first also clears mConnectThread, which makes any earlier thread stale before
		// the new one starts.
		closeSocket();
		setState(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	public synchronized void write(byte[] data) {
		// Data sent before the link is up, or after it drops, is discarded without any error; a
		// failed write is only logged.
		if (mState != STATE_CONNECTED || mOutStream == null) {
			return;
		}
		try {
			mOutStream.write(data);
			mOutStream.flush();
		} catch (IOException e) {
			LogManagerMiddWare.MiddAndTransE(TAG, "write failed " + e);
		}
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		// Closing the socket makes the reading thread's read throw; since mConnectThread is
		// already null, that thread reports nothing.
		closeSocket();
		setState(STATE_NONE);
	}

	private void closeSocket() {
		// Clearing the thread reference is what marks a running thread as stale for
		// connectionFailed and ConnectThread.run.
		mConnectThread = null;
		mOutStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				LogManagerMiddWare.MiddAndTransE(TAG, "close failed " + e);
			}
			mSocket = null;
		}
	}

	/**
	 * A thread that is no longer the current one ends without touching the state.
	 */
	private synchronized void connectionFailed(ConnectThread thread, String text) {
		// Only the current thread's failure closes the link and sends the toast, so a stopped or
		// replaced connection ends silently.
		if (thread != mConnectThread) {
			return;
		}
		closeSocket();
		setState(STATE_NONE);
		Message msg = mHandler.obtainMessage(BthTsp.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(BthTsp.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			InputStream in;
			try {
				BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// Blocks outside the lock, so connect and stop stay callable while a connection is
				// being made.
				socket.connect();
				synchronized (BluetoothChatService.this) {
					// A stop or new connect during the blocking connect makes this socket
					// unwanted, so it is closed here instead of replacing the current one.
					if (this != mConnectThread) {
						socket.close();
						return;
					}
					mSocket = socket;
					mOutStream = socket.getOutputStream();
					in = socket.getInputStream();
					mHandler.obtainMessage(BthTsp.MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
					// mState follows the message, so BthTsp has its state before TSP_Open returns
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mConnectThread == ConnectThread.this) {
								mState = STATE_CONNECTED;
							}
						}
					});
				}
			} catch (IOException e) {
				LogManagerMiddWare.MiddAndTransE(TAG, "connect failed " + e);
				connectionFailed(this, "Unable to connect device");
				return;
			}
			readFrames(in);
		}

		private void readFrames(InputStream in) {
			// Room for the largest possible frame: 8 bytes plus a 16-bit length of 0xffff.
			byte[] frame = new byte[8 + 0xffff];
			int have = 0;
			try {
				while (true) {
					int n = in.read(frame, have, frame.length - have);
					if (n < 0) {
						throw new IOException("end of stream");
					}
					have += n;
					// Whole frames are handed on and any partial frame is moved to the front, so
					// the next read appends to it.
					have = dispatchFrames(frame, have);
				}
			} catch (IOException e) {
				LogManagerMiddWare.MiddAndTransE(TAG, "disconnected " + e);
				connectionFailed(this, "Device connection was lost");
			}
		}

		/**
		 * Sends every whole frame in buf and returns how many bytes are left over.
		 */
		private int dispatchFrames(byte[] buf, int have) {
			int start = 0;
			while (true) {
				// Skips bytes until 55 AA; at most the last byte is kept when no header is found,
				// as it may be the header's first byte.
				while (start + 1 < have && !(buf[start] == BthTsp.MPOS_HEADER_BEGIN_TAG1
						&& buf[start + 1] == BthTsp.MPOS_HEADER_BEGIN_TAG2)) {
					start++;
				}
				// Five bytes are needed before the length in bytes 3 and 4 can be read.
				if (have - start < 5) {
					break;
				}
				// For bytes 3 and 4 of 00 10 the frame is 8 + 16 = 24 bytes long.
				int len = 8 + (((buf[start + 3] & 0xff) << 8) | (buf[start + 4] & 0xff));
				if (have - start < len) {
					break;
				}
				// Each frame gets its own array because buf is reused by the next read while the
				// handler still holds the message.
				byte[] one = new byte[len];
				System.arraycopy(buf, start, one, 0, len);
				mHandler.obtainMessage(BthTsp.MESSAGE_READ, len, -1, one).sendToTarget();
				start += len;
			}
			// Junk before a header is dropped here along with the sent frames.
			System.arraycopy(buf, start, buf, 0, have - start);
			return have - start;
		}
	}
}
