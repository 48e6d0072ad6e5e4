/*
 * Collects the integer codes the app passes between layers: result and prompt codes carried in
 * Message.what, mFlag operation types that select a device flow, card-library and device return
 * values, Bluetooth link states, packet errors, and the sizes of key container records. A class
 * that implements the interface, as RspSW does, can use these names without qualifying them. Most
 * groups step by one, but several names share a value. In those cases a number received at run
 * time cannot be traced back to a single name.
 */
package com.seltarix.base;

public interface AppDataConstant {
	
	//返回码----开始
	public static final int HBBOX_OK=0x00;//函数执行成功	
	public static final int USERID_ALPAHBET_DIGITAL_CHINESE_FIVE_TO_SIXTEEN=0x01;//登录帐号必须为字母,数字，5至16个字符或者汉字
	public static final int CONNECT_SERVER_FAILURE=0x02;//连接服务器失败
	public static final int SEND_TO_SERVER_FAIL=0x03;//发送数据包给服务器失败
	public static final int REV_FROM_SERVER_FAIL=0x04;//接收服务器返回数据失败
	public static final int REGISTER_OR_LAND_SUCCESS=0x05;//注册或登录成功，请增加参照物
	public static final int USERID_EXIST_OR_NOT_REGISTER=0x06;//用户帐号已存在或未注册
	public static final int USERID_PWD_NOT_MATCH=0x07;//用户帐号与密码不匹配
	public static final int REGISTER_SUCCESS=0x08;//注册成功
	public static final int USERID_EXIST=0x09;//登录帐号已存在
	public static final int LAND_SUCCESS=0x0A;//登录成功
	public static final int USERID_NOT_EXIST=0x0B;//登录帐号不存在
	public static final int UNKNOWN_ERROR=0x0C;//未知的错误
	public static final int SEND_REV_SUCCESS=0x0D;//发送接收数据包成功
	public static final int BT_COMMUNICATE_FAIL=0x0E;//hbbox或电脑都已连接，与hbbox蓝牙通信时出现错误
	public static final int PASSWORD_NO_CHANGE=0x0F;//输入与原PIN相同,PIN修改失败
	public static final int BT_DISCONNECT=0x10;//蓝牙连接已断开，无法发送与接收数据
	public static final int HBBOX_PAY_FAIL=0x11;//HBBOX或Framework错误码
	public static final int SEND_REV_FAIL=0x12;//发送或接收数据包失败
	public static final int CONNECT_DEV_SUCCESS=0x13;//连接设备成功
	
	public static final int PWD_NULL=0x14;//密码为空
	public static final int USERID_NULL=0x15;//登录帐号为空
	public static final int USERID_NOT_OPEN_REV=0x16;//该帐号还没有开通分账业务
	public static final int USERID_NOT_SUPPLY_REV=0x17;//该帐号不是供应方
	public static final int CARDNUM_FIRMNAME_NOT_MATCH=0x18;//卡号和核心企业名称不匹配
	public static final int IDNUM_OWNER_NOT_MATCH=0x19;//证件号码与核心企业法人不匹配
	public static final int CARDNUM_EXIST=0x1A;//卡号已存在
	public static final int CARDNUM_OWNER_NOT_MATCH=0x1B;//卡号与核心企业法人不匹配
	public static final int QUERY_ACCOUNT_INFO=0x1C;//查询账户信息
	public static final int QUERY_TRANSFER_LIST=0x1D;//查询分账交易明细表
	public static final int ACCOUNT_LOGOUT=0x1E;//该帐号已注销
	public static final int NOT_CONNECT_DEV=0x1F;//您还未连接设备，请先连接
	public static final int CONFIRM_EXIT_APP=0x20;//您确定要退出应用吗
	public static final int CONNECT_DEV_OVERTIME=0x21;//连接盾吧超时
	public static final int CONNECT_DEV_SESSION_KEY_FAILED = 0x22;//连接盾吧后两次获取本地会话密钥失败
	/**
	 * The values restart at 0x1C here and reuse 0x1C through 0x22. FIRMNAME_NULL equals
	 * QUERY_ACCOUNT_INFO, and REV_AMOUNT_NULL equals CONNECT_DEV_SESSION_KEY_FAILED. Only the
	 * context tells the two meanings of each pair apart, and a switch cannot list both names of a
	 * pair as case labels.
	 */
	public static final int FIRMNAME_NULL=0x1C;//核心企业名称不能为空
	public static final int REV_CARD_NUM_NULL=0x1D;//收款银行卡号不能为空
	public static final int FIRM_OWNER_NULL=0x1E;//核心企业法人不能为空
	public static final int FIRM_OWNER_IDNUM_NULL=0x1F;//证件号码不能为空
	public static final int FIRM_OWNER_PHONE_NUM_NULL=0x20;//法人手机号码不能为空
	public static final int CREDIT_LOAD_AMOUNT_NULL=0x21;//金额不能为空
	public static final int REV_AMOUNT_NULL=0x22;//收账金额不能为空
		
