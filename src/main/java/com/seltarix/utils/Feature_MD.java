/*
 * Holds process-wide settings for a Bluetooth key device that verifies PINs and signs data. It has
 * three kinds of members: final per-project switches, mutable behaviour flags with their defaults,
 * and fixed string constants. Each set...Feature method switches on the flags one project profile
 * needs by writing these shared static fields. No method resets the fields, so a flag a setter
 * leaves alone keeps its default or whatever an earlier call wrote. Calling several setters merges
 * their flags, and the few setters that write false override an earlier true.
 */
package com.seltarix.utils;

public class Feature_MD {

	/**
	 * The BANK_* switches are static final compile-time constants, so Java inlines them into every
	 * class that reads them. Changing one needs those classes recompiled, and an if-block guarded
	 * by a false one can be dropped at compile time.
	 */
	public static final boolean BANK_GUIYANG = false;
	/**
	 * Unlike the BANK_* switches, the PROJECT_* strings are not final, so they can be reassigned
	 * at run time and are read fresh each time.
	 */
	public static  String PROJECT_GUIYANG= "GYCCB_BT";
	public static final boolean BANK_ABC = false;
	public static  String PROJECT_ABC= "ABC_BT";
	
	public static final boolean BANK_FJNX = false;
	public static  String PROJECT_FJNX= "FUJIANRC";
	
	public static final boolean BANK_SHANGHAI = false;
	public static  String PROJECT_SHANGHAI= "SHBANK";

	public static final boolean BANK_ZJNX =  true;
	public static  String PROJECT_ZJNX= "ZJRCC";
	
	/**
	 * BANK_MINSHENG_3 is the only switch in this group with no matching PROJECT_* string.
	 */
	public static final boolean BANK_MINSHENG_3 = false;

	public static final boolean BANK_GZNS = true;
	public static String PROJECT_GZNS = "GZRCB";

	public static final boolean BANK_YNRCC = true;
	public static String PROJECT_YNRCC = "YNRCC";
	
	public static final boolean BANK_SELTARIX =  true;
	/**
	 * PROJECT_SELTARIX holds the same text as PROJECT_FJNX and PROJECT_HRXJ, so comparing project
	 * strings cannot tell these three apart.
	 */
	public static String PROJECT_SELTARIX= "FUJIANRC";
	
	public static final boolean BANK_CHONGQ =  true;
	public static String PROJECT_CHONGQ= "CQRCB";
	
	public static final boolean BANK_HRXJ =  true;
	public static String PROJECT_HRXJ= "FUJIANRC";

