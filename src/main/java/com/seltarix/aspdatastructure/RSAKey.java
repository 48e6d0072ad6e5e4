package com.seltarix.aspdatastructure;

/**
 * 该结构是公钥加载时使用的商用密码体系RSA密钥明文的结构.
 * RSAPRIVATEKEYSTRUCT RSA;
 * ASPSESSIONKEY DESKEY;
 * 
 *
 */
public class RSAKey {
	
	
	/**
	 * 加载后RSA密钥ID值，此序号的范围为从1～15.
	 */
	public  int nPriKeyID;
	
	/**
	 * 待加载RSA密钥密文使用DES密钥文件索引，即与bKeyFilename[bKeyFI]对应的文件，范围为0至7，0和1保留.
	 */
	public  byte bKeyFI;
	
	/**
	 * 待加载到设备中的参数密文长度(字节数),此密文可能为一个对称密钥的yPara定义,也可能是一组增援密钥通过bBlob对应的S_RSA定义encode.
	 */
	public  int nBlobLen;
	
    /**
     * 待加载到设备中的密文内容.
     */
	public  byte[] bBlob = new byte[255];
	
}
