package com.seltarix.aspdatastructure;

/**
 * Describes one file or directory. The rights bytes use the numbered levels listed below, and
 * bReserved starts as a zeroed 32-byte array.
 */
public class FileInfo {
	/**
	 * 掩码.
	 */
	public int ulMask;
	
	/**
	 * 文件大小,包括文件基本信息大小.
	 */
	public int nTotalSpareSize;
	
	/**
	 * 可用文件空间,如果是目录,表示可用空间.
	 */
	public int nFileSpareSize;
	
	/**
	 * 文件或者目录空间使用情况,比如EF的记录数.
	 */
	public int nFileRemainSpareSize;
	
	/**
	 * 文件类型，定义如上,在文件和密钥操作时指定所需访问的文件类型是MF、MF_DFLst、MF_DFHex、EF_Comm、EF_PriKey、EF_Fix_Rec、EF_No_Fix_Rec、EF_Cyc_Rec 、 EF_APCOS、 EF_UPDATE 或EF_KEY 时使用.
	 */
	public byte bFileType;
	
    /**
     *该参数表示创建文件或读文件所需权限要求，共有以下8档： 1、无需PIN通过； 2、PIN通过非ADK外部认证通过； 3、ADK外部安全认证通过； 4、个人化PIN通过； 5、用户PIN通过； 6、SO PIN通过； 7、自定义密钥认证；
     */
	public byte bCreateOrReadRight;
	
	
	/**
	 * 删除文件或者写文件所需权限要求，共有以下8档： 1、无需PIN通过； 2、PIN通过非ADK外部认证通过； 3、ADK外部安全认证通过； 4、个人化PIN通过； 5、用户PIN通过； 6、SO PIN通过； 7、自定义密钥认证； 8、禁止.
	 */
	public byte bDeleteOrWriteRight;
	
	/**
	 * DF/EF的应用类型，包括： 00：未定义 01：个人应用 02：单位应用.
	 */
	public byte bAppOrSafe;
	
	/**
	 * 保留.
	 */
	public byte[] bReserved = new byte[32];

}