	/**
	 * Numbering resumes at 0x23 after the overlap, so within this block each value from 0x23 to
	 * 0x5D belongs to one name only.
	 */
	public static final int SW_AC_ERROR=0x23;//SW报文中状态字0x6311状态字的对应错误码
	public static final int SW_USE_CONDITION_ERROR=0x24;//SW报文中状态字0x6312状态字的对应错误码
	public static final int SW_UNSUPPORT=0x25;//SW报文中状态字0x6313状态字的对应错误码
	public static final int SW_NO_SPACE=0x26;//SW报文中状态字0x6314状态字的对应错误码
	public static final int SW_APP_LOCKED=0x27;//SW报文中状态字0x6393状态字的对应错误码
	public static final int SW_CANT_DEAL=0x28;//SW报文中状态字0x6400状态字的对应错误码
	public static final int SW_DATA_LACK=0x29;//SW报文中状态字0x6700状态字的对应错误码
	public static final int SW_NO_SERVER=0x2A;//SW报文中状态字0x6710状态字的对应错误码
	public static final int SW_TRANS_ERROR=0x2B;//SW报文中状态字0x6801状态字的对应错误码
	public static final int DEV_APP_DISMATCH=0x2C;//设备和应用不匹配
	public static final int PIN_LEN_ZERO=0x2D;//PIN长度等于0
	public static final int PIN_LEN_ERROR=0x2E;//PIN长度小于6或大于8
	public static final int TRANSFER_AFTER_PIN=0x2F;//请先输入PIN，再进行转账
	public static final int LOAD_DATA_FAILURE=0x30;//锁定当前PIN失败，锁定终端密码机密钥失败，锁定当前密钥时候失败,锁定装载签名証书公钥失败，锁定装载签名密钥失败
	public static final int SIGN_FAIL=0x31;//对计数器内容进行签名失败, 获取签名证书失败, 获取签名证书失败
	public static final int SIGN_REFUSE=0x32;//转账被拒绝， 签名被拒绝
	public static final int KEY_LOCK=0x33;//该密钥已锁定
	
