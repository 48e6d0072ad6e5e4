/*
 * Routes device operations to one of six transport objects, chosen by DEVICE.iType. InitialzeTsp
 * creates the transport for a type when its field is null and stores it. OpenDevice, SendData,
 * Reset and CloseDevice then forward to that stored object, while DestroyParams and RemoveRunnable
 * release it and set the field to null. Ret keeps the most recent status and is returned for types
 * a method does not handle. The audio-only methods call audiotsp directly and need it to have been
 * created.
 */
package com.seltarix.tsp;

import android.content.Context;
import android.os.Handler;

import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.PubKeyTypes;

public class Tsp implements PubKeyTypes,TspDataConstant{
	public int Ret = -1;
	public BthTsp bthtsp = null;
	public BleTsp bletsp = null;
	public AudioTsp audiotsp = null;
	public OtgTsp otgtsp = null;
	public WifiTsp wifitsp = null;
	public NFCTsp nfctsp = null;
	/**
	 * Reads the class name from the stack trace of an Exception created during static
	 * initialisation.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String TAG = "<" + CLASS_NAME + ">";
	
	/**
	 * An existing transport is reused rather than replaced. An unknown iType returns false.
	 */
	public boolean InitialzeTsp(DEVICE dev, int iVendor, Context context,Handler mUIHandler){
		
		if(dev.iType == UK_AUDIOKEYID){
			if(audiotsp == null){
				audiotsp = new AudioTsp(context);
				if(audiotsp == null){
			    	return false;
			    }
			}
		}else if(dev.iType == UK_BTHKEYID){
			if(bthtsp == null){
				bthtsp = new BthTsp(context,dev,mUIHandler);
				if(bthtsp == null){
			    	return false;
			    }
			}
		} else if (dev.iType == UK_BLEKEYID) {
			if (bletsp == null) {
				bletsp = new BleTsp(context, mUIHandler);
				if (bletsp == null) {
					return false;
				}
			}
		} else if(dev.iType == UK_OTGKEYID){
			if(otgtsp == null){
				otgtsp = new OtgTsp(context);
				if(otgtsp == null){
					return false;
				}
				// If enumeration fails, otgtsp is dropped, so a later call enumerates again.
				if(!otgtsp.enumerateDevice()){
					otgtsp = null;
					return false;
				}
			}
		} else if(dev.iType == UK_WIFIKEYID){
			if(wifitsp == null){
				wifitsp = new WifiTsp(context);
				if(wifitsp == null){
					return false;
				}
			}
		} else if(dev.iType == UK_NFCKEYID){
			if(nfctsp == null){
				nfctsp = new NFCTsp(context);
				if(nfctsp == null){
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	public void FinializeTsp(){
	}
	
	/**
	 * Returns false when no BLE transport exists; otherwise returns the BLE transport's result.
	 */
	public boolean getBleDeviceBatteryLevel() {
		if (bletsp == null)
			return false;
		else
			return bletsp.getBleDeviceBatteryLevel();
	}
	
	//Enumerate
	public int EnumDevices(DEVICE[] devList){
		// Fills every slot with a new DEVICE, marks slot 0 as Bluetooth classic and slot 1 as BLE,
		// and always returns 0. devList needs at least two slots.
		for(int i = 0; i<devList.length;i++){
			devList[i] = new DEVICE();
		}
		
		//BLE AND BT
		devList[1].iType = UK_BLEKEYID;
		devList[1].bValid = true;
		devList[0].iType = UK_BTHKEYID;
		devList[0].bValid = true;
		
		return 0;
	}
	
	/**
	 * The matching transport must already exist from InitialzeTsp, or the call throws
	 * NullPointerException; only UK_BTHKEYID returns -1 instead. An unmatched iType returns the last
	 * Ret.
	 */
	public int OpenDevice(DEVICE dev, int times){
		if(dev.iType == UK_AUDIOKEYID){
			Ret = audiotsp.TSP_Open(dev);
		}else if(dev.iType == UK_BTHKEYID){
			if(bthtsp == null){
				return -1;
			}
			// Only the Bluetooth classic transport receives the times argument.
			Ret = bthtsp.TSP_Open(dev, times);
		}else if(dev.iType == UK_OTGKEYID){
			Ret = otgtsp.TSP_Open(dev);
		}else if(dev.iType == UK_WIFIKEYID){
			Ret = wifitsp.TSP_Open(dev);
		} else if (dev.iType == UK_BLEKEYID) {
			Ret = bletsp.TSP_Open(dev);
		} else if (dev.iType == UK_NFCKEYID) {
			Ret = nfctsp.TSP_Open(dev);
		}
		return Ret;
	}
	
	/**
	 * Forwards the APDU string, Response and timeout to the matching transport, which must already
	 * exist. An unmatched iType returns the previous Ret.
	 */
	public int SendData(DEVICE dev, String srcData, RetDataAPDU Response,int nTimeOut){
		if(dev.iType == UK_AUDIOKEYID){
			Ret = audiotsp.TSP_Apdu(dev,srcData,Response,nTimeOut);
		}else if(dev.iType == UK_BTHKEYID){
			Ret = bthtsp.TSP_Apdu(dev,srcData,Response,nTimeOut);
		}else if(dev.iType == UK_OTGKEYID){
			Ret = otgtsp.TSP_Apdu(dev,srcData,Response,nTimeOut);
		}else if(dev.iType == UK_WIFIKEYID){
			Ret = wifitsp.TSP_Apdu(dev,srcData,Response,nTimeOut);
		} else if (dev.iType == UK_BLEKEYID) {
			Ret = bletsp.TSP_Apdu(dev,srcData,Response,nTimeOut);
		} else if (dev.iType == UK_NFCKEYID) {
			Ret = nfctsp.TSP_Apdu(dev,srcData,Response,nTimeOut);
		}
		return Ret;
	}

	/**
	 * Needs audiotsp to have been created through InitialzeTsp with UK_AUDIOKEYID.
	 */
	public int PlayAndRecord(DEVICE dev, byte[] audioData){
		return audiotsp.TSP_PlayAndRecord(dev, audioData);
	}

	public byte[] GetProtocolApdu(int index){
		return audiotsp.TSP_GetProtocolApdu(index);
	}

	public int GetProtocolApduPacketNum(){
		return audiotsp.TSP_GetProtocolApduPacketNum();
	}

	public byte[] GetAudioDeodeApdu(int index){
		return audiotsp.TSP_GetAudioDecodeApdu(index);
	}
	public int GetAudioDecodeApduPacketNum(){
		return audiotsp.TSP_GetAudioDecodeApduPacketNum();
	}

	public int CloseDevice(DEVICE dev){
		// Because Ret starts at 0, a missing transport or an unknown type reports success. The
		// field is kept, so the device can be reopened.
		Ret = 0;//Success
		if(dev.iType == UK_AUDIOKEYID){
			if(audiotsp != null){
				Ret = audiotsp.TSP_Close(dev);
			}
		}else if(dev.iType == UK_BTHKEYID){
			if(bthtsp != null){
				Ret = bthtsp.TSP_Close(dev);
			}
		}else if(dev.iType == UK_OTGKEYID){
			if(otgtsp != null){
				Ret = otgtsp.TSP_Close(dev);
			}
		}else if(dev.iType == UK_WIFIKEYID){
			if(wifitsp != null){
				Ret = wifitsp.TSP_Close(dev);
			}
		} else if (dev.iType == UK_BLEKEYID) {
			if(bletsp != null){
				Ret = bletsp.TSP_Close(dev);
			}
		} else if (dev.iType == UK_NFCKEYID) {
			if(nfctsp != null){
				Ret = nfctsp.TSP_Close(dev);
			}
		}
		return Ret;
	}

	/**
	 * Neither transaction call does any work; both only report the last Ret.
	 */
	public int BeginTransaction(){
		return Ret;
	}

	public int EndTransaction(){
		return Ret;
	}

	/**
	 * NFC is not handled here, so an NFC device gets the previous Ret.
	 */
	public int Reset(DEVICE dev,RetDataAPDU retAPDU){
		if(dev.iType == UK_AUDIOKEYID){
			Ret = audiotsp.TSP_Reset(dev,retAPDU);
		}else if(dev.iType == UK_BTHKEYID){
			Ret = bthtsp.TSP_Reset(dev,retAPDU);
		}else if(dev.iType == UK_OTGKEYID){
			Ret = otgtsp.TSP_Reset(dev,retAPDU);
		}else if(dev.iType == UK_WIFIKEYID){
			Ret = wifitsp.TSP_Reset(dev,retAPDU);
		} else if (dev.iType == UK_BLEKEYID) {
			Ret = bletsp.TSP_Reset(dev,retAPDU);
		}
		return Ret;
	}

	/**
	 * Releases the transport and sets its field to null, so the next InitialzeTsp builds a new
	 * one.
	 */
	public void DestroyParams(DEVICE dev){
		if(dev.iType == UK_AUDIOKEYID){
			if(audiotsp != null){
				audiotsp.TSP_DestroyParams();
				audiotsp = null;
			}
		}else if(dev.iType == UK_BTHKEYID){
			if(bthtsp != null){
				bthtsp.TSP_DestroyParams();
				bthtsp = null;
			}
		}else if(dev.iType == UK_OTGKEYID){
			if(otgtsp != null){
				otgtsp.TSP_DestroyParams();
				otgtsp = null;
			}
		}else if(dev.iType == UK_WIFIKEYID){
			if(wifitsp != null){
				wifitsp.TSP_DestroyParams();
				wifitsp = null;
			}
		} else if (dev.iType == UK_BLEKEYID) {
			if(bletsp != null){
				bletsp.TSP_DestroyParams();
				bletsp = null;
			}
		} else if (dev.iType == UK_NFCKEYID) {
			if(nfctsp != null){
				nfctsp.TSP_DestroyParams();
				nfctsp = null;
			}
		}
	}

	/**
	 * Acts only for Bluetooth classic, and also sets bthtsp to null.
	 */
	public void RemoveRunnable(DEVICE dev){
		if(dev.iType == UK_BTHKEYID){
			if(bthtsp != null){
				bthtsp.TSP_RemoveRunnable();
				bthtsp = null;
			}
		}
	}

	public void WriteFile_SE(Context context,String fileName,String strSession){
		// Session text is stored and read by BtSessionKey's static methods under the given file
		// name.
		BtSessionKey.writeFile(context, fileName, strSession);
	}

	public void disConnectBth(DEVICE dev){
		// Other device types are ignored.
		if(dev.iType == UK_BTHKEYID){
			bthtsp.TSP_disConnectBth();
		} else if (dev.iType == UK_BLEKEYID) {
			// For BLE, disconnecting means closing the transport.
			bletsp.TSP_Close(dev);
		}
	}

	public boolean cancelPairBth(String macAddr){
		// Needs bthtsp to exist; the MAC address is passed through unchanged.
		return bthtsp.TSP_cancelPair(macAddr);
	}

	public boolean creatPairBth(String macAddr){
		return bthtsp.TSP_creatPair(macAddr);
	}

	public String ReadFile_SE(Context mContext,String fileName){
		return BtSessionKey.readFile(mContext, fileName);
	}
}
