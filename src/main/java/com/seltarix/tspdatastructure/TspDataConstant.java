/*
 * Defines shared result codes, size limits and broadcast event codes as interface constants.
 * RT_OK, RT_OVERTIME and RT_NOSDCARD are 0, 1 and 2. Every other RT_ code has bit 31 set, so it is
 * negative as an int. Those for card replies hold the ISO 7816 status word in their low 16 bits,
 * so RT_FILE_NOT_FOUND 0x80006A82 carries 6A82. The broadcast codes 200, 300 and 400 lie outside
 * every RT_ value.
 */
package com.seltarix.tspdatastructure;

/**
 * Fields of an interface are implicitly public static final, so classes that implement it use the
 * names unqualified. A sign test separates the non-negative RT_ values from the failures, but
 * DEV_IS_DISCONNECT is 0x08000001, which is positive, and needs an exact comparison.
 */
public interface TspDataConstant {
	int RT_OK = 0;
	int RT_OVERTIME = 1;
	/**
	 * This small positive code is distinct from RT_NO_SD_DEVICE, 0x80001003, so both must be
	 * checked separately.
	 */
	int RT_NOSDCARD = 2;
	
	
	/*CLA不支持*/
	int RT_CLA_NOT_SUPPORT = 0x80006E00;	
	/*INS不支持*/
	int RT_INS_NOT_SUPPORT = 0x80006D00;	
	/*数据长度错误*/
	int RT_DATA_LEN_INCORRECT = 0x80006700;	
	/*CLA不支持，或者线路保护非法*/
	int RT_CLA_LINE_PROTECT_NO_MATCH = 0x80006900;	
	/*状态机不允许当前操作*/
	int RT_STATE_MACHINE_INVALID = 0x80006901;	
	/*文件类型不符合*/
	int RT_FILE_TYPE_NO_MATCH = 0x80006981;	
	/*安全状态不满足*/
	int RT_SAFELY_STATE_NO_ENOUGH = 0x80006982;	
	/*PIN锁死*/
	int RT_PIN_LOCKED = 0x80006983;	
	/*数据源无效，本包非本包产生*/
	int RT_DATA_INVALID = 0x80006984;	
	/*使用状态不满足*/
	int RT_USE_STATE_NOT_ENOUGH = 0x80006985;	
	/*Mac校验错误*/
	int RT_MAC_INVALID = 0x80009302;	
	/*资金不足*/
	int RT_FUND_NOT_ENOUGH = 0x80009401;	
	/*索引号不支持*/
	int RT_KEY_INDEX_NOT_SUPPORT = 0x80009403;	
	/*Mac 或TAC校验错误*/
	int RT_MAC_TAC_INVALID = 0x80009406;	
	/*无当前EF*/
	int RT_EF_NO_SELECTED = 0x80006986;	
	/*线路保护非法*/
	int RT_LINE_PROTECT_INVALID = 0x80006988;	
	/*数据域无效*/
	int RT_DATA_FIELD_INVALID = 0x80006A80;	
	/*无MF，或者卡片锁死*/
	int RT_NO_MF_OR_CARD_LOCKED = 0x80006A81;	
	/*文件没有找到*/
	int RT_FILE_NOT_FOUND = 0x80006A82;	
	/*密钥被锁死*/
	int RT_KEY_LOCK = 0x80006A83;	
	/*空间不足*/
	int RT_SPACE_NOT_ENOUGH = 0x80006A84;	
	/*P1P2不正确*/
	int RT_PARA_INVALID = 0x80006A86;	
	/*文件已经存在*/
	int RT_FILE_EXIST = 0x80006A89;	
	/*密钥结构没有建立*/
	int RT_KEY_STRUCTURE_NOT_BUILDED = 0x80006A8B;	
	/*偏移地址越界*/
	int RT_OFFSET_RANGE_OVERFLOW = 0x80006B00;	
	/*无数据返回(正常的指令没有数据返回）*/
	int RT_NOT_RESPONSE_DATA = 0x80006F00;	
	/*PIN码不正确*/
	int RT_PIN_INVALID = 0x800063C0;	
	/*返回数据长度不正确*/
	int RT_RESPONSE_LEN_INVALID = 0x80006C00;	
	/*返回的数据有错误,因为检测出来的长度错误，所以没有数据返回*/
	int RT_RESPONSE_LEN = 0x80006100;	
	/*读卡器异常*/
	int RT_DEVICE_SDSCEXCEPTION = 0x80001001;	
	/*设备信息无效*/
	int RT_DEVICE_INFO_INVALID = 0x80001002;	
	/*设备不存在*/
	int RT_NO_SD_DEVICE = 0x80001003;	
	/*外部接口InitParams失败*/
	int RT_INITPARAMS_ERROR = 0x80001004;	
	/*外部接口DestoryParams失败*/
	int RT_DESTROYPARAMS_ERROR = 0x80001005;	
	/*容器不存在*/
	int RT_CONTAINER_NOT_EXIST = 0x80001101;	
	/*容器已存在*/
	int RT_CONTAINER_EXIST = 0x80001102;	
	/*容器枚举完*/
	int RT_CONTAINER_ENUM_OVER = 0x80001103;	
	/*容器信息无效*/
	int RT_CONTAINER_INFO_INVALID = 0x80001104;	
	/*容器满了*/
	int RT_CONTAINER_IS_FULL = 0x80001105;	
	/*未初始化(即没有解锁初始设备)*/
	int RT_NOT_INITIALIZE = 0x80001106;	
	/*RSA证书已存在*/
	int RT_CERT_RSA_EXIST = 0x80001201;	
	/*文件被占用*/
	int RT_FILE_IS_OCCUPIED = 0x80001202;	
	/*私钥长度错误*/
	int RT_PRIVATE_KEY_SIZE_ERR = 0x80001203;	
	/*证书数据为空*/
	int RT_CERT_DATA_EMPTY = 0x80001204;
	 /*未知错误*/
	int RT_UNKNOW_ERROR = 0x8000000F;	
	/*参数错误*/
	int RT_INVALID_PARAMETER = 0x8000000E;	
	/*不支持*/
	int RT_NOT_SUPORT = 0x8000000D;	
	/*缓冲区太小*/
	int RT_BUFFER_SMALL = 0x8000000C;	
	/*越界*/
	int RT_RANGE_OVERFLOW = 0x8000000B;	
	/*申请内存失败*/
	int RT_MEMORY_ALLOC_FAILED = 0x80000003;
	/*互斥体错误*/
	int RT_MUTEX_ERROR = 0x80000010;	
	/*失败*/
	int RT_FAILED = 0x80000000;	
	/* 设备断开*/
	int DEV_IS_DISCONNECT = 0x08000001; ///设备断开
	
	/** 最多可操作248个文件**/
	int	MAX_FILE_COUNT = 248;
	
	int READ_DATA_LEN = 255; //USB透传模式 每次读写数据的长度（包含密文算法填充数据长度）
	int RANDOM_BLOCK_LEN = 16; //USB透传模式下 获取随机数据的长度
	/**
	 * PIN length limits, at most 8 and at least 2.
	 */
	int	HB_MAX_PIN_LENGTH = 8;
	int HB_MIN_PIN_LENGTH = 2;
	
	//注册的广播
	int CONNECTION_CHANGE = 200;// 设备接入广播
	int CONNEC_BREAK = 300; // 设备断开广播
	int KEY_SHUT_DOWN = 400;// 密钥关闭广播

}