	/**
	 * RspSW puts REMAIN_NUM_INIT (0x34, decimal 52) into msg.what when an init flow gets a 0x63C1
	 * to 0x63CF status. The remaining count itself travels separately in msg.obj.
	 */
	public static final int REMAIN_NUM_INIT=0x34;//还可以输错0次, 还可以输错2次
	public static final int VERIFY_PIN_REMAIN_NUM=0x35;//您的PIN还可以输错0次, 您的PIN还可以输错2次
	/**
	 * 0x36 is decimal 54, the literal errorCode that RspSW sets in that same retry-count branch.
	 */
	public static final int REMAIN_NUM_CURRENT_PIN_FAIL=0x36;//还可以输错0次，当前密钥已锁定,还可以输错0次，当前PIN已锁定
	public static final int PRESS_KEY=0x37;//请先输入PIN   当 mFlag=2和4的时候，type=0或者1
	public static final int SIGN_PRESS_KEY=0x38;//请做签名 当 mFlag=2和4的时候，type=0或者1
	public static final int INITING=0x39;//请稍等，正在初始化环境  当 mFlag=2和4的时候，type=0或者1
	public static final int VERIFY_PIN_SUCCESS=0x3A;//您的PIN验证成功   当 mFlag=2和4的时候，type=0或者1
	public static final int CHG_PIN_SUCCESS=0x3B;//新PIN装载成功  当 mFlag=2和4的时候，type=0或者1
	public static final int SIGN_SUCCESS=0x3C;//请拔出密钥进行转账操作
	public static final int INIT_PIN_NO_CHANGE=0x3D;//您初始密钥的PIN不需要修改
	public static final int INIT_FAILURE=0x3E;//初始化密钥失败
	public static final int VERIFY_PIN_FAIL=0x3F;//验证PIN失败
	public static final int CHG_PIN_FAIL=0x40;//修改PIN失败
	public static final int CHG_PIN_CANCEL=0x41;//1出错, 2退出，自定义
	public static final int PROGRESS=0x42;//自定义
	public static final int CHANGE_PIN_PRESS_KEY=0x43;//请更改您的PIN, 当MFlag=2的时候，与type不相关
	public static final int INIT_PRESS_KEY=0x44;//请初始您的PIN 当 mFlag=2的时候，与type不相关
	public static final int INIT_SUCCESS=0x45;//初始化PIN成功，请拔出密钥
	public static final int GET_SN_FAIL=0x46;//获取盾吧信息失败
	public static final int GET_SN_SUCCESS=0x47;//获取盾吧信息成功
	public static final int SET_PRESS_KEY_TIME_FAIL=0x48;//设置按键时限失败
	public static final int GET_CERT_SUCCESS=0x49;//获取证书成功
	public static final int READ_CERT_FAIL=0x4A;//读取证书失败
	public static final int DELETE_GET_CERT_THREAD=0x4B;//删除获取证书线程失败
	public static final int KEY_BATTERY_LEVEL=0x4C;//当前密钥的电量为0格,当前密钥的电量为4格等（自定义）
	public static final int DISCONNECT_DEV_FAIL=0x4D;//断开设备连接失败
	public static final int CONNECT_DEV_FAIL=0x4E;//连接设备失败
	public static final int GET_PIN_COUNT_SUCCESS=0x4F;//获取PIN计数器成功
	public static final int GET_PIN_COUNT_FAIL=0x50;//获取PIN计数器失败
	public static final int GET_SW_VERSION_SUCCESS=0x51;//获取SW 版本成功
	public static final int GET_SW_VERSION_FAIL=0x52;//获取SW 版本失败
	public static final int BT_PAIR_FAIL=0X53;//蓝牙配对失败
	public static final int BT_PAIR_SUCCESS=0X54;//蓝牙配对成功
	public static final int PAIR_AFTER_PIN=0X55;//请先输入PIN，再进行配对
	public static final int PAIR_PIN_INPUT=0X56;//请输PIN码
	public static final int HASN_AND_SIGN=0X57;//请做签名
	public static final int KEY_BIND_LIST_FULL=0X58;//当前密钥绑定手机列表已满
	public static final int KEY_BIND_PHONE_AFTER_INPUT_PIN=0X59;//请在输入PIN码后进行手机绑定
	public static final int INPUT_PIN_BEFORE_KEY_BIND_PHONE=0X5A;//点击确定后，请输入PIN以完成绑定
	public static final int KEY_BIND_PHONE_FAIL=0X5B;//手机绑定失败
	public static final int KEY_BIND_PHONE_CONFIRM=0X5C;//请按确认键检查是否成功
	public static final int KEY_BIND_PHONE_START=0X5D;//开始进行密钥绑定手机
	
	
	/**
	 * These codes switch to decimal 100, 101, 102 and 200, all above the 0x5D (93) at the end of
	 * the hex sequence, so they collide with none of it. RspSW sets DISPLAY_RANDOM_SUCCESS on a
	 * 0x9000 reply in the random-display flow.
	 */
	public static final int SIGN_KEYPROCESS_TIMEOUT=100;//功能超时返回
	public static final int DISPLAY_RANDOM_SUCCESS=101;//长按SIM号与按键随机数显示成功
	public static final int DISPLAY_RANDOM_FAIL=102;//长按SIM号与按键随机数显示失败
	public static final int CONNECTION_CHANGE=200;//连接状态改变
	//返回码----结束
	
