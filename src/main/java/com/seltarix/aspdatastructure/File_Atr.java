package com.seltarix.aspdatastructure;

/**
 * 该PKI设备的具体文件属性结构定义.
 * 
 *
 */
public class File_Atr {
	/**
	 * 文件类型，定义如上,在文件和密钥操作时指定所需访问的文件类型是MF、MF_DFLst、MF_DFHex、EF_Comm、EF_PriKey、EF_Fix_Rec、EF_No_Fix_Rec、EF_Cyc_Rec 、 EF_APCOS 或EF_KEY 时使用.
	 */
	public byte bFileType;
	
	/**
	 * 文件大小,包括基本信息大小.
	 */
	public int nFileSize;
	
    /**
     *该参数表示创建文件或读文件所需权限要求，共有以下8档： 1、无需PIN通过； 2、PIN通过非ADK外部认证通过； 3、ADK外部安全认证通过； 4、个人化PIN通过； 5、用户PIN通过； 6、SO PIN通过； 7、自定义密钥认证；
     */
	public byte bCreateOrReadRight;
	
	
	/**
	 * 删除文件或者写文件所需权限要求，共有以下8档： 1、无需PIN通过； 2、PIN通过非ADK外部认证通过； 3、ADK外部安全认证通过； 4、个人化PIN通过； 5、用户PIN通过； 6、SO PIN通过； 7、自定义密钥认证； 8、禁止.
	 */
	public byte bDeleteOrWriteRight;

	/**
	 * 文件ID (只为EF_COMMON、EF_PRIVATEKEY、EF_FIXED_LEN_REC、EF_VAR_LEN_REC、EF_CYC_REC 、 EF_APCOS file 有效 ).
	 */
	public byte bShortID;
	
	/**
	 * 预留 MF和DF/EF的安全属性，0、2 包括：00：开放；01、03：PIN 认证后操作；04、05 非ADK 外部认证通过。
	 */
	public byte bSecurityAttr;
	
	/**
	 * DF/EF的应用类型，包括： 00：未定义 01：个人应用 02：单位应用.
	 */
	public byte bDFAPPType;
	
	/**
	 * DF/EF的使用范围： 00：未定义 01：内部应用 02：外部应用 03：用户自定义.
	 */
	public byte bUsePurview;
	
	/**
	 * EF 的初始化状态： 00：未初始化状态 01：初始化状态.
	 */
	public byte bInitState;
	
	/**
	 * 保留.
	 */
	public byte[] bRFU = new byte[32];

}
