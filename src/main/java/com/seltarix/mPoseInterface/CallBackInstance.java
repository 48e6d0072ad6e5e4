package com.seltarix.mPoseInterface;

/**
 * 回调类型常量
 */

public interface CallBackInstance {
	// 连接成功
	public static final int CALLBACK_CONNECTED = 0;
	// 采集终端信息
	public static final int CALLBACK_INFATMION = 1;
	// 终端复位
	public static final int CALLBACK_RESET = 2;
	// 打开读卡器
	public static final int CALLBACK_OPEN_READCARD = 3;
	// 获取终端时间
	public static final int CALLBACK_GETTIME = 4;
	// 设置终端时间
	public static final int CALLBACK_SETTIME = 5;
	// 更新工作密钥
	public static final int CALLBACK_UPDATE_WORK_PIN = 6;
	// 计算mac
	public static final int CALLBACK_CALCULATE_MAC = 7;
	// 校验mac
	public static final int CALLBACK_VERIFY_MAC = 8;
	// 二次认证
	public static final int CALLBACK_SECOND_AUTHORIZE = 9;
	// 解除配对
	public static final int CALLBACK_CANCELPAIR = 10;
	// 显示确认
	public static final int CALLBACK_DIAPLAY_CONFIRM = 11;
	// 中断连接
	public static final int CALLBACK_END = 13;
	// 获取用户输入的密码
	public static final int CALLBACK_GET_PASSWORD = 14;
	// 下载
	public static final int CALLBACK_DOWN = 28;
	// 查询刷卡号
	public static final int CALLBACK_READ_CARD_NUM = 32;
	// 读取硬件参数
	public static final int CALLBACK_READ_HARD_PARAME = 33;
	// 读取磁道数据
	public static final int CALLBACK_READ_TRACK_DATA = 34;
	// 执行PBOC
	public static final int CALLBACK_EXECU_PBOC = 35;
	// 更新AID
	public static final int CALLBACK_UPDATE_AID = 36;
	// 更新公钥
	public static final int CALLBACK_UPDATE_PUBLIC_KEY = 37;
	// 断开链路
	public static final int CALLBACK_DISCONNECT = 38;
	// 获取客户信息
	public static final int CALLBACK_GET_CUSTOMINFO = 39;
	// 绑定设备
	public static final int CALLBACK_BUNDING_DEV = 40;
	// 激活现有设备
	public static final int CALLBACK_ACTIVATE_DEV = 41;
	// 导入认证密钥
	public static final int CALLBACK_LEADINGIN_IDENTIFICATIONKEY = 42;
	// 获取设备电量
	public static final int CALLBACK_GET_DEVENERGY = 43;
	// 获取随机数
	public static final int CALLBACK_GET_RANDOM = 45;
	// 预置公钥
	public static final int CALLBACK_PRESET = 46;
	// 导入字库
	public static final int CALLBACK_IMPORT_WORDSTACK = 47;
	// 新激活设备
	public static final int CALLBACK_NEW_ACTIVEDEV = 48;
	// 新更新工作密钥
	public static final int CALLBACK_NEW_UPDATE_WORKKEY = 49;
	// 导入会话密钥
	public static final int CALLBACK_IMPORT_TALKKEY = 50;
	// 更新冲正信息
	public static final int CALLBACK_UPDATE_RUSHJUST_INFO = 51;
	// 查询IC卡公钥信息
	public static final int Callback_QUERY_ICKEY_INFO = 52;
	// 查询IC卡AID信息
	public static final int Callback_QUERY_ICAID_INFO = 53;
	// 新显示指令处理函数
	public static final int Callback_NEW_DISPLAY_DATA = 54;
	// 解析错误
	public static final int Callback_RESOLVE_ERROR = 55;
	// 更新非接
	public static final int Callback_UPDATE_QPBOC = 56;
	// 测试指令
	public static final int CALLBACK_TESE = 100;
	// 查询刷卡结果
	public static final int CALLBACK_CHECK_READ_CARD = 101;
	// 导入主密钥
	public static final int CALLBACK_IMPORT_MAIKEY = 102;

	// 银联消费
	public static final int CALLBACK_CONSUMER = 201;
	// 查询余额
	public static final int CALLBACK_BALANCE = 202;
	// 消费撤销
	public static final int CALLBACK_CONSUMECNCLE = 203;
	// 更新主密钥
	public static final int CALLBACK_UPDATEMAINKEY = 204;
	// 电子现金余额查询
	public static final int CALLBACK_ELECASHBALANCE = 205;
	// 清除冲正信息
	public static final int CALLBACK_CLEAR_RUSHJUST_INFO = 206;
	// 更新固件的当前状态
	public static final int CALLBACK_UPDATE_FIRMWARE_NOWSTEP = 207;

	
	
}
