/*
 * Carries hex-string APDU commands to a Bluetooth LE peripheral through BluetoothLeService and
 * turns its notifications back into RetDataAPDU results. TSP_Open connects, discovers services and
 * enables notifications. TSP_Apdu hands the command to senddataNew, which frames it for the active
 * Feature_MD chip flag and writes it in 20-byte chunks, then polls nRet until the tspMessage
 * handler has reassembled a response. All timeouts count ticks of isWaitingTimes, which the
 * runnable raises every 100 ms on the tspWait thread. Expected call order is constructor,
 * TSP_Open, any number of TSP_Apdu calls, then TSP_Close or TSP_DestroyParams.
 */
package com.seltarix.tsp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.mpose.mac.DesEncrypt;
import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.CRC_Cal;
import com.seltarix.utils.Feature_MD;
import com.seltarix.utils.PubKeyTypes;
import com.seltarix.utils.PubUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class BleTsp implements PubKeyTypes,TspDataConstant {

	String TSP_TAG = "BLETSP";
	/**
	 * TSP_SENDDBG gates most of the logging below.
	 */
	boolean TSP_SENDDBG = true;
	boolean TSP_DECODEDBG = false;
	boolean TSP_COMMONDBG = false;
	boolean TSP_FILE_LOG = false;
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	/**
	 * These stay null until TSP_Open fills the ones that belong to the active chip flag; the
	 * others remain null.
	 */
	public UUID  UUID_CLIENT_RX_SERVICES_CONFIG = null;
	public UUID UUID_CLIENT_TX_SERVICES_CONFIG = null;
	public UUID  UUID_CLIENT_SERVICES_CONFIG = null;
	public UUID  UUID_CLIENT_TX_CHARACTERISTIC_CONFIG = null;
	public UUID UUID_CLIENT_TX2_CHARACTERISTIC_CONFIG = null;
	public UUID UUID_CLIENT_RX_CHARACTERISTIC_CONFIG = null;

	/**
	 * What-codes of messages that BluetoothLeService posts to MessageHandle, which getInstance
	 * receives in the constructor.
	 */
	public final static int MESSAGE_STATE_CHANGE = 1;
	public final static int MESSAGE_READ = 2;
	public final static int MESSAGE_WRITE = 3;
	public final static int MESSAGE_DEVICE_NAME = 4;
	public final static int MESSAGE_TOAST = 5;
	public final static int MESSAGE_SERVERICE_DISCOVERIED = 6;
	public final static int MESSAGE_BATTERY_READED = 7;
	
	/**
	 * mStatus is compared against STATE_DISCONNECTED in TSP_Apdu; TSP_Open waits for the literal
	 * value 3, which equals STATE_CONNECTED.
	 */
	private static final int STATE_DISCONNECTED = 0x0001;
	private static final int STATE_CONNECTING = 0x0002;
	private static final int STATE_CONNECTED = 0x0003;
	
	protected static final String TAG = "BLETSP";

	private String mDeviceAddress;
	/**
	 * Static, so every instance shares it, and each constructor call replaces it with the instance
	 * getInstance returns.
	 */
	private static BluetoothLeService mBluetoothLeService;
	private BluetoothGattService mBluetoothGattTxService;
	private BluetoothGattService mBluetoothGattRxService;
    private BluetoothGattService mBluetoothGattService;
	/**
	 * Static characteristics found by TSP_Open and used by senddataNew for every later write.
	 */
	private static BluetoothGattCharacteristic mTxCharacteristic = null;
	public  static BluetoothGattCharacteristic mTx2Characteristic = null;
	private static BluetoothGattCharacteristic mRxCharacteristic = null;
	
	/**
	 * Header size used by AdpuToDataCcid; the APDU bytes start at this offset.
	 */
	private final int BLEHEADER = 10;
	String strRcv = new String();
	String sendStr = new String();
	private HandlerThread mythread = null;
	private HandlerThread Messagethread = null;
	private HandlerThread writeThread = null;
	private Handler tspSendHandle = null;
	private Handler MessageHandle = null;
	private Handler tspWriteHandle = null;
	/**
	 * Written on the tspMessage thread and read by the polling loops of TSP_Open and TSP_Apdu,
	 * hence volatile.
	 */
	private volatile int mStatus = 0;
	private Context mContext = null;
	/**
	 * The message handler fills this shared buffer, and TSP_Apdu treats any nonzero nRet.SW as the
	 * signal that a response is complete; every copy into retData is checked with canCopy first.
	 */
	public RetDataAPDU nRet = new RetDataAPDU(); // return data;
	/**
	 * Counts 100 ms ticks since the runnable was last posted, so 60 ticks is roughly six seconds.
	 */
	private volatile int isWaitingTimes = 0;
	private volatile boolean isWaiting = false;
	private boolean isWriting = false;
	/**
	 * Holds arg1 of the last MESSAGE_WRITE.
	 */
	private static int mWriteStatus = 1;
	/**
	 * Largest chunk senddataNew writes at once; incoming notifications are also zero-padded to
	 * this size.
	 */
	private int BLE_PACKET_LEN = 20;
	/**
	 * BLE_APDU_LEN is the frame length read from a header packet and cur_apdu_len is how many
	 * bytes have been gathered; a new header is accepted only while the two are equal, and both
	 * are reset to 0 when a frame ends or is dropped.
	 */
	private static int BLE_APDU_LEN = 0;
	private static int cur_apdu_len = 0;
	private static int BLE_APDU_OFFSET = 0;
	/**
	 * Reassembly buffer, allocated when a frame's first packet arrives.
	 */
	private byte[] apdu_byte;

	private byte[] SendApduByte;
	long currenttime = 0;
	int nWaitCounter = 0;
	public static final String TERMINALPOWERON = "62000000000000000000";
	public static final String TERMINALPOWEROFF = "63000000000000000000";
	public static final String TERMINALATR = "3b808131fe15db";
	
	/**
	 * Framing bytes for the BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT mode: a notification starting with
	 * FLAG_START carries a frame header, and byte 1 equal to COMMANDCODE_PAY_PASSTHROUGH selects
	 * the passthrough response layout.
	 */
	byte COMMANDCODE_PAY_PASSTHROUGH = (byte) 0xb4;
	byte FLAG_START =111; //0x6f
	byte FLAG_END =(byte) 0x8f; 
	byte ACTION_CHECK = 0x70;
	private DEVICE bleDev = null;
	private Handler BleHandler = null;
	/**
	 * Set when the command is exactly "0000000000"; the next response in the
	 * BT_CHIP_NXP_PARAM_DEFAULT branch then reports SW 0x9000 and keeps all its bytes instead of
	 * splitting off a status word.
	 */
	private boolean resetFlag = false;
	private boolean workModeFlag = false;
	private int workModeChannel = 0 ;
	/**
	 * Set by MESSAGE_SERVERICE_DISCOVERIED and polled by TSP_Open after doDiscoverServices.
	 */
	private volatile boolean serviceDiscoveryFinished = false;
	/**
	 * Number of resends TSP_Apdu has made for the current command, capped at 3.
	 */
	private int iRepeatSendTimes = 0;
	
	/**
	 * Ticks the shared clock: while isWaiting holds it sleeps 100 ms and raises isWaitingTimes. It
	 * runs as one long task on the tspWait thread, so the loop ends only when isWaiting is cleared
	 * or the sleep is interrupted; removeCallbacks only drops a post that has not started yet.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			while (isWaiting) {
				try {
					HandlerThread.sleep(100);
				} catch (InterruptedException e) {
					isWaiting = false;
					e.printStackTrace();
				}
				if (TSP_SENDDBG) {
					LogManagerMiddWare.MiddAndTransV(TSP_TAG,"isWaitingTimes="+isWaitingTimes);
				}
				isWaitingTimes++;

			}
		}
	};
	
	/**
	 * Builds three HandlerThreads: tspWait runs the clock runnable, tspWrite gets its own handler,
	 * and tspMessage handles callbacks from BluetoothLeService. The service is fetched last, after
	 * MessageHandle exists, so it is never handed a null handler.
	 */
	public BleTsp(Context context,Handler mUIHandler) {
		
		if(TSP_SENDDBG)
			LogManagerMiddWare.MiddAndTransE(TAG, "BleTsp");
		
		BleHandler = mUIHandler;
		mContext = context;
		bleDev = new DEVICE();
		mythread = new HandlerThread("tspWait");
		mythread.start();
		tspSendHandle = new Handler(mythread.getLooper());
		writeThread = new HandlerThread("tspWrite");
		writeThread.start();
		tspWriteHandle = new Handler(writeThread.getLooper());
		Messagethread = new HandlerThread("tspMessage");
		Messagethread.start();
		MessageHandle = new Handler(Messagethread.getLooper()) {
			public void handleMessage(Message msg) {
				byte[] readBuf;
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					// arg1 becomes the shared connection state and goes on to the UI handler as
					// CONNECTION_CHANGE.
					mStatus = msg.arg1;
					BleHandler.obtainMessage(CONNECTION_CHANGE , mStatus,-1).sendToTarget();
					LogManagerMiddWare.MiddAndTransI(TAG, "BleTsp MESSAGE_STATE_CHANGE: mStatus="+mStatus);
					break;
				   
				case MESSAGE_SERVERICE_DISCOVERIED:
					// This flag is what ends TSP_Open's wait after service discovery.
					serviceDiscoveryFinished = true;
					break;
					
				case MESSAGE_BATTERY_READED:
					// Battery results pass through unchanged, with the same what-code, to the UI
					// handler.
					BleHandler.obtainMessage(msg.what,msg.obj).sendToTarget();
					break;
					
				case MESSAGE_READ:									
					readBuf = (byte[]) msg.obj;
					if (readBuf == null) {
						break;
					}
					// Padding short notifications to 20 bytes keeps the header reads and the fixed
					// 20-byte copies below inside the array.
					if (readBuf.length < BLE_PACKET_LEN) {
						readBuf = Arrays.copyOf(readBuf, BLE_PACKET_LEN);
					}
					String strPlain = null;
					if(Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT)
					{
						// Wrist framing: a header packet starts with FLAG_START and holds the
						// payload length little-endian in bytes 3 (low) and 4 (high); the whole
						// frame is that length plus 6. For example, bytes 3 and 4 of 0x0A and 0x00
						// give a length of 10 and a 16-byte frame.
						if((readBuf[0]&0xff) == FLAG_START) {
							// get the apdu len;
							if(cur_apdu_len == BLE_APDU_LEN) {
								// Read only while idle, so a continuation packet that happens to
								// begin with FLAG_START does not restart the frame.
								BLE_APDU_LEN = (readBuf[4]&0xff) * 256 + (readBuf[3] & 0xff);
								if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "BLE_APDU_LEN = " + BLE_APDU_LEN);
							}
						} 
						// No header has been seen, so the packet is dropped and handleMessage
						// returns without touching nRet.
						if (BLE_APDU_LEN == 0) {
							BLE_APDU_LEN = 0;
							cur_apdu_len = 0;
							return ;
						}
						// A frame of at most 20 bytes, meaning a length of 14 or less, completes
						// in this single packet.
						if (BLE_APDU_LEN <= (BLE_PACKET_LEN - 6)) {
							apdu_byte = new byte[BLE_APDU_LEN + 6];
							cur_apdu_len = BLE_APDU_LEN + 6;
							
							System.arraycopy(readBuf, 0, apdu_byte, 0, cur_apdu_len);

							// Passthrough copies BLE_APDU_LEN-1 bytes from offset 6, and the last
							// two of those become the status word: with a length of 5, four bytes
							// are copied, retDataLen ends at 2, and GetDeviceStateResponse reads
							// all 4. The length check of at least 3 guarantees those two status
							// bytes exist.
							if((apdu_byte[1]&0xff) == (COMMANDCODE_PAY_PASSTHROUGH&0xff)) {
								if (BLE_APDU_LEN < 3 || !canCopy(apdu_byte, 6, nRet.retData, 0, BLE_APDU_LEN-1)) {
									BLE_APDU_LEN = 0;
									cur_apdu_len = 0;
									break;
								}
								nRet.retDataLen = BLE_APDU_LEN-1;
								System.arraycopy(apdu_byte, 6, nRet.retData, 0, BLE_APDU_LEN-1);
								BLE_APDU_LEN = 0;
								cur_apdu_len = 0;
								nRet.retDataLen -= 2;
								nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
								if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","rec passthrough nRet.SW = " +nRet.SW);
								break;
							}
							else 
							{
								// Other commands return the raw frame, header included, and SW is
								// forced to 0x9001 so that TSP_Apdu still sees a nonzero result.
								if (!canCopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len)) {
									BLE_APDU_LEN = 0;
									cur_apdu_len = 0;
									break;
								}
								nRet.retDataLen = cur_apdu_len;
								System.arraycopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len);
								BLE_APDU_LEN = 0;
								cur_apdu_len = 0;
								nRet.SW = 0x9001;
								break;
							}
						}
						// First packet of a longer frame: all 20 bytes are stored in a buffer
						// sized for the full frame.
						if (cur_apdu_len == 0) {
							apdu_byte = new byte[BLE_APDU_LEN + 6];
							System.arraycopy(readBuf, 0, apdu_byte, 0, BLE_PACKET_LEN);
							cur_apdu_len += BLE_PACKET_LEN;
						} else {
							// The last packet copies only the bytes still missing. With a length
							// of 30 the frame is 36 bytes: the first packet gives 20, and the
							// second sees 16 remaining, copies them and completes.
							if( (BLE_APDU_LEN + 6 - cur_apdu_len) <= BLE_PACKET_LEN){
								// fill APDU data
								System.arraycopy(readBuf, 0, apdu_byte, cur_apdu_len, 
											BLE_APDU_LEN + 6 - cur_apdu_len);
								if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","rec apdu_byte = " +PubUtils.HexTostr(apdu_byte));
								if((apdu_byte[1]&0xff) == (COMMANDCODE_PAY_PASSTHROUGH&0xff)) {
									if (BLE_APDU_LEN < 3 || !canCopy(apdu_byte, 6, nRet.retData, 0, BLE_APDU_LEN-1)) {
										BLE_APDU_LEN = 0;
										cur_apdu_len = 0;
										break;
									}
									nRet.retDataLen = BLE_APDU_LEN-1;
									System.arraycopy(apdu_byte, 6, nRet.retData, 0, BLE_APDU_LEN-1);
									BLE_APDU_LEN = 0;
									cur_apdu_len = 0;
									nRet.retDataLen -= 2;
									nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
									if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","rec passthrough nRet.SW = " +nRet.SW);
									break;
								}
								else 
								{
									
									if (!canCopy(apdu_byte, 0, nRet.retData, 0, BLE_APDU_LEN + 6)) {
										BLE_APDU_LEN = 0;
										cur_apdu_len = 0;
										break;
									}
									nRet.retDataLen = BLE_APDU_LEN+6;
									if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","rec  apdu_byte len = " +nRet.retDataLen);
									System.arraycopy(apdu_byte, 0, nRet.retData, 0, BLE_APDU_LEN + 6);
									BLE_APDU_LEN = 0;
									cur_apdu_len = 0;
									nRet.SW = 0x9001;
									break;
								}
							}
							// Middle packets contribute a full 20 bytes. With a length of 50 the
							// frame of 56 bytes arrives as 20, 20 and then the final 16.
							System.arraycopy(readBuf, 0, apdu_byte, cur_apdu_len, BLE_PACKET_LEN);
							cur_apdu_len += BLE_PACKET_LEN;
						}
					}
					else if (Feature_MD.BT_CHIP_NXP_PARAM_DEFAULT) {
						// get the apdu len;
						if((readBuf[0]&0xff) == 0x52) {
							// NXP framing: a header packet has 0x52 in byte 0 and a big-endian
							// length in bytes 1 and 2, and the payload starts at byte 3, so up to
							// 17 payload bytes fit in one packet. For example, bytes 1 and 2 of
							// 0x00 and 0x0C give 12.
							if(cur_apdu_len == BLE_APDU_LEN) {
								BLE_APDU_LEN = (readBuf[1]&0xff) * 256 + (readBuf[2] & 0xff);
								if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "BLE_APDU_LEN = " + BLE_APDU_LEN);
							}
						} 

						if (BLE_APDU_LEN == 0) {
							BLE_APDU_LEN = 0;
							cur_apdu_len = 0;
							return ;
						}
						// deal with the apdu data;
						if (BLE_APDU_LEN <= (BLE_PACKET_LEN - 3)) {
							// we got the right data;
							apdu_byte = new byte[BLE_APDU_LEN];
							cur_apdu_len = BLE_APDU_LEN;
							//--get real APDU data----
							System.arraycopy(readBuf, 3, apdu_byte, 0, cur_apdu_len);
							//---decode apdu data----
						    if(bleDev.strSessionKey != null&&bleDev.strSessionKey.length() != 0)
						    {
								// When a session key is present, only a payload whose first byte
								// is 0x01 is decrypted and stored; any other payload leaves
								// nRet.SW at 0, so TSP_Apdu keeps waiting until its timeout.
								if(readBuf[3] == 0x01) {
									byte[] bData = new byte[cur_apdu_len-1];
									System.arraycopy(apdu_byte, 1, bData, 0, cur_apdu_len-1);
									strPlain = TSP_sessionProcess(PubUtils.HexTostr(bData) , bleDev.strSessionKey, false);
									if (strPlain == null || strPlain.length() < 4) {
										BLE_APDU_LEN = 0;
										cur_apdu_len = 0;
										break;
									}
									bData = PubUtils.StrToHex(strPlain);
									String buf =  strPlain.substring(0, 4);
									// The plaintext opens with its data length as four hex digits,
									// followed by the data itself; "0004" copies 4 bytes starting
									// at bData[2].
									int plainLen = Integer.parseInt(buf, 16);
									if (!canCopy(bData, 2, nRet.retData, 0, plainLen) || (!resetFlag && plainLen < 2)) {
										BLE_APDU_LEN = 0;
										cur_apdu_len = 0;
										break;
									}
									nRet.retDataLen = plainLen;
									System.arraycopy(bData, 2, nRet.retData, 0, nRet.retDataLen); // skip the 2-byte length header;
									// make sure receive 9000 here;
									if(resetFlag) {
										resetFlag = false;
										nRet.SW = 0x9000;
									} else {
										nRet.retDataLen -= 2;
										nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
									}
									if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransD("BLETSP", " nRet.SW111=" +nRet.SW );
									
								}
						    }
						    else
						    {
								if (!canCopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len) || (!resetFlag && cur_apdu_len < 2)) {
									BLE_APDU_LEN = 0;
									cur_apdu_len = 0;
									break;
								}
								nRet.retDataLen = cur_apdu_len;
								System.arraycopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len);
								if(resetFlag) {
									resetFlag = false;
									nRet.SW = 0x9000;
								} else {
									nRet.retDataLen -= 2;
									nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
								}
								if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransD("BLETSP", " nRet.SW000=" +nRet.SW );
							}
							// Any outcome of a single-packet frame, including an ignored one,
							// returns the reassembly state to idle.
							BLE_APDU_LEN = 0;
							cur_apdu_len = 0;
							break;
						}
						// Continuation packets carry no header, so the first packet supplies 17
						// payload bytes and each later one supplies 20. With a length of 40: 17,
						// then 23 remain, which is more than 20, so 20 more are copied to reach
						// 37; the next packet supplies the last 3.
						if (cur_apdu_len == 0) {
							apdu_byte = new byte[BLE_APDU_LEN];
							System.arraycopy(readBuf, 3, apdu_byte, 0, (BLE_PACKET_LEN - 3));
							cur_apdu_len += (BLE_PACKET_LEN - 3);
						} else {
							if( (BLE_APDU_LEN - cur_apdu_len) <= BLE_PACKET_LEN) {
								// fill APDU data
								System.arraycopy(readBuf, 0, apdu_byte, cur_apdu_len, 
										BLE_APDU_LEN - cur_apdu_len);
								cur_apdu_len = BLE_APDU_LEN;
									
								//---decode apdu data----
								if(bleDev.strSessionKey != null&&bleDev.strSessionKey.length() != 0)
							    {
									// The header has already been stripped here, so the encryption
									// marker sits at apdu_byte[0] rather than at readBuf[3].
									if(apdu_byte[0] == 0x01) {
										byte[] bData = new byte[cur_apdu_len-1];
										System.arraycopy(apdu_byte, 1, bData, 0, cur_apdu_len-1);
										strPlain = TSP_sessionProcess(PubUtils.HexTostr(bData) , bleDev.strSessionKey, false);
										if (strPlain == null || strPlain.length() < 4) {
											BLE_APDU_LEN = 0;
											cur_apdu_len = 0;
											break;
										}
										bData = PubUtils.StrToHex(strPlain);
										String buf =  strPlain.substring(0, 4);
										int plainLen = Integer.parseInt(buf, 16);
										if (!canCopy(bData, 2, nRet.retData, 0, plainLen) || (!resetFlag && plainLen < 2)) {
											BLE_APDU_LEN = 0;
											cur_apdu_len = 0;
											break;
										}
										nRet.retDataLen = plainLen;
										System.arraycopy(bData, 2, nRet.retData, 0, nRet.retDataLen); // skip the 2-byte length header;
										if(resetFlag) {
											resetFlag = false;
											nRet.SW = 0x9000;
										} else {
											nRet.retDataLen -= 2;
											nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
										}
									}
							    }
								else
							    {
									if (!canCopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len) || (!resetFlag && cur_apdu_len < 2)) {
										BLE_APDU_LEN = 0;
										cur_apdu_len = 0;
										break;
									}
									nRet.retDataLen = cur_apdu_len;
									System.arraycopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len);
									if(resetFlag) {
										resetFlag = false;
										nRet.SW = 0x9000;
									} else {
										nRet.retDataLen -= 2;
										nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
									}
								}
								
								BLE_APDU_LEN = 0;
								cur_apdu_len = 0;
								break;
							}
							System.arraycopy(readBuf, 0, apdu_byte, cur_apdu_len, BLE_PACKET_LEN);
							cur_apdu_len += BLE_PACKET_LEN;
						}
					
					}
					else if(Feature_MD.BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT)
					{
						
						// The BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT framing reads its header the same
						// way as the NXP branch but never decrypts.
						if((readBuf[0]&0xff) == 0x52) {
							if(cur_apdu_len == BLE_APDU_LEN) {
								BLE_APDU_LEN = (readBuf[1]&0xff) * 256 + (readBuf[2] & 0xff);
								if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "BLE_APDU_LEN = " + BLE_APDU_LEN);
							}
						} 

						if (BLE_APDU_LEN == 0) {
							BLE_APDU_LEN = 0;
							cur_apdu_len = 0;
							return ;
						}
	
						// deal with the apdu data;
						if (BLE_APDU_LEN <= (BLE_PACKET_LEN - 3)) {
							// we got the right data;
							apdu_byte = new byte[BLE_APDU_LEN];
							//--get real APDU data----
							if (BLE_APDU_LEN < 2 || !canCopy(readBuf, 3, nRet.retData, 0, BLE_APDU_LEN)) {
								BLE_APDU_LEN = 0;
								cur_apdu_len = 0;
								break;
							}
							// A single-packet payload goes straight from readBuf into nRet; the
							// length check of at least 2 guarantees the two status bytes.
							System.arraycopy(readBuf, 3, nRet.retData, 0, BLE_APDU_LEN);
							nRet.retDataLen = BLE_APDU_LEN;
							
							nRet.retDataLen -= 2;
							nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
							BLE_APDU_LEN = 0;
							cur_apdu_len = 0;
							break;
						}
						
						if (cur_apdu_len == 0) {
							apdu_byte = new byte[BLE_APDU_LEN];
							System.arraycopy(readBuf, 3, apdu_byte, 0, (BLE_PACKET_LEN - 3));
							cur_apdu_len += (BLE_PACKET_LEN - 3);
						} 
						else {
							if( (BLE_APDU_LEN - cur_apdu_len) <= BLE_PACKET_LEN) {
								// fill APDU data
								System.arraycopy(readBuf, 0, apdu_byte, cur_apdu_len, 
										BLE_APDU_LEN - cur_apdu_len);
								cur_apdu_len = BLE_APDU_LEN;
									
								// Once the frame is complete, the whole payload is copied and its
								// last two bytes become the status word.
								if (!canCopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len)) {
									BLE_APDU_LEN = 0;
									cur_apdu_len = 0;
									break;
								}
								nRet.retDataLen = cur_apdu_len;
								System.arraycopy(apdu_byte, 0, nRet.retData, 0, cur_apdu_len);
								nRet.retDataLen -= 2;
								nRet.SW = PubUtils.GetDeviceStateResponse(nRet.retData, nRet.retDataLen+2);
								
								BLE_APDU_LEN = 0;
								cur_apdu_len = 0;
								break;
	
							}
						
							System.arraycopy(readBuf, 0, apdu_byte, cur_apdu_len, BLE_PACKET_LEN);
							cur_apdu_len += BLE_PACKET_LEN;
						}
					}
					
					break;
					
				case MESSAGE_WRITE:
					// Records the write result reported by BluetoothLeService.
					mWriteStatus = msg.arg1;
					break;
					
					
				default:
					break;
				}
			}
		};
		mBluetoothLeService = BluetoothLeService.getInstance(mContext,MessageHandle);		
	}
	
    public boolean getBleDeviceBatteryLevel()
    {
    	return mBluetoothLeService.getBleDeviceBatteryLevel();
    }
	/**
	 * init bluetooth device
	 */
	public int TSP_Open(DEVICE dev)
	{
		// Connects and prepares the link, blocking the caller throughout. It waits up to 60 ticks
		// for mStatus to become 3, then for service discovery, and then, for each notification it
		// enables, until BluetoothLeService.desWriteFin is true. That last limit is 65 ticks
		// counted from the start of the call, so it covers the whole sequence. On success it
		// returns 0 after a one-second pause; a failure after connecting also disconnects and
		// closes the service.
		if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","TSP_Open");
		
		if (dev.bValid == false){
			
			return RT_DEVICE_INFO_INVALID;
		}
			
		 // The address passed to connect is taken from dev.strDeviceName.
		 mDeviceAddress = dev.strDeviceName;
		
		// The first matching chip flag picks the service and characteristic UUIDs that discovery
		// searches for below.
		if (Feature_MD.BT_CHIP_CC2640_PARAM_UNIPAY){
			UUID_CLIENT_RX_SERVICES_CONFIG = UUID
					.fromString("b80ef097-5332-482a-a0bb-795402319a2f");
			UUID_CLIENT_RX_CHARACTERISTIC_CONFIG = UUID
					.fromString("5712bd0c-6ffd-4890-ad1e-90a4c0f9ceec");
	
			UUID_CLIENT_TX_SERVICES_CONFIG = UUID
					.fromString("1193439d-c7cf-4494-83ce-7dc7079c7b3f");
	
			UUID_CLIENT_TX_CHARACTERISTIC_CONFIG = UUID
					.fromString("25ccb710-151b-4d8e-b328-38f3fb42dc2e");
		}
		
		else if(Feature_MD.BT_CHIP_CC2640_PARAM_DEFAULT){
			UUID_CLIENT_SERVICES_CONFIG = UUID
			 	.fromString("f000c0e0-0451-4000-b000-000000000000");

			UUID_CLIENT_TX_CHARACTERISTIC_CONFIG = UUID
			 	.fromString("f000c0e1-0451-4000-b000-000000000000");
			 
		}
		else if(Feature_MD.BT_CHIP_NXP_PARAM_DEFAULT||Feature_MD.BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT){
			 UUID_CLIENT_SERVICES_CONFIG = UUID
					 .fromString("0000fee9-0000-1000-8000-00805f9b34fb");

			 UUID_CLIENT_TX_CHARACTERISTIC_CONFIG = UUID
					 .fromString("d44bc439-abfd-45a2-b575-925416129600");
			 LogManagerMiddWare.MiddAndTransE("WYG", "UUID_CLIENT_SERVICES_CONFIG=1111" + UUID_CLIENT_SERVICES_CONFIG.toString());
		}
		else if(Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT){
			
			 UUID_CLIENT_SERVICES_CONFIG = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
	 
			 UUID_CLIENT_TX_CHARACTERISTIC_CONFIG = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
			 
			 UUID_CLIENT_TX2_CHARACTERISTIC_CONFIG = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
			 
		 }
		 
		// Connection is asynchronous; its outcome arrives as MESSAGE_STATE_CHANGE and updates
		// mStatus.
		mBluetoothLeService.connect(mDeviceAddress);
		
		dev.iInUse = 1;
		dev.iFlags = 1;
		dev.iRevered1 = 2; //蓝牙
		// bleDev now refers to the caller's object, so the session key that senddataNew loads
		// later is stored on it.
		bleDev = dev;
			
		isWaitingTimes = 0;
		isWaiting = true;
		serviceDiscoveryFinished = false;
		synchronized(tspSendHandle) {
			tspSendHandle.post(runnable);
		}
			
		// Spins without sleeping; it leaves only when the message thread sets mStatus to 3 or the
		// clock reaches 60 ticks.
		while (true) {
			
			if (mStatus == 3){
				break; 		
			}				

			if(isWaitingTimes>=60){
				if (TSP_SENDDBG) {
					LogManagerMiddWare.MiddAndTransE(TSP_TAG, "===isWaitingTimes="+isWaitingTimes);
				}
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mStatus;
				
				return RT_FAILED;
			}
			
		}
		
		
		if(mBluetoothLeService==null){
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "mBluetoothLeService is null");
		}
		
		mBluetoothLeService.doDiscoverServices();
		
		// Continues once discovery is reported or 60 ticks have passed, whichever comes first.
		while(!serviceDiscoveryFinished && isWaitingTimes<60)
		{
			
		}
		
		
		// In this mode one service holds the Tx characteristic, which is used both for writes and
		// for notifications.
		if(Feature_MD.BT_CHIP_CC2640_PARAM_DEFAULT)
		{
			List<BluetoothGattService> ServiceList = null;

			List<BluetoothGattCharacteristic> charaList = null;

			ServiceList = mBluetoothLeService.getSupportedGattServices();

			for (int m = 0; m < ServiceList.size(); m++) {

				if (ServiceList.get(m).getUuid()
						.equals(UUID_CLIENT_SERVICES_CONFIG)) {
					// UUId =
					// f000c0e0-0451-4000-b000-000000000000
					mBluetoothGattService = ServiceList.get(m);
					break;
				}

			}
			
			if (mBluetoothGattService == null) {
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mStatus;
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
				
				return RT_FAILED;
			}
			
			// get rx UUID
			charaList = mBluetoothGattService.getCharacteristics();

			int size = charaList.size();
			for (int k = 0; k < size; k++) {
				if (charaList.get(k).getUuid()
						.equals(UUID_CLIENT_TX_CHARACTERISTIC_CONFIG)) {
					// UUId =
					// f000c0e1-0451-4000-b000-000000000000;
					mTxCharacteristic = charaList.get(k);
					int TRxcharaProp = charaList.get(k).getProperties();

					if ((TRxcharaProp | 0x10) > 0) {

						// The flag is cleared before the request and then polled until
						// BluetoothLeService sets it.
						BluetoothLeService.desWriteFin = false;
						mBluetoothLeService
								.setCharacteristicNotification(
										charaList.get(k), true,
										charaList.get(k).getUuid());

						while (true) {
							if (BluetoothLeService.desWriteFin) {
								break;
							}

							if (isWaitingTimes > 65) {
								isWaiting = false;
								tspSendHandle.removeCallbacks(runnable);
								dev.iState = mStatus;
								mBluetoothLeService.disconnect();
								mBluetoothLeService.close();
								
								return RT_FAILED;
							}
						}
					}

					break;
				}
			}
			
			
		}
		else if(Feature_MD.BT_CHIP_CC2640_PARAM_UNIPAY)
		{
			List<BluetoothGattService> ServiceList = null;

			List<BluetoothGattCharacteristic> charaRxList = null;

			ServiceList = mBluetoothLeService.getSupportedGattServices();

			for (int m = 0; m < ServiceList.size(); m++) {
				if (ServiceList.get(m).getUuid().equals(UUID_CLIENT_RX_SERVICES_CONFIG)) {			
					mBluetoothGattRxService = ServiceList.get(m);
					break;
				}
			}
			
			
			if (mBluetoothGattRxService == null) {
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mStatus;
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
				
				return RT_FAILED;
			}

			charaRxList = mBluetoothGattRxService.getCharacteristics();
			int size = charaRxList.size();
			for (int k = 0; k < size; k++) {
				if (charaRxList.get(k).getUuid().equals(UUID_CLIENT_RX_CHARACTERISTIC_CONFIG))
				{
					
					mRxCharacteristic = charaRxList .get(k);
					int TRxcharaProp = charaRxList.get(k).getProperties();
					if ((TRxcharaProp | 0x10) > 0) {
						LogManagerMiddWare.MiddAndTransE("BLETSP", "enable notification k="+k+ "UUId="+charaRxList.get(k).getUuid());
						BluetoothLeService.desWriteFin = false;
						mBluetoothLeService.setCharacteristicNotification(
								charaRxList.get(k), true,
								charaRxList.get(k).getUuid());

						while (true) {
							if (BluetoothLeService.desWriteFin) {
								break;
							}
							if (isWaitingTimes > 65) {
								isWaiting = false;
								tspSendHandle.removeCallbacks(runnable);
								dev.iState = mStatus;
								mBluetoothLeService.disconnect();
								mBluetoothLeService.close();
								
								return RT_FAILED;
							}
						}// while
					}
					break;
				}
			}
			
			
			for (int m = 0; m < ServiceList.size(); m++) {

				if (ServiceList.get(m).getUuid().equals(UUID_CLIENT_TX_SERVICES_CONFIG)) 
				{			
					mBluetoothGattTxService = ServiceList.get(m);
					break;
				}
			}

			if (mBluetoothGattTxService == null) {
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mStatus;
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
				
				return RT_FAILED;
			}
			
			List<BluetoothGattCharacteristic> charaTxList = null;
			charaTxList = mBluetoothGattTxService.getCharacteristics();
			int size1 = charaTxList.size();
			for (int k = 0; k < size1; k++) {
				if (charaTxList.get(k).getUuid()
						.equals(UUID_CLIENT_TX_CHARACTERISTIC_CONFIG)) {
					mTxCharacteristic = charaTxList.get(k);
									
					break;
				}
			}
			
			
			
		}else if(Feature_MD.BT_CHIP_NXP_PARAM_DEFAULT||Feature_MD.BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT|| Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT)
		{
			  // All three modes share one service: the Tx characteristic is kept for writes, and
			  // every other characteristic has notifications enabled one at a time, each waiting
			  // for desWriteFin before the next. In wrist mode the Tx2 characteristic is also
			  // kept.
			  List<BluetoothGattService> ServiceList = null;			
			  List<BluetoothGattCharacteristic> charaList = null;
			  ServiceList = mBluetoothLeService.getSupportedGattServices();
			  for (int m = 0; m < ServiceList.size(); m++) 
			  {
				  if (ServiceList.get(m).getUuid()
						.equals(UUID_CLIENT_SERVICES_CONFIG)) 
				  {
					  mBluetoothGattService = ServiceList.get(m);
					  break;
				  }

			  }
			  if (mBluetoothGattService == null) {
				  isWaiting = false;
				  tspSendHandle.removeCallbacks(runnable);
				  dev.iState = mStatus;
				  mBluetoothLeService.disconnect();
				  mBluetoothLeService.close();
				
				  return RT_FAILED;
			  }		
			
			
				// get rx UUID
				charaList = mBluetoothGattService.getCharacteristics();

				int size = charaList.size();
				if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "charaList.size() =" + size);
				// A service with no characteristics is treated as a failed open.
				if(charaList.size()==0)
				{
					isWaiting = false;
					tspSendHandle.removeCallbacks(runnable);
					dev.iState = mStatus;
					mBluetoothLeService.disconnect();
					mBluetoothLeService.close();
					
					return RT_FAILED;
				}
				
				
				for (int k = 0; k < size; k++) {
					if (charaList.get(k).getUuid()
							.equals(UUID_CLIENT_TX_CHARACTERISTIC_CONFIG)) 
					{
						mTxCharacteristic = charaList.get(k);						
					}
					else
					{
						if(Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT)
						{
								if (charaList.get(k).getUuid().equals(UUID_CLIENT_TX2_CHARACTERISTIC_CONFIG)) 
								{
									mTx2Characteristic = charaList.get(k);							
								}
						}
						
						int TRxcharaProp = charaList.get(k).getProperties();

						// enable notification on every characteristic other than the Tx one
						if ((TRxcharaProp | 0x10) > 0) {

							if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "charaList K =" + k);
							BluetoothLeService.desWriteFin = false;
							mBluetoothLeService.setCharacteristicNotification(charaList.get(k), true, charaList.get(k).getUuid());

							while (true) {
								if (BluetoothLeService.desWriteFin) {
									break;
								}
								if (isWaitingTimes > 65) {
									isWaiting = false;
									tspSendHandle.removeCallbacks(runnable);
									dev.iState = mStatus;
									mBluetoothLeService.disconnect();
									mBluetoothLeService.close();
									
									return RT_FAILED;
								}
							}
						}
					}
				}

				
		}
	
		
		// Stops the clock so the runnable finishes, and records the final state on the caller's
		// device.
		isWaiting = false;
		tspSendHandle.removeCallbacks(runnable);
		dev.iState = mStatus;
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		return 0;
	}

	/**
	 * Close Blurtooth device
	 */

	public int TSP_Close(DEVICE dev)
	{		
		// Marks the device unused and disconnected, then disconnects and closes the service. The
		// stored session key is blanked under the same "SESSIONKEY" name that senddataNew reads,
		// so later NXP sends go out unencrypted until a key is stored again.
		if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","BLETSP_Close ");
		
		dev.iInUse = 0;
		mStatus = STATE_DISCONNECTED;
		dev.iState = mStatus;	
			
		mBluetoothLeService.disconnect();	
		mBluetoothLeService.close();
		
		String FILES_SESSIONKEY = "SESSIONKEY";
		BtSessionKey.writeFile(mContext, FILES_SESSIONKEY, "");
	
		return 0;
	}

	/**
	 * Pairing is not done here; both methods always return false.
	 */
	public boolean TSP_creatPair(String macAddr)
	{
		return false;
	}
	public boolean TSP_cancelPair(String macAddr)
	{
		return false;
	}

	/**
	 * send data
	 */
	public void senddataNew(String strCommand)
	{
		// Frames strCommand for the active chip flag and writes it to mTxCharacteristic. Chunks
		// are sent back to back with a short sleep before each, and no write result is awaited.
		if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   sendStr000 = " + strCommand);
		byte SendData[] = null;
		String sendStr = new String();
		int sendlen = 0;
		byte btKeyHeader[] = new byte[4];
		byte[] SendData1 = new byte[sendStr.length()/2];
		
			
		// The match ignores case; the flag changes how the next NXP response is parsed.
		if(strCommand.equalsIgnoreCase("0000000000"))
			resetFlag = true;
			
		// A command that already starts with FLAG_START and ends with FLAG_END is sent unchanged.
		// Otherwise it is shifted one byte to the right behind a leading zero byte, so "0102"
		// becomes {0x00, 0x01, 0x02}, and then wrapped by formatWristData.
		if(Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT)
		{	
		    sendStr = strCommand;
			SendData1 = PubUtils.StrToHex(sendStr);
			sendlen = sendStr.length()/2;
			
			if((SendData1[0]&0xff)==FLAG_START&&(SendData1[sendlen-1]&0xff)==(FLAG_END&0xff))
			{
				SendData = new byte[sendlen];	
				System.arraycopy(SendData1, 0, SendData, 0, sendlen);
			}
			else
			{
				SendData = new byte[sendlen+6+1];
				byte[] sendTemp = new byte[sendlen+1];
				
			    System.arraycopy(SendData1, 0, sendTemp, 1, sendlen);
			    SendData = PubUtils.formatWristData(FLAG_START, FLAG_END, COMMANDCODE_PAY_PASSTHROUGH, ACTION_CHECK, sendTemp);
			}
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   sendStr final = " + PubUtils.HexTostr(SendData));
		   
		}
		else if(Feature_MD.BT_CHIP_NXP_PARAM_DEFAULT)
		{						
			String FILES_SESSIONKEY = "SessonKey_file.txt";
			// The session key is reloaded from storage on every send; when one exists, the command
			// is encrypted by TSP_sessionProcess.
			bleDev.strSessionKey = BtSessionKey.readFile(mContext, "SESSIONKEY");
			LogManagerMiddWare.MiddAndTransV("BLETSP", "dev.strSessionKey set = " + (bleDev.strSessionKey != null && bleDev.strSessionKey.length() != 0));
			if(bleDev.strSessionKey != null&&bleDev.strSessionKey.length() != 0)
			{
				sendStr = TSP_sessionProcess(strCommand, bleDev.strSessionKey, true);	
			} else {
				sendStr = strCommand;
			}
			
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   sendStr111 = " + sendStr);
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   workModeChannel = " + workModeChannel);
			
			// header: tag, 2-byte length, xor check value
			sendlen = sendStr.length()/2;
			SendData1 = PubUtils.StrToHex(sendStr);
			
			// Header is 0x42, the length big-endian, then the XOR of all payload bytes: payload 01
			// 02 03 gives 42 00 03 00, because 1^2^3 is 0.
			btKeyHeader[0] = 0x42;
			btKeyHeader[1] = (byte)((sendlen >>8)&0xff);
			btKeyHeader[2] = (byte)(sendlen &0xff);
			btKeyHeader[3] = btDataVerifyValue(SendData1,0,sendStr.length()/2);
		    SendData = new byte[sendlen+4];
			System.arraycopy(btKeyHeader, 0, SendData, 0, 4);
			System.arraycopy(SendData1, 0, SendData, 4, sendStr.length()/2);
			
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   sendStr222 = " + PubUtils.HexTostr(SendData));
	
		}
		else if(Feature_MD.BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT)
		{
			sendStr = strCommand;
			SendData1 = PubUtils.StrToHex(sendStr);
			sendlen = sendStr.length()/2;
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   ssendlen= " + sendlen);
			// Frame is 0x41, the big-endian length, the payload and then a two-byte CRC, high byte
			// first, computed over everything before it. A 2-byte payload yields 7 bytes, with the
			// CRC taken over the first 5.
			btKeyHeader[0] = 0x41;
			btKeyHeader[1] = (byte)((sendlen >>8)&0xff);
			btKeyHeader[2] = (byte)(sendlen &0xff);
		    SendData = new byte[sendlen+3+2];
		    if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   SendData。length= " + SendData.length+"senddata1"+SendData1.length);
		    System.arraycopy(btKeyHeader, 0, SendData, 0, 3);
			System.arraycopy(SendData1, 0, SendData, 3, sendlen);
						
		    int  nCrcValue = CRC_Cal.CrcCompute(SendData, SendData.length - 2);
		    SendData[SendData.length - 2] = (byte) ((nCrcValue >> 8) & 0xFF);
		    SendData[SendData.length - 1] = (byte) (nCrcValue & 0xFF);
		    		    
		    if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "writeRunnable   sendStr222 = " + PubUtils.HexTostr(SendData));
		    
			
		}

		
		
		
		// Frames longer than 20 bytes are split: 45 bytes gives packNum 3, sent as 20, 20 and 5.
		// The pause before each chunk is 30 ms in wrist mode and 5 ms otherwise.
		sendlen = SendData.length;
		if (sendlen > BLE_PACKET_LEN){
			int packNum = sendlen/BLE_PACKET_LEN;
			
			if (sendlen%BLE_PACKET_LEN != 0) {
				packNum ++;
			}
			if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP", "packNUM = " + packNum);
			for (int i=0; i<packNum; i++){
				
				try {
					if(Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT)
					{
						Thread.sleep(30);
					}
					else {
						Thread.sleep(5);
						}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (i == packNum-1) { // last packet;
					
					byte tmp[] = new byte[sendlen-i*BLE_PACKET_LEN];
					System.arraycopy(SendData, i * BLE_PACKET_LEN, tmp,0, sendlen- i * BLE_PACKET_LEN);
					if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","[" + i + "] >>>" + PubUtils.HexTostr(tmp));
					mTxCharacteristic.setValue(tmp);
				} else {
					byte tmp[] = new byte[BLE_PACKET_LEN];
					System.arraycopy(SendData, i * BLE_PACKET_LEN, tmp,
							0, BLE_PACKET_LEN);
					if(TSP_SENDDBG) LogManagerMiddWare.MiddAndTransE("BLETSP","[" + i + "] >>>" + PubUtils.HexTostr(tmp));
					mTxCharacteristic.setValue(tmp);
				}
				mBluetoothLeService.writeCharacteristic(mTxCharacteristic);
			}
		}
		else {
			mTxCharacteristic.setValue(SendData);
			mBluetoothLeService.writeCharacteristic(mTxCharacteristic);
		}
		
		
		// In wrist mode every send ends with a single byte 0x03 written to the Tx2 characteristic.
		if(Feature_MD.BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT)
		{
			LogManagerMiddWare.MiddAndTransE("BLETSP","mTx2Characteristic="+mTx2Characteristic.getUuid());	
			
			mTx2Characteristic.setValue(new byte[] { (byte) 0x03});
			
			mBluetoothLeService.writeCharacteristic(mTx2Characteristic);
		}	

		
		
	}
	

	
	/**
	 * Builds a 10-byte header, plus APDU bytes for ordinary commands. Null gives a header that
	 * starts 0x62 and is otherwise zero; "reset" gives 0x6f with 0x10 in byte 8. Any other string
	 * gives 0x6f, the byte length little-endian in bytes 1 to 4, nPackNum in byte 8, and the APDU
	 * from byte 10: "0102" gives 6f 02 00 00 00 00 00 00 n 00 01 02.
	 */
	public byte[] AdpuToDataCcid(String Adpu, int nPackNum) {
		byte[] ccidCmd;
		byte[] ApduField;
		
		int type = 0;
		
		if (Adpu == null ) {
			type = 0;
		} else if(Adpu.equals("reset")) {
			type = 2;
		} else {
			type = 1;
		}
		if (type == 0 || 2 == type) {
			ccidCmd = new byte[BLEHEADER];
		} else {
 			ccidCmd = new byte[BLEHEADER + Adpu.length() / 2];
		}
		
		//Stores as little-endian format
		switch (type) {
		case 0:
			ccidCmd[0] = 0x62;					
			ccidCmd[1] = (byte) (0x0);
			ccidCmd[2] = (byte) (0x0);
			ccidCmd[3] = (byte) (0x0);
			ccidCmd[4] = (byte) (0x0);
			ccidCmd[5] = (byte) (0x0);
			ccidCmd[6] = (byte) (0x0);
			ccidCmd[7] = (byte) (0x0);
			ccidCmd[8] = (byte) 0;
			ccidCmd[9] = (byte) 0;
			
			break;
		case 1:
			ApduField =PubUtils.StrToHex(Adpu);
			long ulApduLen = Adpu.length() / 2;
			for (int i = 0; i < ApduField.length; i++) {
				ccidCmd[10 + i] = ApduField[i];
			}	
			
			ccidCmd[0] = (byte) 0x6f; //bulk message type				
			ccidCmd[1] = (byte) (ulApduLen);
			ccidCmd[2] = (byte) (ulApduLen >> 8);
			ccidCmd[3] = (byte) (ulApduLen >> 16);
			ccidCmd[4] = (byte) (ulApduLen >> 24);		
			ccidCmd[5] = (byte) (0x0);
			ccidCmd[6] = (byte) (0x0);
			ccidCmd[7] = (byte) (0x0);
			ccidCmd[8] = (byte) nPackNum;
			ccidCmd[9] = (byte) (0x0);
		
			break;
		case 2:
			ccidCmd[0] =(byte)0x6f; //bulk message type				
			ccidCmd[1] =(byte)(0x0);
			ccidCmd[2] =(byte)(0x0);
			ccidCmd[3] =(byte)(0x0);
			ccidCmd[4] =(byte)(0x0);		
			ccidCmd[5] =(byte)(0x0);
			ccidCmd[6] =(byte)(0x0);
			ccidCmd[7] =(byte)(0x0);
			ccidCmd[8] =(byte)0x10;
			ccidCmd[9] =(byte)(0x0);
		
		break;
		}
		return ccidCmd;
	}
	
	
	/**
	 * Sends one command and blocks until a response, a timeout or a disconnect. The shared nRet.SW
	 * and the reassembly counters are cleared before sending so that leftovers from the last
	 * exchange cannot complete this one. Returns 0 with the response copied into ret, RT_FAILED on
	 * timeout, or DEV_IS_DISCONNECT.
	 */
	public synchronized int TSP_Apdu(DEVICE dev, String strCommand, RetDataAPDU ret, int nTimeOut) {
		currenttime = System.currentTimeMillis();
		nRet.SW = 0;
		cur_apdu_len = 0;
		BLE_APDU_LEN = 0;
		
		sendStr = strCommand;
		bleDev = dev;
		isWriting = true;
		
		iRepeatSendTimes = 0;
		
		senddataNew(strCommand);
				
		// The clock starts only after the first send, so time spent writing is not counted against
		// the timeout.
		isWaitingTimes = 0;
		isWaiting = true;
		tspSendHandle.post(runnable);
		
		nWaitCounter = 0;
		
		// The limit is in 100 ms ticks. A caller timeout above 12 gives 10*(nTimeOut+5), so 20
		// becomes 250 ticks, about 25 s. Otherwise the first matching substring of the command
		// chooses the limit, and anything unmatched gets 50 ticks, about 5 s.
		if(nTimeOut > 12) {
			nWaitCounter = 10*(nTimeOut+5);
		} else
		{
			// These matches are case-sensitive, unlike the 80CE and 80C2 checks, which accept both
			// cases.
			if(strCommand.indexOf("7E4300000c")!=-1
				||strCommand.indexOf("7E400000")!=-1
				||strCommand.indexOf("7E4B0200")!=-1
				||strCommand.indexOf("7E41000011")!=-1
				) 
			{
				nWaitCounter = 300;
			}
			else if(strCommand.indexOf("00300000021E08")!=-1 ||strCommand.indexOf("00AF0000")!=-1
			 	||strCommand.indexOf("7E41000000")!=-1)
			{
				nWaitCounter = 350;
			}
			else if(strCommand.indexOf("7E418003")!=-1||strCommand.indexOf("7E418000")!=-1)
			{
				nWaitCounter = 600;
			}
			else if(strCommand.indexOf("80CE")!=-1||strCommand.indexOf("80ce")!=-1)
			{
				nWaitCounter = 600;
			}
			else if(strCommand.indexOf("80C2")!=-1||strCommand.indexOf("80c2")!=-1)
			{
				nWaitCounter = 300;
			}
			else
			{
				nWaitCounter = 50;
			}

		}
		
		while (true) {
			if ((isWaitingTimes >= nWaitCounter)) {
				if (TSP_SENDDBG) {
					LogManagerMiddWare.MiddAndTransE(TSP_TAG, "=== 111 isWaitingTimes=" + isWaitingTimes);
				}
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				dev.iState = mStatus;
				return RT_FAILED;
			}

			if (nRet.SW != 0) {
				//如果返回值是6A88或9401，重发
				if (((nRet.SW == 0x6A88) || (nRet.SW==0x9401)) && iRepeatSendTimes < 3) { 
					isWaitingTimes = 0;
					nRet.SW = 0;
					iRepeatSendTimes++;
					senddataNew(strCommand);
				} else {
					ret.SW = nRet.SW;
					ret.retDataLen = nRet.retDataLen;
					// Copies only retDataLen bytes, which excludes the two status bytes that most
					// parsers split off.
					System.arraycopy(nRet.retData, 0, ret.retData, 0, ret.retDataLen);
					
					dev.iState = mStatus;
					isWaiting = false;
					isWriting = false;
					tspSendHandle.removeCallbacks(runnable);
					if (TSP_SENDDBG) {
						String rcv = PubUtils.HexTostr(ret.retData, ret.retDataLen +2);
						LogManagerMiddWare.MiddAndTransE(TSP_TAG, "RcvStr=" + rcv);
					}
					// Elapsed time is measured from entry, so it includes any resends.
					ret.timer_ms = (int) (System.currentTimeMillis() - currenttime);
					if (TSP_SENDDBG) {
						LogManagerMiddWare.MiddAndTransE(TSP_TAG, "resume time="+ ret.timer_ms);
					}
					
					return 0;
				}
			}

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Checked after every poll, so a disconnect reported on the message thread ends the
			// wait early, with ret.SW set to -1.
			if (mStatus == STATE_DISCONNECTED) {
				LogManagerMiddWare.MiddAndTransE(TSP_TAG,"=== 111 mStatus = STATE_DISCONNECTED");
				ret.SW = -1;// 蓝牙设备可能已经断开
				dev.iState = mStatus;
				isWaiting = false;
				tspSendHandle.removeCallbacks(runnable);
				return DEV_IS_DISCONNECT;
			}
		}
		
	}

	/**
	 * Stops waiting for a response
	 */
	public int TSP_Reset(DEVICE dev, RetDataAPDU retAPDU) {
		// Stops the clock. With nWaitCounter at 0, a TSP_Apdu loop still running on another thread
		// passes its tick check on the next pass and returns RT_FAILED.
		isWaiting = false;		
		tspSendHandle.removeCallbacks(runnable);
		nWaitCounter = 0;
		
		return 0;
	
	}
	
	public void TSP_DestroyParams(){
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}
		// Tsp drops this instance after destroying it, so the loopers are not needed again.
		if (mythread != null) {
			mythread.quit();
			mythread = null;
		}
		if (Messagethread != null) {
			Messagethread.quit();
			Messagethread = null;
		}
		if (writeThread != null) {
			writeThread.quit();
			writeThread = null;
		}
		
	}

	/**
	 * Returns the DEVICE most recently given to TSP_Open or TSP_Apdu.
	 */
	public DEVICE TSP_GetDevState() {
		return bleDev;
	} 
	
	/**
	 * Encrypts (with a 2-byte length header and "01" prefix) or decrypts data with the session key
	 */ 
	private String TSP_sessionProcess(String strCommand, String strSessionKey , boolean encrypt) {
		// The length header counts bytes and is written as four hex digits, so a 5-byte command is
		// prefixed with "0005". Decryption returns the plaintext as is, and the callers parse that
		// same header themselves.
		DesEncrypt des = new DesEncrypt();
		
		if(encrypt) {
			int len = strCommand.length()/2;
			String strHead = PubUtils.PaddingHexintToString(len, 4);
			String strPlain = strHead + strCommand;
			
			String strEncoded = des.Des3EncryptOrDecyrpt(strPlain, strSessionKey, true);
			
			strEncoded = "01"+strEncoded;
			
			return strEncoded;
		} else {
			
			String strPlain = des.Des3EncryptOrDecyrpt(strCommand, strSessionKey, false);
			return strPlain;
			
		}
			
	}
	/**
	 * XORs len bytes starting at offest; a length of zero gives 0.
	 */
	private  byte btDataVerifyValue(byte[] cmddate,int offest,int len)
	{
		if(cmddate == null)
			return (Byte) null;
		byte result = 0;
		for (int i = 0; i < len; i++)
		{
			result ^= cmddate[i + offest];  
		}
		return result;
	}

	/**
	 * Checks the bounds before System.arraycopy so that a frame with a bad length is dropped
	 * instead of throwing on the message thread; comparing against src.length - srcPos avoids
	 * overflowing srcPos + length.
	 */
	private static boolean canCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length)
	{
		return src != null && dest != null && srcPos >= 0 && destPos >= 0 && length >= 0
				&& length <= src.length - srcPos && length <= dest.length - destPos;
	}
}