	//传递mFlag参数----开始
	public static final int INIT_PROCESS=0;//初始化密钥
	public static final int VERIFY_PIN_PROCESS=1;//验证PIN
	public static final int CHANGE_PIN_PROCESS=2;//修改PIN
	public static final int INIT_PROCESS_PRESS_KEY = 3;
	public static final int VERIFY_PIN_PROCESS_PRESS_KEY = 4;
	public static final int CHANGE_PIN_PROCESS_PRESS_KEY = 5;
	public static final int SIGN_PROCESS=6;//签名流程
	public static final int SIGN_PROCESS_PRESS_KEY=7;//签名流程的提示请做签名
	public static final int MD5SIGN_PROCESS=8;//MD5签名流程
	public static final int BT_PAIR_PROCESS=9;//蓝牙配对流程
	public static final int BT_PAIR_PRESS_KEY=10;//蓝牙配对流程的按键提示信息
	
	public static final int DISPLAY_RANDOM_PROCESS_PRESS_KEY=15;//显示随机数流程的按键提示信息
	//传递mFlag参数----结束
		

	public static final int RT_FAILED = 0x80000000;
	/**
	 * The 0x8000xxxx codes have the top bit set, so as Java ints they are negative. RT_FAILED
	 * above is Integer.MIN_VALUE (-2147483648), while RT_OK is 0 and USC_INVALID_PARAMETER is
	 * positive.
	 */
	public static final int RT_UNKNOW_ERROR = 0x8000000F;
	public static final int USC_INVALID_PARAMETER = 0x10000003;
	public static final int RT_OK = 0x00000000;
	public static final int RT_OVERTIME = 0x00000001;
	/**
	 * RT_NO has the same value, 1, as RT_OVERTIME, so a returned 1 cannot be told apart by value.
	 */
	public static final int RT_NO = 0x00000001;
	public static final int RT_NOSDCARD = 0x00000002;
	public static final int RT_DATA_LEN_INCORRECT = 0x80006700;
	

	/**
	 * The CCB_ group runs from 0 to 0x13 with no gaps and includes PIN_LENGH_ERROR at 0x12. RspSW
	 * stores CCB_COMM_ERROR, CCB_PIN_LOCK and CCB_INVALID_PASSWORD in the same errorCode field as
	 * result codes like CHG_PIN_FAIL. That field therefore mixes groups whose numbers overlap; for
	 * example, CCB_COMM_ERROR 8 equals REGISTER_SUCCESS.
	 */
	public static final int CCB_OK = 0x00000000;
	public static final int CCB_DEVICE_FAILURE = 0x00000001;
	public static final int CCB_PIN_LOCK = 0x00000002;
	public static final int CCB_INVALID_PASSWORD = 0x00000003;
	public static final int CCB_OPERATOR_OUTTIME = 0x00000004;
	public static final int CCB_INVALID_PARAMETER = 0x00000005;
	public static final int CCB_UNKOWN_ERROR = 0x00000006;
	public static final int CCB_USER_CANCEL = 0x00000007;
	public static final int CCB_COMM_ERROR = 0x00000008;
	public static final int CCB_NO_CERT = 0x00000009;
	public static final int CCB_ENERGY_LOW = 0x0000000A;
	public static final int CCB_NO_DEVICE = 0x0000000B;
	public static final int CCB_INPUT_PIN = 0x0000000C;
	public static final int CCB_PRESS_KEY = 0x0000000D;
	
	
	public static final int CCB_FUNSION_RETURN = 0x0000000E;
	