	/**利用bth-mpose模块配对**/
	public static boolean BTH_MPOSE_AVAILABLE = false;
	/**是否按键确认**/
	public static boolean PRESS_KEY_CONFIRM = false;
	/**是否签名数据逆向**/
	public static boolean SIGNDATA_REVERSE = false;
	/**是否随机数确认**/
	public static boolean RANDOM_CONFIRM = false;
	/**方案设备加密之前必须先和设备两两配对(硬配对)**/
	public static boolean BT_CHIP_CC2640_PARAM_DEFAULT = false;
	/**和平台对接 暂时不用传**/
	public static boolean BT_CHIP_CC2640_PARAM_UNIPAY = false;
	/**方案设备加密之前必须先和设备两两配对(蓝牙配对)**/
	public static boolean  BT_CHIP_NXP_PARAM_DEFAULT = false;
	/**手腕设备**/
	public static boolean  BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT = false;
	/**第三方蓝牙key**/
	public static boolean  BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT = false;
	/**蓝牙配对时,是否需要输入配对码**/
	public static boolean BT_CODE_PAIR = false;
	/**密钥灌注需要发送会话密钥**/
	public static boolean SESSION_KEY_BUILD = false;
	/**若需发送会话密钥EAL3PLUS方式**/
	public static boolean SESSION_KEY_BUILD_EAL3PLUS = false;
	/**方案是否用利用8字节MAC验证PIN**/
	public static boolean INIT_VERIFY_PIN_8_BYTES_MAC = false;
	/**方案是否用明文验证PIN**/
	public static boolean VERIFY_PIN_PLAIN_TEXT = false;
	/**方案是否用3des或sha1验证PIN**/
	public static boolean VERIFY_PIN_3DES_SHA1 = false;
	/**方案是否用EAL3PLUS验证PIN**/
	public static boolean VERIFY_PIN_EAL3PLUS = false;
	/**方案验证pin时，使用无pin的第三方key**/
	public static boolean VERIFY_PIN_THIRD_KEY_WITHOUT_PIN = false;
	/**方案使用logonUser验证pin**/
	public static byte VERIFY_PIN_USER = 0;
	/**方案使用administratorUser验证pin**/
	public static byte VERIFY_PIN_ADMIN = 1;
	/**方案是否用明文修改PIN**/
	public static boolean CHANGE_PIN_PLAIN_TEXT = false;
	/**改pin不需要传随机数明文**/
	public static boolean DISPLAY_RANDOM_PLAIN_TEXT = false;
	/**方案是否用3des或sha1修改PIN，前提是初始的PIN验证为3des或sha1**/
	public static boolean CHANGE_PIN_3DES_SHA1 = false;
	/**方案是否用EAL3PLUS修改PIN**/
	public static boolean CHANGE_PIN_EAL3PLUS = false;
	/**方案使用ADF1密钥签名是否需要增加PIN验证**/
	public static boolean ADF1_SECRET_KEY_GET_INIT_AUTHORITY = true;
	/**方案签名时发送数据是否是gbk编码**/
	public static boolean SIGNCONTENT_ENCODE_FORMAT_GBK = false;
	/**方案签名时发送数据是否是utf8编码**/
	public static boolean SIGNCONTENT_ENCODE_FORMAT_UTF8 = false;
	/**方案是二代定制方案 默认为true**/
	public static final boolean BT_RELEASE_VER2 =  true;
	/**是否要传证书序列号参数**/
	public static boolean MULTI_CERT_SUPPORT = false;
	/**是否要传虹膜PIN参数**/
	public static boolean IRIS_PIN_VERIFY_SUPPORT = false;
	/**是否用p7签名**/
	public static boolean P7 = false;
	/**方案签名时的hash方式是否是sha1**/
	public static boolean SIGNCONTENT_HASH_FORMAT_SHA1 = false;
	/**方案签名时的hash方式是否是sha256**/
	public static boolean SIGNCONTENT_HASH_FORMAT_SHA256 = false;
	/**方案签名时的hash方式是否是sm3**/
	public static boolean SIGNCONTENT_HASH_FORMAT_SM3 = false;
	/**签名流程是否先进行pin验证并验证通过以后才读证书**/
	public static boolean SIGNED_PROCESS_VERIFYPIN_FIRST= false;
	/**签名流程是否先进行pin验证（验证失敗）以后才读证书**/
	public static boolean SIGNED_PROCESS_INITIAL_PIN_PASS= false;
	/**方案蓝牙连接是否需要配对 完全不需要 对于蓝牙不需要配对的过程**/
	public static boolean BLUETOOTH_CONNECT_MODEL_NO_SSP= false;
	/**方案所用的证书是否需要升级**/
	public static boolean SERVERPLATFORM_IS_GEER= false;
	/**设备连接外置屏后 是否判断 没有外置 则不必进行pin验证等**/
	public static boolean BT_CONNECTED_EXTERNAL_DISPLAY_INFO = false;
	/**签名流程是否使用标准ocl 用sessionbegin readCert ReadCert签名**/
	public static boolean SIGNED_PROCESS_READ_CERT= false;
	/**证书是否需要去除base64头尾**/
	public static boolean GET_CERT_WITH_BASE64_HEADER = false;
	/**配对的时候是否只有6位**/
	public static boolean IS_SET_PAIR_PIN = false;
	
	/**
	 * 卡 key方案
	 **/
	public static final boolean BANK_SELTARIX_CARDKEY = true;
	/**
	 * 卡 key方案
	 **/
	public static final boolean BANK_MINSHENG3_CARDKEY = true;
	/**
	 * 手腕卡 key方案
	 **/
	public static final boolean BANK_HB_WRIST_CARDKEY = true;
	/**
	 * 卡 key应用aid的长度及内容 如：C0B6D1C04B657941707001
	 **/
	public static  String BT_KEY_APPLET_AID = "";
	/**
	 * 卡 应用aid的长度及内容  如：434D4243426C654361726401
	 **/
	public static  String BT_CARD_APPLET_AID = "";
	
	/**
	 * Final string constants like these are inlined into readers just as the BANK_* switches are.
	 * STRPIN_INFOS and STRPIN below follow the same ..._INFOS plus item naming.
	 */
	public static final String SESSIONKEY_INFOS = "Sessionkey_Infos";
	public static final String SESSIONKEY = "SessionKey";
	/**
	 * control_para_def[4]=0x08, rand即为密钥生产指令SM2密钥的USERID，
	 * 密钥key的初始化权限增加PIN验证，密钥新增更新判断不能写取的密钥为SM2密钥。
	 **/
	public static final String ADF1_MASTER_SECRET_KEY = "48BB93C41401EC187A2133D52F4EE147"; // control_para_def[1:16]，密钥初始化参数扩展，
	/**
	 * The value is 16 characters long.
	 */
	public static final String USERID_SM2 = "1234567812345678"; // 默认SM2验签对应USERID根据实际项目可进行修改


