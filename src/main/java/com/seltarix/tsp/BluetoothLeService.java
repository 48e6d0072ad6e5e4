/*
 * Wraps one Android BluetoothGatt client as a process-wide singleton. Callers connect by address,
 * discover services, read, write and turn on notifications, and results come back as messages on
 * the Handler given to the first getInstance call rather than as return values. The GATT callback
 * turns connection changes, discovery, reads, notifications and write status into BleTsp message
 * codes, and mConnectionState and mWriteStatus hold the latest values it saw. The expected order
 * is connect, wait for the connected state message, doDiscoverServices, wait for the discovery
 * message, then look up services and characteristics to read, write or enable notifications.
 */
package com.seltarix.tsp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.utils.PubUtils;

import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeService {

	/**
	 * Element 0 of a freshly built stack trace is this class's static initializer, so this gives
	 * the fully qualified class name, which TAG wraps in angle brackets for log lines.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
    private static String TAG ="<"+ CLASS_NAME+">";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;
    private String lastAddress;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds one of the three local state constants below, not a BluetoothProfile value; it is sent
     * as arg1 of every MESSAGE_STATE_CHANGE message.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static BluetoothLeService mBluetoothLeService;
    /**
     * Last status passed to onCharacteristicWrite; it starts at 0, which equals
     * BluetoothGatt.GATT_SUCCESS, so getWriteStatus reports true before any write has completed.
     */
    private int mWriteStatus = 0;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    /**
     * Standard Bluetooth SIG Battery Service and Battery Level UUIDs; onCharacteristicRead uses
     * the second one to route a read to MESSAGE_BATTERY_READED instead of MESSAGE_READ.
     */
    public final static UUID BatteryServiceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public final static UUID BatteryCharacteristics = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private Handler mHandler;
    private Context mContext;

    /**
     * Gates most logging, but some lines log regardless, such as the write-status line and the hex
     * dump in onCharacteristicChanged.
     */
    boolean BLE_SERVICE_DBG = true;
    
  //获取BluetoothLeService的实例
    public static BluetoothLeService getInstance(Context context, Handler handle) {
		// The first caller's context and handler are kept for the life of the process; later calls
		// get the same object and their arguments are ignored, so every message goes to that first
		// handler.
		synchronized(context){
			if(mBluetoothLeService==null){
				mBluetoothLeService=new BluetoothLeService(context, handle);
			}
		}
		return mBluetoothLeService;
    }
    
  //回调函数
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
     //读描述符
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			// Marks the sequence started by setCharacteristicNotification as finished; it is
			// reached because onDescriptorWrite reads the descriptor back, and the flag is set
			// whatever the status.
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "onDescriptorRead    status:" + status);
			desWriteFin = true;
		}

		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		}
		//连接状态变化
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mGattCallback   connect status:" + status);
			// Only the connected and disconnected states are acted on; other states and the status
			// value are only logged. Each message carries the local constant, 3 for connected or 1
			// for disconnected, as arg1 and -1 as arg2.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				// 消息1：连接状态
				mHandler.obtainMessage(BleTsp.MESSAGE_STATE_CHANGE, mConnectionState, -1)
						.sendToTarget();
				if(BLE_SERVICE_DBG){
					LogManagerMiddWare.MiddAndTransE(TAG, "Connected to GATT server.");
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = STATE_DISCONNECTED;
				if(BLE_SERVICE_DBG){
					LogManagerMiddWare.MiddAndTransI(TAG, "BLEServer断开蓝牙:" + mConnectionState);
					LogManagerMiddWare.MiddAndTransE(TAG, "Disconnected from GATT server.");
				}
				mHandler.obtainMessage(BleTsp.MESSAGE_STATE_CHANGE, mConnectionState, -1)
						.sendToTarget();
			}
		}
	 //服务发现
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The discovery message is sent whatever the status, so the receiver has to check
			// getSupportedGattService itself, which gives null while the service cache is empty.
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mGattCallback Discovered");
			// 消息6：服务发现完成
			mHandler.obtainMessage(BleTsp.MESSAGE_SERVERICE_DISCOVERIED,
					mConnectionState, -1).sendToTarget();

		}
		//读特征
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mGattCallback onCharacteristicRead");
			// A successful battery level read posts its raw value array as obj; any other
			// successful read goes through dataUpdate as MESSAGE_READ, and failed reads post
			// nothing.
			if (status == BluetoothGatt.GATT_SUCCESS
					&& characteristic.getUuid().equals(BatteryCharacteristics)) {
				// 消息7：电池电量
				mHandler.obtainMessage(BleTsp.MESSAGE_BATTERY_READED,
						characteristic.getValue()).sendToTarget();
			} else if (status == BluetoothGatt.GATT_SUCCESS) {// 读数据
				dataUpdate(characteristic);
			}
		}
		//写描述符
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mGattCallback DescriptorWrite = " + status
					+ ", descriptor =" + descriptor.getUuid().toString());
			// Reading the descriptor back makes the stack call onDescriptorRead, which is where
			// the completion flag gets set.
			gatt.readDescriptor(descriptor);
		}
		//接收数据
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mGattCallback onCharacteristicChanged-----");
				// This check runs whether or not the debug flag is set, since only the log call
				// above it is under the flag.
				if ( characteristic.getValue() !=  null){
					LogManagerMiddWare.MiddAndTransE(TAG, PubUtils.HexTostr(characteristic.getValue()));
				}
			dataUpdate(characteristic);
		}
		//远程信号强度
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mGattCallback rssi = " + rssi);
		}
		//写char
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogManagerMiddWare.MiddAndTransE(TAG, "onCharacteristicWrite status =" + status);
			// The status is kept for getWriteStatus and also sent as arg1 of MESSAGE_WRITE, so a
			// receiver can test it against GATT_SUCCESS, which is 0.
			mWriteStatus = status;
			// 消息3：写结果
			mHandler.obtainMessage(BleTsp.MESSAGE_WRITE, mWriteStatus, -1)
					.sendToTarget();
		}

	};
	//数据更新
	private void dataUpdate(
			BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		if(BLE_SERVICE_DBG && data != null)
			LogManagerMiddWare.MiddAndTransE(TAG, "R = " + PubUtils.HexTostr(data, data.length));
		// Null or zero-length values are dropped; otherwise arg1 is the byte count and obj is the
		// array returned by getValue.
		if (data != null && data.length > 0) {
			// 消息2：收到数据
			mHandler.obtainMessage(BleTsp.MESSAGE_READ, data.length, -1,
					data).sendToTarget();
		}
	}

	/**
	 * Static and public so code elsewhere can poll it; onDescriptorRead sets it to true.
	 */
	public static boolean desWriteFin = false;
	private int flag = 0;
	
	private BluetoothLeService(Context context, Handler handle) {
		this.mContext = context;
		this.mHandler = handle;
		// The manager is looked up from the system service once here, and getAdapter is called on
		// it right after.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogManagerMiddWare.MiddAndTransE(TAG, "Unable to initialize BluetoothManager.");
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "Unable to obtain a BluetoothAdapter.");
		}
	}
	
	/**
	 * Returns false only for a missing adapter, a null address or a device that cannot be
	 * resolved; otherwise it returns true once the attempt has started, and the outcome arrives
	 * later as MESSAGE_STATE_CHANGE.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// The BluetoothDevice is cached per address, so repeating the same address reuses mDevice
		// without calling getRemoteDevice again.
		if (!address.equals(lastAddress)) {
			lastAddress = address;
			mDevice = mBluetoothAdapter.getRemoteDevice(address);
		}
		if (mDevice == null) {
			// Device not found. Unable to connect.
			return false;
		}
		// Each call opens a new BluetoothGatt, after closing the previous one.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		// With autoConnect false the stack makes a direct connection attempt instead of waiting in
		// the background for the device.
		mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		mConnectionState = BluetoothLeService.STATE_CONNECTING;
		// The connecting state is posted before any callback, so a receiver sees 2 first, then 3
		// or 1 when onConnectionStateChange fires.
		mHandler.obtainMessage(BleTsp.MESSAGE_STATE_CHANGE, mConnectionState, -1)
				.sendToTarget();
		if (mBluetoothGatt != null) {
			
			 if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG,
			"Trying to create a new connection.");
			mBluetoothGatt.connect();
		} else {
			 if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "mBluetoothGatt null.");
		}
		return true;
	}
  //断开连接
	public void disconnect() {
		// Keeps the BluetoothGatt object so connect or close can follow; the disconnected message
		// comes from the callback, not from here.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}
	
	//关闭连接
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		// Releases the GATT client; unlike disconnect, no state message follows from this call.
		mBluetoothGatt.close();
	}
	//写特征
	public void writeCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		// The caller must set the characteristic's value first; the boolean from
		// writeCharacteristic is not checked, so completion is known only through MESSAGE_WRITE or
		// getWriteStatus.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		LogManagerMiddWare.MiddAndTransE(TAG,"==== writeCharacteristic");
		
		flag=0;
		
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
	//获得电池信息
	public boolean getBleDeviceBatteryLevel() {
		// True only means a read was requested; the level arrives as MESSAGE_BATTERY_READED, and
		// any exception along the way gives false.
		try {
			// Gives false before service discovery has finished, because getSupportedGattService
			// returns null while the service cache is empty.
			BluetoothGattService mBatteryGattService = getSupportedGattService(BatteryServiceUUID); // 根据UUID取得电池服务
			if (mBatteryGattService == null) // 如果服务為null即表示BLE裝置並沒有
				return false; // support battery service
			// 如果有support則取BatteryCharacteristics(固定值)的char
			BluetoothGattCharacteristic batteryChar = mBatteryGattService.getCharacteristic(BatteryCharacteristics);
			if (batteryChar == null) // 如果電池特征為null即表示BLE裝置並沒有
				return false; // support battery level
			// 取得Battery Level
			mBluetoothLeService.readCharacteristic(batteryChar);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}
  //读特征
	public void readCharacteristic(
			BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}
  //安装特征通知
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled,
			UUID uuid) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		// A failed local registration is only logged and the descriptor is still written; local
		// registration lets onCharacteristicChanged fire, while the descriptor write asks the
		// device to send.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic,
				enabled))
			 if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "register notify fail !");
		// 0x2902 is the standard Client Characteristic Configuration descriptor.
		UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
		// 等待描述符可用, about a second at most
		int waits = 0;
		// Blocks the calling thread for up to 100 retries 10 ms apart, about one second; if the
		// descriptor is still missing, nothing is written.
		while (descriptor == null && waits++ < 100) {
			 if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "descriptor is null");
			descriptor = characteristic
					.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (descriptor != null) {
			// The disable value, two zero bytes, turns off both notifications and indications.
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			 if(BLE_SERVICE_DBG)
				LogManagerMiddWare.MiddAndTransE(TAG, "write descriptor");
			// Completion shows up as onDescriptorWrite, then the read-back, then desWriteFin.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}
  //获得服务缓存
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	public BluetoothGattService getSupportedGattService(final UUID uuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		// An empty list means discovery has not completed, so null comes back in that case as well
		// as when the UUID is not offered.
		if (mBluetoothGatt.getServices().size() != 0)
			return mBluetoothGatt.getService(uuid);
		else
			return null;
	}
	//搜索BLE服务
	public boolean doDiscoverServices() {
		// Precondition: connect has created the client; the boolean only says the request started,
		// and the result arrives through onServicesDiscovered.
		return mBluetoothGatt.discoverServices();
	}
	//获得远程信号状态
	public boolean getRssiVal() {
		if (mBluetoothGatt == null) {
			return false;
		}
		// True only means the RSSI read started; the value is logged in onReadRemoteRssi and not
		// forwarded to the handler.
		return mBluetoothGatt.readRemoteRssi();
	}
    // 最近一次写特征成功时返回true
	public boolean getWriteStatus() {
		if (mWriteStatus == BluetoothGatt.GATT_SUCCESS)
			return true;
		else
			return false;
	}
}