	// 改pin函数上层传下来的参数有错
	public static final int CCB_CHANGE_PASSWORD = 0x0000000F;
	public static final int CCB_HASHTYPE_ERROR = 0x00000010;
	public static final int CCB_CHANGE_PASSWORD_FAIL = 0x00000011;
	// pin长度超过8位
	public static final int PIN_LENGH_ERROR = 0x00000012;
	// 其他错误
	public static final int CCB_ERROR = 0x00000013;
	
	
	// HTTP请求错误码---开始
	public static final int HTTP_REQUEST_ERROR = 1 << 8;
	/**
	 * The << operator binds tighter than |, so HTTP_REQUEST_ERROR is 256 and this one is 257. Both
	 * lie above every result code in the first block.
	 */
	public static final int HTTP_SERVER_RETURN_ERROR = 1 << 8 | 1;
	// HTTP请求错误码---结束
		
	
	public static final int STATE_NONE = 0;           // we're doing nothing
	public static final int STATE_LISTEN = 1;         // now listening for incoming connections
	public static final int STATE_CONNECTING = 2;     // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;      // now connected to a remote device
	public static final int STATE_DISCONNECTED = 4;   // now disconnected to a remote device
	public static final int STATE_CHANGED = 5;
	
	public static final int UNKNOW_PACKET = 1;
	public static final int PACKET_CHECK_ERROR = 2;
	public static final int PACKET_SERIAL_REPEAT = 3;
	public static final int UNKNOW_INSTRUCTION = 4;
	
	/**
	 * PARAME_ERROR is 4, the same value as UNKNOW_INSTRUCTION above. This group is not in
	 * sequence: OUT_TIME (12) comes after CANCEL (16).
	 */
	public static final int PARAME_ERROR = 4;
	public static final int LENGTH_ERROR = 5;
	public static final int EXECU_ERROR = 7;
	public static final int CANCEL = 16;
	public static final int OUT_TIME = 12;
	public static final int NO_SPACE = 26;
	
	/**
	 * This is the length of Container.ContainerName.
	 */
	public static final int CONTAINER_NAME_LEN = 64;
	public static final int SINGLE_CONTAINER_DATA_LEN = 76;
	public static final int MAX_CONTAINER = 3;
	/**
	 * 76 * 3 = 228, which is SINGLE_CONTAINER_DATA_LEN times MAX_CONTAINER. Because it is written
	 * with literals, changing either of those constants leaves this value at 228.
	 */
	public static final int MAX_CONTAINER_DATA_LEN = 76 * 3;
	
	public static final int MAX_BANK_DATA_LEN = 76;
	public static final int BANK_NAME_LEN = 16;
	
	
	/**
	 * These RT_ codes are grouped by their middle digits: 0x800012xx here, 0x800011xx for the
	 * container codes below, 0x800010xx for RT_DEVICE_INFO_INVALID, and 0x8000000x to 0x80000010
	 * for general failures, which appear out of numeric order.
	 */
	public static final int RT_CERT_RSA_EXIST = 0x80001201;
	public static final int RT_FILE_IS_OCCUPIED = 0x80001202;
	public static final int RT_PRIVATE_KEY_SIZE_ERR = 0x80001203;
	public static final int RT_CERT_DATA_EMPTY = 0x80001204;
	public static final int RT_INVALID_PARAMETER = 0x8000000e;
	public static final int RT_NOT_SUPORT = 0x8000000d;
	public static final int RT_BUFFER_SMALL = 0x8000000c;
	public static final int RT_RANGE_OVERFLOW = 0x8000000b;
	public static final int RT_MEMORY_ALLOC_FAILED = 0x80000003;
	public static final int RT_MUTEX_ERROR = 0x80000010;

	public static final int RT_CONTAINER_NOT_EXIST = 0x80001101;
	public static final int RT_CONTAINER_EXIST=0x80001102;
	public static final int RT_CONTAINER_ENUM_OVER = 0x80001103;
	public static final int RT_CONTAINER_INFO_INVALID = 0x80001104;
	public static final int RT_CONTAINER_IS_FULL = 0x80001105;
	public static final int RT_NOT_INITIALIZE = 0x80001106;
	public static final int RT_DEVICE_INFO_INVALID = 0x80001002;
}