	public static final String STRPIN_INFOS = "StrPin_Infos";
	public static final String STRPIN = "StrPin";


	/**
	 * setGuiYangFeature is the only setter that chooses GBK encoding and the only one that sets
	 * GET_CERT_WITH_BASE64_HEADER.
	 */
	public static void setGuiYangFeature() {
		SESSION_KEY_BUILD = true;
		SIGNCONTENT_ENCODE_FORMAT_GBK = true;
		SIGNCONTENT_HASH_FORMAT_SHA1 = true;
		SIGNED_PROCESS_VERIFYPIN_FIRST = true;
		GET_CERT_WITH_BASE64_HEADER = true;
    }
	
    /**
     * setABCFeature is the only setter that enables the EAL3PLUS options and BT_CODE_PAIR. It
     * enables EAL3PLUS for verifying the PIN, for changing it and for the session key.
     */
    public static void setABCFeature(){
        VERIFY_PIN_EAL3PLUS = true; 
        CHANGE_PIN_EAL3PLUS = true;
        SESSION_KEY_BUILD = true;//密钥灌注需要发送会话密钥
        // SESSION_KEY_BUILD is set just above, because by its own doc this option applies only
        // when a session key is sent.
        SESSION_KEY_BUILD_EAL3PLUS = true;//若需发送会话密钥EAL3PLUS方式
        BT_CODE_PAIR = true;
        SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
        MULTI_CERT_SUPPORT = true;
        SIGNCONTENT_HASH_FORMAT_SHA1 = true; 
     }

    /**
     * setFJNXFeature sets only the session-key, UTF-8 and SHA-1 flags. setSeltarixFeature,
     * setYNRCCFeature, setHRXJFeature and setCardKeyFeature each set these same three plus more.
     */
    public static void setFJNXFeature(){
        SESSION_KEY_BUILD = true;
        SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;
        SIGNCONTENT_HASH_FORMAT_SHA1 = true;
    }
    
    /**
     * setMinSheng3Feature sets no hash flag and no SESSION_KEY_BUILD, so those flags keep their
     * prior values. It is the only setter that selects the CC2640 chip and iris PIN support.
     */
    public static void setMinSheng3Feature(){
        BT_CHIP_CC2640_PARAM_DEFAULT = true;
        SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;
        VERIFY_PIN_THIRD_KEY_WITHOUT_PIN = true;

        /**支持多证书**/
        MULTI_CERT_SUPPORT = true;

        IRIS_PIN_VERIFY_SUPPORT = true;
    }
    
    /**
     * setShangHaiFeature is the only setter that picks SHA-256 as the signing hash.
     */
    public static void setShangHaiFeature(){
        SESSION_KEY_BUILD = true; 
        SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;
        SIGNCONTENT_HASH_FORMAT_SHA256 = true;
    }

    /**
     * setZheJiangFeature writes ten flags, more than any other setter. It sets both
     * SIGNED_PROCESS_INITIAL_PIN_PASS and SIGNED_PROCESS_VERIFYPIN_FIRST true, and it sets no hash
     * flag.
     */
    public static void setZheJiangFeature(){
          BT_CHIP_NXP_PARAM_DEFAULT = true;   
          SESSION_KEY_BUILD = true;  //密钥灌注需要发送会话密钥（建立安全通道、pin加密）
          SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
          SIGNED_PROCESS_INITIAL_PIN_PASS = true;//签名流程是否先进行pin验证（验证失敗）以后才读证书
          BLUETOOTH_CONNECT_MODEL_NO_SSP= true;
          SIGNED_PROCESS_VERIFYPIN_FIRST =true;// 签名流程是否先进行pin验证并验证通过以后才读证书
          SERVERPLATFORM_IS_GEER =true;//presign with geer
          BT_CONNECTED_EXTERNAL_DISPLAY_INFO=true;//连接外置屏后  是否判断 没有外置 则不必进入bth初始化流程
          SIGNED_PROCESS_READ_CERT = true;//签名流程是否使用标准ocl
          P7 = true; //签名  发送p7数据
      }


    	/**
    	 * setGZNSFeature shares GEER pre-signing, READ_CERT and P7 with setZheJiangFeature, but it
    	 * leaves the hash flags untouched.
    	 */
    	public static void setGZNSFeature(){
	      BT_CHIP_NXP_PARAM_DEFAULT = true;
	      // This explicit false undoes a true left by an earlier setter such as
	      // setZheJiangFeature, setChongQingFeature or setHRXJFeature. Called first, it only
	      // restates the default.
	      SIGNED_PROCESS_INITIAL_PIN_PASS = false;
	      SESSION_KEY_BUILD = true;
	      SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;
	      SERVERPLATFORM_IS_GEER =true;//presign with geer
		  SIGNED_PROCESS_READ_CERT = true;
		  P7 = true;
    	}

