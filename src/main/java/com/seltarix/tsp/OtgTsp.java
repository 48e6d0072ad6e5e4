/*
 * Drives a USB CCID card reader through the Android USB host API, turning hex APDU strings into
 * CCID blocks and parsing the replies into RetDataAPDU. The constructor registers a permission
 * receiver and starts a sender thread. enumerateDevice must run first so usbDevice is set.
 * TSP_Open then either opens the reader at once or asks for permission, and the receiver finishes
 * the opening once permission is granted. Each exchange splits across two threads: TSP_Apdu hands
 * the command to sendRunnable through the shared strSendCommand field, and meanwhile waits on the
 * bulk IN endpoint itself. TSP_DestroyParams releases everything.
 */
package com.seltarix.tsp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.PubKeyTypes;
import com.seltarix.utils.PubUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class OtgTsp implements TspDataConstant, PubKeyTypes {
	/**
	 * The stack trace of an exception built during static initialisation has this class as its top
	 * frame, so this yields the class's own fully qualified name.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String TAG = "<" + CLASS_NAME + ">";
	private final int VendorID = 5334;
	private Activity mActivity;
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint outEndpoint = null;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint intEndPoint;
	/**
	 * A private action string that ties the permission request in the constructor to the filter on
	 * mUsbReceiver; both must use the same value for the reply to arrive.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private PendingIntent pendingIntent;
	private Intent intent;
	public int Ret = 0;
	String strResult = "";
	public int CommandType;
	private HandlerThread mythread = null;
	private Handler tspSendHandle = null;

	/**
	 * The context must be an Activity or the cast throws. The receiver registered here stays
	 * registered until TSP_DestroyParams.
	 */
	public OtgTsp(Context context) {
		mActivity = (Activity) context;
		usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
		pendingIntent = PendingIntent.getBroadcast(mActivity, 0,
				new Intent(ACTION_USB_PERMISSION), 0);// 创建一个广播
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		mActivity.registerReceiver(mUsbReceiver, filter);

		// Every bulk OUT write runs on this thread's looper, so a write never blocks the caller
		// that is waiting for the reply.
		mythread = new HandlerThread("tspsender");
		mythread.start();
		tspSendHandle = new Handler(mythread.getLooper());
	}

	/**
	 * Reads one report from the interrupt endpoint on a new thread. It tries up to ten times and
	 * logs the first 50 characters of the reply. The result is only logged and is not returned.
	 */
	public void receive_data() {

		Thread thread1 = new Thread() {

			public void run() {
				String strMsg = "";

				int inMax = 300;

				Log.d(TAG, "inMax is " + inMax);
				ByteBuffer byteBuffer = ByteBuffer.allocate(inMax);
				UsbRequest usbRequest = new UsbRequest();

				RetDataAPDU ret = new RetDataAPDU();

				if (!usbRequest.initialize(connection, intEndPoint)) {

					Log.d("initialize ",
							"receive_data( ) usbRequest intEndPoint initialize fail");
				} else {
					Log.d("initialize ",
							"receive_data( ) usbRequest intEndPoint initialize OK");
				}

				int count = 0;
				while (count < 10) {
					if (!usbRequest.queue(byteBuffer, inMax)) {
						Log.d("queue ", "receive_data( ) usbRequest queue fail");
					} else {
						Log.d("queue ", "receive_data( )usbRequest queue OK");
					}
					if (connection.requestWait() == usbRequest) {
						Log.d("yfp ",
								"receive_data( ) connection.requestWait() == usbRequest");
						byte[] data = byteBuffer.array();

						strMsg = PubUtils.HexTostr(data);
						String str = strMsg.substring(0, 50);
						Log.d(TAG, "rawreceive_data( )  response  " + str);
						break;

					} else {
						count++;
						Log.d(TAG, "receive_data( ) count  " + count);
						continue;
					}
				}

			};
		};
		thread1.start();
	}

	/**
	 * Needs usbDevice from enumerateDevice. With permission already held, it opens the reader and
	 * sends a power-on block; passing a null command selects it.
	 */
	public int TSP_Open(DEVICE dev) {
		if (false == dev.bValid) {
			return RT_DEVICE_INFO_INVALID;
		}
		dev.iInUse = 0x1;
		dev.iFlags = 0x1;
		dev.iRevered1 = 0x2;
		RetDataAPDU ret = new RetDataAPDU();
		if (usbManager.hasPermission(usbDevice)) {
			findInterface();
			TSP_Apdu(dev, null, ret, 1);

		} else {
			// The request returns at once. The power-on exchange then happens later in
			// mUsbReceiver, so a return of 0 here does not mean the reader is open.
			usbManager.requestPermission(usbDevice, pendingIntent);
		}

		return 0;
	}

	/**
	 * Only clears the in-use flag; the USB connection and the claimed interface stay open.
	 */
	public int TSP_Close(DEVICE dev) {
		// 将 USB 连接状态设置为无效 （0x00000000）
		dev.iInUse = 0x0;
		return 0;
	}

	/**
	 * enumerate the usb; the last listed device becomes the current one
	 * @return false if no device is attached
	 */
	public boolean enumerateDevice() {

		try {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (deviceList.isEmpty()) {
				Log.d(TAG, "map is empty");
				return false;
			} else {
				Iterator<UsbDevice> iterator = deviceList.values().iterator();

				while (iterator.hasNext()) {
					UsbDevice localUsbDevice = iterator.next();

						Log.d(TAG, "vid: "+localUsbDevice.getVendorId()+"   pid:"+localUsbDevice.getProductId()+"   "+localUsbDevice.getDeviceName());
						Log.d(TAG, "device Id  "
								+ localUsbDevice.getDeviceId());
						Log.d(TAG, "device class  "
								+ localUsbDevice.getDeviceClass());
						Log.d(TAG, "device Protocol  "
								+ localUsbDevice.getDeviceProtocol());
						Log.d(TAG, "device sub class  "
								+ localUsbDevice.getDeviceSubclass());
						// There is no vendor or class filter, so every device is logged and each
						// one overwrites the last.
						usbDevice = localUsbDevice;


				}
				return true;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * The input is a CCID reply: a 10-byte header, then data, then two status bytes. Header bytes
	 * 1 to 4 hold the length little-endian, and the length includes the status word. Example:
	 * bytes 07 00 00 00 become hex "00000007", which gives 7 - 2 = 5 data bytes copied from offset
	 * 10, with the status at offsets 15 and 16.
	 */
	public String CcidToApdu(byte[] byCcidData, RetDataAPDU ret) {

		String strApduOutData = "";
		int iLen = 0;
		byte[] response = new byte[2];
		byte[] tempData = new byte[4];
		// Reversing the bytes turns the little-endian length into the big-endian order that the
		// hex parse expects.
		for (int i = 0; i < 4; i++) {
			tempData[3 - i] = byCcidData[1 + i];
			System.out.println(tempData[3 - i]);

		}
		String data = PubUtils.ByteArrayToHex(tempData);

		long lLen = Long.parseLong(data, 16) - 2;
		if (lLen < 0) {
			lLen = 0;
		}
		if (lLen > 290) {
			lLen = 290;
		}
		// With the 300-byte buffer from TSP_Apdu this limits the data to 300 - 12 = 288 bytes.
		// That leaves room for the header and the status bytes, so the copies below stay in
		// bounds.
		if (lLen > byCcidData.length - 12) {
			lLen = Math.max(0, byCcidData.length - 12);
		}
		iLen = (int) lLen;
		ret.retDataLen = iLen;
		Log.d(TAG, "ret.retDataLen is  " + ret.retDataLen);
		System.arraycopy(byCcidData, 10, ret.retData, 0, ret.retDataLen);

		for (int i = 0; i < 2; i++) {
			response[i] = byCcidData[10 + ret.retDataLen + i];
		}

		ret.SW = PubUtils.GetDeviceStateResponse(response, 2);
		Log.d(TAG, "ret.SW = " + ret.SW);

		return strApduOutData;

	}

	/**
	 * Builds a CCID message: a null APDU gives a bare 10-byte power-on header, and otherwise the
	 * header is followed by the APDU bytes. Example: "00A4040000" has 10 hex characters, so the
	 * block is 15 bytes long with bytes 1 to 4 set to 05 00 00 00.
	 */
	public byte[] AdpuToDataCcid(String Adpu) {

		byte[] ApduField;
		int type = 0;
		
		byte[] ccidData;
		if (Adpu == null) {
			type = 0;
		} else {
			type = 1;
		}
		if (type == 0) {
			ccidData = new byte[10];
		} else {
			// The string is assumed to be an even-length hex string; each pair of characters
			// becomes one payload byte.
			ccidData = new byte[10 + Adpu.length() / 2];
		}
		Log.d(TAG, "Apdu data is " + Adpu);
		switch (type) {
		case 0:
			Log.d(TAG, "Command type is icc Power On");
			ccidData[0] = 0x62;
			ccidData[1] = 0x00;
			ccidData[2] = 0x00;
			ccidData[3] = 0x00;
			ccidData[4] = 0x00;
			ccidData[5] = 0x00;
			ccidData[6] = 0x00;
			ccidData[7] = 0x00;
			ccidData[8] = 0x00;
			ccidData[9] = 0x00;
			break;
		case 1:
			Log.d(TAG, "Command type is PC_RDR_XfrBlock");
			ApduField = PubUtils.StrToHex(Adpu);
			long ulApduLen = Adpu.length() / 2;
			for (int cou = 0; cou < ApduField.length; cou++) {
				ccidData[10 + cou] = ApduField[cou];
			}
			ccidData[0] = 0x6F;
			// The length is written little-endian, the byte order CcidToApdu reads back.
			ccidData[1] = (byte) ulApduLen;
			ccidData[2] = (byte) (ulApduLen >> 8);
			ccidData[3] = (byte) (ulApduLen >> 16);
			ccidData[4] = (byte) (ulApduLen >> 24);
			ccidData[5] = 0x0;
			ccidData[6] = 0x0;
			ccidData[7] = 0x0;
			ccidData[8] = 0x0;
			ccidData[9] = 0x0;

			break;

		default:
			break;
		}

		return ccidData;
	}

	/**
	 * Keeps the last interface of the smart-card class, then takes the bulk OUT, bulk IN and
	 * interrupt IN endpoints from it. If no such interface exists, connection stays null and
	 * TSP_Apdu returns 1.
	 */
	private void findInterface() {
		boolean bFind = false;
		int i;
		Log.d(TAG,
				"Interface count "
						+ Integer.toString(usbDevice.getInterfaceCount()));
		for (i = 0; i < usbDevice.getInterfaceCount(); i++) {
			// 只支持 CCID 设备（接口类 0x0B）
			UsbInterface intf = usbDevice.getInterface(i);
			Log.d(TAG, "usbInterface is " + intf.getClass().toString());
			Log.d(TAG, "Id is " + Integer.toString(intf.getId()));

			Log.d(TAG,
					"Interface class is "
							+ Integer.toString(intf.getInterfaceClass()));
			Log.d(TAG,
					"Interface sub class is "
							+ Integer.toString(intf.getInterfaceSubclass()));

			Log.d(TAG, Integer.toString(intf.getInterfaceProtocol()));

			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
				// 保存设备接口
				Log.d(TAG, "Find My HB CCID device ");
				bFind = true;
				usbInterface = intf;
			} else {
				Log.d(TAG, "My HB CCID device not found ");
			}
		}

		if (bFind == false) {
			Log.d(TAG, "Not find my device ");
		}

		else {
			int endPointCount = usbInterface.getEndpointCount();
			for (int j = 0; j < endPointCount; j++) {
				Log.d(TAG, "k = " + Integer.toString(j));
				UsbEndpoint localUsbEndpoint = usbInterface.getEndpoint(j);
				Log.d(TAG, "Type " + localUsbEndpoint.getType());
				Log.d(TAG, "direction " + localUsbEndpoint.getDirection());
				Log.d(TAG, "Attribute " + localUsbEndpoint.getAttributes());
				Log.d(TAG, "Address  " + localUsbEndpoint.getAddress());
				Log.d(TAG, "Interval  " + localUsbEndpoint.getInterval());
				Log.d(TAG, "Max  "
						+ localUsbEndpoint.getMaxPacketSize());
				Log.d(TAG, "Class  "
						+ localUsbEndpoint.getClass());
				if (localUsbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					if (localUsbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						Log.d(TAG, "outEndpoint ready");
						outEndpoint = localUsbEndpoint;
					}

				} else if (localUsbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
					if (localUsbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						Log.d(TAG, "inEndpoint ready");
						inEndpoint = localUsbEndpoint;
					} else if (localUsbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
						Log.d(TAG, "intEndPoint ready");
						intEndPoint = localUsbEndpoint;
					}
				}

			}

			connection = usbManager.openDevice(usbDevice);
			if (connection == null){
				Log.e(TAG, "usbManager openDevice fail");
				return;
			}
				


			Log.d(TAG, "usbDevice" + usbDevice.toString());

			// With force true, the platform detaches any kernel driver first. A failed claim is
			// only logged, and connection stays set.
			if(connection.claimInterface(usbInterface, true)) {
				Log.d(TAG, "claimInterface ok");
			} else {
				Log.e(TAG, "claimInterface fail");
			}

			Log.d(TAG, "usbInterface" + usbInterface.toString());

		}

	}

	// ***************TSP_Apdu API*******************************
	public String strSendCommand = "";

	/**
	 * Returns 1 if there is no connection or ten waits pass without this request, and 0 otherwise.
	 * With a null command the reply is only logged and ret is not filled.
	 */
	public int TSP_Apdu(DEVICE dev, String strCommand, RetDataAPDU ret,
			int nTimeOut) {

		String strMsg = "";
		boolean bFind = false;

		strSendCommand = strCommand;
		if (connection == null) {
			// no CCID interface was found, or it could not be opened
			return 1;
		}

		int inMax = 300;

		Log.d(TAG, "inMax is " + inMax);
		ByteBuffer byteBuffer = ByteBuffer.allocate(inMax);
		UsbRequest usbRequest = new UsbRequest();

		// Posting before the read is queued lets the write run on the sender thread while this
		// thread blocks in requestWait.
		tspSendHandle.post(sendRunnable);

		if (!usbRequest.initialize(connection, inEndpoint)) {

			Log.e(TAG, "initialize usbRequest inEndpoint initialize fail");
		} else {
			Log.d(TAG, "initialize usbRequest inEndpoint initialize OK");
		}

		int count = 0;

		while (count < 10) {
			if (!usbRequest.queue(byteBuffer, inMax)) {
				Log.e(TAG, "usbRequest queue fail");
			} else {
				Log.d(TAG, "usbRequest queue OK");
			}
			// requestWait returns whichever request on this connection finishes first; any other
			// request counts as one of the ten tries.
			if (connection.requestWait() == usbRequest) {
				Log.d(TAG, "connection.requestWait() == usbRequest");
				byte[] rawdata = byteBuffer.array();
				strMsg = PubUtils.HexTostr(rawdata);
				Log.d(TAG, "raw response  " + strMsg);

				if (strCommand != null) {
					strMsg = CcidToApdu(rawdata, ret);
				}

				break;

			} else {
				count++;
				Log.d(TAG, "count  " + count);
				continue;
			}
		}

		if(count >= 10) {
			return 1;
		}

		// Drops the send if it is still waiting in the queue.
		tspSendHandle.removeCallbacks(sendRunnable);

		return 0;
	}
	

	/**
	 * Reads strSendCommand when it runs, so it sends whatever command the last TSP_Apdu call
	 * stored.
	 */
	Runnable sendRunnable = new Runnable() {

		@Override
		public void run() {
			String strMsg = "";
			byte[] sendData = AdpuToDataCcid(strSendCommand);

			strMsg = PubUtils.HexTostr(sendData);
			Log.d(TAG, "Apdu to send is   " + strMsg);

			// Waits up to 3000 ms. The returned byte count, or a negative value on failure, is
			// only logged.
			int out = connection.bulkTransfer(outEndpoint, sendData,
					sendData.length, 3000);
			
			Log.d(TAG, "out:" + out);
		}
	};

	/**
	 * Sends "0000000000" as a five-byte XfrBlock payload, not as a power-on block, because the
	 * string is not null.
	 */
	public int TSP_Reset(DEVICE dev, RetDataAPDU retAPDU) {

		return TSP_Apdu(dev, "0000000000", retAPDU, 1);

	}

	/**
	 * After this, connection is null, so any later TSP_Apdu call returns 1 straight away.
	 */
	public void TSP_DestroyParams() {

		if (mUsbReceiver != null){
			mActivity.unregisterReceiver(mUsbReceiver);
		}
		
		Log.d(TAG,"TSP_DestroyParams  before connection!=null ");
		if(connection != null){
			
			Log.d(TAG,"TSP_DestroyParams  connection!=null ");
			synchronized(connection) {
				connection.releaseInterface(usbInterface);
				connection.close();
				
				connection = null;
				outEndpoint = null;
				inEndpoint = null;
				usbInterface = null;
				usbDevice = null;
			}
		}

	}

	/**
	 * Runs when the permission dialog is answered. The extra replaces usbDevice, and on a grant
	 * the reader is opened here.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG,"action ="+action);
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							Log.d(TAG, "Recevie intent,start thread3");
							// dev stays null; TSP_Apdu as shown never reads it.
							final DEVICE dev = null;
							final RetDataAPDU ret = new RetDataAPDU();
							findInterface();
							// the first exchange waits on the device, so it runs off this thread
							new Thread(new Runnable() {
								public void run() {
									TSP_Apdu(dev, null, ret, 1);
								}
							}).start();
						}
					} else {

						Log.d(TAG, "deniedpermission denied for device "
								+ usbDevice);
					}
				}

			}

		}
	};

}
