/*
 * Turns a device status word, received while a key flow waits for a reply, into an outcome. It
 * fills the caller's Message with a what code (and, for retry counts, msg.obj) and records the
 * result in two static fields. errorCode is cleared on every call. processFlag becomes 1 while the
 * device is still working and 2 once the flow has ended; otherwise it keeps the value from the
 * previous call. Both fields are static, so every caller shares one copy and reads them right
 * after handleCommandRsp returns.
 */
package com.seltarix.base;

import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.PubUtils;

public class RspSW implements AppDataConstant{
	
	/**
	 * Inside the static initializer, frame 0 is this class's own initializer, so CLASS_NAME is
	 * this class's fully qualified name and TAG wraps it in angle brackets for the log call below.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String TAG = "<" + CLASS_NAME + ">";
	
	public static int processFlag = 0;
	public static int errorCode = 0;
	
	/**
	 * 
	 * @param retSW 设备返回的状态字
	 * @param mOperationType 当前流程（mFlag）
	 * @param msg 用于返回结果的消息
	 * @return true(操作成功或需继续等待), false(操作失败)
	 */
	public static boolean handleCommandRsp(int retSW, int mOperationType, Message msg){
		int ret = 0;
		errorCode = 0;
		LogManagerMiddWare.MiddAndTransE(TAG,"等待按键时的返回码：="+PubUtils.int2Hex(retSW));

		// The disconnect check runs first, so a disconnected device ends every operation type with
		// CCB_COMM_ERROR, whatever mOperationType is.
		if (retSW == TspDataConstant.DEV_IS_DISCONNECT){
			errorCode = CCB_COMM_ERROR;
			processFlag = 2;
			msg.what = 8;
			return false;
		}
		else if (retSW == 0x6700 || retSW == 0x6985){
			// For operation types in neither list, 0x6700 and 0x6985 still return false but leave
			// msg.what, processFlag and the cleared errorCode unchanged.
			if (mOperationType == SIGN_PROCESS_PRESS_KEY || mOperationType == VERIFY_PIN_PROCESS || mOperationType == SIGN_PROCESS)
			{
				processFlag = 2;
				errorCode = CCB_COMM_ERROR;
				msg.what = 7;
			}
			if (mOperationType == CHANGE_PIN_PROCESS_PRESS_KEY || mOperationType == VERIFY_PIN_PROCESS_PRESS_KEY || mOperationType == DISPLAY_RANDOM_PROCESS_PRESS_KEY)
			{
				processFlag = 2;
				msg.what = 7;
				errorCode = 7;
			}
			return false;
		}
		else if (retSW == 0x63C0 || retSW == 0x6983){
			// PIN已锁定
			errorCode = CCB_PIN_LOCK;
			processFlag = 2;
			msg.what = 2;
			return false;
		}
		else if ((retSW & 0XFFF0) == 0X63C0){
			// 低4位为剩余可输错次数
			if(mOperationType == INIT_PROCESS || mOperationType == INIT_PROCESS_PRESS_KEY)
			{
				// For flows other than init, verify and change PIN, msg.what keeps whatever the
				// caller set, though msg.obj and errorCode are still filled below.
				msg.what = REMAIN_NUM_INIT;
			}else if(mOperationType == VERIFY_PIN_PROCESS || mOperationType == VERIFY_PIN_PROCESS_PRESS_KEY)
			{
				msg.what = 3;
			}else if(mOperationType == CHANGE_PIN_PROCESS || mOperationType == CHANGE_PIN_PROCESS_PRESS_KEY)
			{
				msg.what = 17;
			}
			// Only the press-key variants end the flow here; INIT_PROCESS, VERIFY_PIN_PROCESS and
			// CHANGE_PIN_PROCESS keep processFlag as it was.
			if(mOperationType == INIT_PROCESS_PRESS_KEY || mOperationType == VERIFY_PIN_PROCESS_PRESS_KEY || mOperationType == CHANGE_PIN_PROCESS_PRESS_KEY)
			{
				processFlag = 2;
			}
			// 0x63C0 was already caught by the locked branch above, so this branch only sees
			// 0x63C1 to 0x63CF. For example, 0x63C2 & 0xF gives msg.obj = 2.
			msg.obj = (retSW & 0X000F);
			errorCode = 54;
			return false;
		}
		else if ((retSW & 0XFF00) == 0X6C00){
			// 设备仍在处理，继续等待
			msg.what = 13;
			// Any 0x6Cxx status, for example 0x6C05, returns true with processFlag 1; the low byte
			// is never examined.
			processFlag = 1;
		}
		else if (retSW == 0x9000){
			// On 0x9000 every operation type gets processFlag 2, but only the six press-key flows
			// below set msg.what; other types return true with msg unchanged.
			processFlag = 2;
			// 成功
			if (mOperationType == INIT_PROCESS_PRESS_KEY){
				msg.what = INITING;
			}
			else if (mOperationType == VERIFY_PIN_PROCESS_PRESS_KEY){
				msg.what = VERIFY_PIN_SUCCESS;
			}
			else if (mOperationType == CHANGE_PIN_PROCESS_PRESS_KEY){
				msg.what = CHG_PIN_SUCCESS;
			}
			else if (mOperationType == SIGN_PROCESS_PRESS_KEY){
				msg.what = SIGN_SUCCESS;
			}
			else if (mOperationType == BT_PAIR_PRESS_KEY){
				msg.what = BT_PAIR_SUCCESS;
			}
			else if (mOperationType == DISPLAY_RANDOM_PROCESS_PRESS_KEY){
				msg.what = DISPLAY_RANDOM_SUCCESS;
			}
		}
		else if (retSW == 0X6400){
			// 0x6400 fails for every operation type and leaves processFlag unchanged.
			msg.what = 15;
			errorCode = 15;
			return false;
		}
		else if (retSW == 0X6B89){
			// 0x6B89 returns true; 0x6B88 ends the pairing flows as a failure with BT_PAIR_FAIL.
			if (mOperationType == BT_PAIR_PROCESS){
				// Other operation types skip this block and leave both msg and processFlag as they
				// were.
				msg.what = 10;
				processFlag = 1;
			}
		}
		else if (retSW == 0X6B88){
			// For other operation types, 0x6B88 falls through to the final return true, whereas
			// unmatched status words always return false.
			if (mOperationType == BT_PAIR_PROCESS || mOperationType == BT_PAIR_PRESS_KEY){
				errorCode = BT_PAIR_FAIL;
				processFlag = 2;
				return false;
			}
		}
		else{
			// Every status not matched above ends here with false. Among the listed flows, only
			// CHANGE_PIN_PROCESS keeps processFlag, and the pairing flows set no msg.what.
			// Unlisted types such as MD5SIGN_PROCESS change nothing beyond the errorCode reset to
			// 0.
			if(mOperationType == INIT_PROCESS || mOperationType == INIT_PROCESS_PRESS_KEY)
			{
				processFlag = 2;
				msg.what = INIT_FAILURE;
			}
			else if(mOperationType == VERIFY_PIN_PROCESS || mOperationType == VERIFY_PIN_PROCESS_PRESS_KEY)
			{
				errorCode = CCB_INVALID_PASSWORD;
				processFlag = 2;
				msg.what = 4;
			}else if(mOperationType == CHANGE_PIN_PROCESS)
			{
				msg.what = 4;
				errorCode = CHG_PIN_FAIL;
			}else if(mOperationType == CHANGE_PIN_PROCESS_PRESS_KEY)
			{
				processFlag = 2;
				msg.what = 4;
				errorCode = CHG_PIN_FAIL;
			}else if(mOperationType == SIGN_PROCESS || mOperationType == SIGN_PROCESS_PRESS_KEY)
			{	
				// 密钥通信过程出现异常
				errorCode = CCB_COMM_ERROR;
				processFlag = 2;
				msg.what = 4;
			}
			else if(mOperationType == BT_PAIR_PROCESS || mOperationType == BT_PAIR_PRESS_KEY){
				errorCode = BT_PAIR_FAIL;
				processFlag = 2;
			}
			else if(mOperationType == DISPLAY_RANDOM_PROCESS_PRESS_KEY){
				processFlag = 2;
				msg.what = 4;
				errorCode = DISPLAY_RANDOM_FAIL;
			}
			return false;
		}
		
		return true;
	}	
}