		/**
		 * setYNRCCFeature is the only setter that turns on key-press confirmation, reversed
		 * signing data, random-number confirmation and DISPLAY_RANDOM_PLAIN_TEXT.
		 */
		public static void setYNRCCFeature(){
			SESSION_KEY_BUILD = true;
		 	SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;
			SIGNCONTENT_HASH_FORMAT_SHA1 = true;
		 	BLUETOOTH_CONNECT_MODEL_NO_SSP= true;
			SIGNED_PROCESS_READ_CERT = true;
			PRESS_KEY_CONFIRM = true;
			SIGNDATA_REVERSE = true;
			RANDOM_CONFIRM = true;
		  	DISPLAY_RANDOM_PLAIN_TEXT = true;
		  
		}
		
	public static void setSeltarixFeature(){
	      BT_CHIP_NXP_PARAM_DEFAULT = true;
	      SESSION_KEY_BUILD = true; 
		  SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
		  SIGNCONTENT_HASH_FORMAT_SHA1 = true;
		  // False is already the declared default, so this write changes something only if the
		  // field was set true elsewhere before this call.
		  IS_SET_PAIR_PIN = false;
    	}

	/**
	 * setChongQingFeature selects no BT_CHIP_* flag and no hash flag; setHRXJFeature sets the same
	 * flags plus the NXP chip and SHA-1.
	 */
	public static void setChongQingFeature(){
		BT_CONNECTED_EXTERNAL_DISPLAY_INFO=true;//连接外置屏后  是否判断 没有外置 则不必进入bth初始化流程
		SIGNED_PROCESS_INITIAL_PIN_PASS = true;//签名流程是否先进行pin验证（验证失敗）以后才读证书
		SESSION_KEY_BUILD = true;
		SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
		SIGNED_PROCESS_READ_CERT = true;

    }
    
    
	public static void setCardKeyFeature(){
	      // Writing false here clears SIGNED_PROCESS_INITIAL_PIN_PASS if an earlier setter turned
	      // it on.
	      SIGNED_PROCESS_INITIAL_PIN_PASS = false;
	      // This is the only profile besides setWristCardKeyFeature that verifies the PIN in plain
	      // text.
	      VERIFY_PIN_PLAIN_TEXT = true;
	      BT_CHIP_NXP_PARAM_DEFAULT = true;
	      SESSION_KEY_BUILD = true;
		  SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
		  SIGNCONTENT_HASH_FORMAT_SHA1 = true;
    }
    
    /**
     * setWristCardKeyFeature selects the wrist chip flag instead of NXP and sends no session key.
     * It turns SIGNED_PROCESS_VERIFYPIN_FIRST on while forcing SIGNED_PROCESS_INITIAL_PIN_PASS
     * off.
     */
    public static void setWristCardKeyFeature(){
	      SIGNED_PROCESS_INITIAL_PIN_PASS = false;
	      VERIFY_PIN_PLAIN_TEXT = true;
	      BT_CHIP_LEYUAN_WRIST_PARAM_DEFAULT = true;
		  SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
		  SIGNCONTENT_HASH_FORMAT_SHA1 = true;
		  SIGNED_PROCESS_VERIFYPIN_FIRST =true;
    }
    
    public static void setHRXJFeature(){
        BT_CHIP_NXP_PARAM_DEFAULT = true;
        BT_CONNECTED_EXTERNAL_DISPLAY_INFO = true;//连接外置屏后  是否判断 没有外置 则不必进入bth初始化流程
        SIGNED_PROCESS_INITIAL_PIN_PASS = true;//签名流程是否先进行pin验证（验证失敗）以后才读证书
        SESSION_KEY_BUILD = true;
        SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
        SIGNED_PROCESS_READ_CERT = true;
        SIGNCONTENT_HASH_FORMAT_SHA1 = true;
    }
    
    /**
     * setMS3CardKeyFeature selects the third-party-key NXP flag and shares
     * VERIFY_PIN_THIRD_KEY_WITHOUT_PIN with setMinSheng3Feature.
     */
    public static void setMS3CardKeyFeature(){
    	BT_THIRDKEY_CHIP_NXP_PARAM_DEFAULT = true;
    	VERIFY_PIN_THIRD_KEY_WITHOUT_PIN = true;
        SIGNCONTENT_ENCODE_FORMAT_UTF8 = true;//方案签名时发送数据是否是utf8编码
        SIGNCONTENT_HASH_FORMAT_SHA1 = true;
        // Only this setter fills the two AID strings; before it runs they hold their empty
        // defaults. The hex texts are 22 and 24 characters, which is 11 and 12 bytes.
        BT_KEY_APPLET_AID = "C0B6D1C04B657941707001";
        BT_CARD_APPLET_AID = "434D4243426C654361726401";
    }
}
