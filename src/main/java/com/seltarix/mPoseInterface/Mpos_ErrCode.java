/*
 * Integer result codes for the SDK, compared by value. Small decimal codes start with MPOSE_OK at
 * 0, and a hexadecimal block starts at 0x1001. Names that look alike are separate results:
 * MPOSE_TRADE_OUTTIME is 2 and MPOS_TRADE_OUTTIME is 0x100C (4108).
 */
package com.seltarix.mPoseInterface;

/**
 * 交易错误码 SDK组件交易返回码
 */
public interface Mpos_ErrCode {

	public static final int MPOSE_OK = 0;
	public static final int MPOSE_ERROR_PARAME =1;
	public static final int MPOSE_TRADE_OUTTIME =2;
	public static final int MPOSE_OTHER_EXCEPTION =3;
	public static final int MPOSE_NO_SIGNIN =4;
	public static final int MPOSE_DEVICE_FAILURE=5;
	public static final int MPOSE_COMM_ERROR =6;
	public static final int MPOS_ERROR =7;
	public static final int MPOS_CHECK_MAC_ERROR =8;
	public static final int MPOS_SCANBTH_TIMEOUT = 9;
	
	
	/**
	 * Values 10 to 15 are not assigned in this interface, so this group continues from 16.
	 */
	public static final int MPOS_WORKKEY_LENGERROR =16;// 工作密钥长度错误
	public static final int MPOS_NO_ICKEYINFO =17;
	public static final int MPOS_HAVE_CHARGEBACK_INFO =18;
	public static final int MPOS_IMPORT_MAINKEY_FAIL =19;
	public static final int MPOS_CANCLE_PIN =20;
	public static final int MPOS_INPUT_PIN_OUTTIME=21;
	public static final int MPOS_RESOLVE_ERROR=22;
	
	/**
	 * This block runs from 0x1001 (4097) to 0x1010 (4112) in steps of one. MPOSE_ERROR_PARAME (1)
	 * and MPOS_PATAME_ERROR (0x1004) are different codes despite their similar names.
	 */
	public static final int MPOS_NO_MAINKEY =0x1001;
	public static final int MPOS_NO_WORKKEY =0x1002;
	public static final int MPOS_CHECKVALUE_ERROR =0x1003;// 校验值错误
	public static final int MPOS_PATAME_ERROR = 0x1004;// 参数错误
	public static final int MPOS_DATA_LEN_ERROR = 0x1005;
	public static final int MPOS_FRAME_FORMAT_ERROR = 0x1006;// 数据帧格式错误
	public static final int MPOS_EXECUTE_ERROR = 0x1007;// 操作未正确执行
	public static final int MPOS_DATABASE_ERROR = 0x1008; // 数据库处理出错
	public static final int MPOS_NO_PRINTER = 0x1009;// 没有打印机设备
	public static final int MPOS_UNKNOWN_ORDER = 0x100A;// 未知的命令
	public static final int MPOS_LRC_ERROR = 0x100B;// LRC错误
	public static final int MPOS_TRADE_OUTTIME = 0x100C;// 交易超时
	public static final int MPOS_OTHER_ERROR = 0x100D;// 其它错误
	public static final int MPOS_DEV_LOCK = 0x100E;// 设备已锁死
	public static final int MPOS_NOT_SUPPORT_PARAM =0x100F;// 不支持的参数类型
	public static final int MPOS_ORDER_CANCLE =0x1010;// 下发指令取消
	/**
	 * 0x10A1 is 4257, well past 0x1010, so a range check that stops at 0x1010 would not include
	 * it.
	 */
	public static final int MPOS_ORDER_NOT_MEET_WORKING_CONDITION =0x10A1;// 不满足工作条件
	
}
