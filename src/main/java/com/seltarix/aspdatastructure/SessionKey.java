/*
 * Holds a session key's value and settings with no behaviour of its own. KeyBuf (512 bytes), IV
 * and parameter (16 bytes each) have fixed sizes regardless of the length fields, so callers keep
 * nKeyLen and nIVLen within them. SaltBuf alone has no initialiser and stays null until assigned.
 */
package com.seltarix.aspdatastructure;

/**
 * 产生的key.
 * 
 *
 */
public class SessionKey {
	/**
	 * Session密钥ID.
	 */
	public  int  nKeyID;                   

	/**
	 * Session密钥长度.
	 */
	public  int  nKeyLen;                      
	
	/**
	 * Kept apart from nKeyLen; neither length changes the 512-byte size of KeyBuf.
	 */
	public  int  nEffectiveKeyLen;
	
	/**
	 * Session密钥值.
	 */
	public  byte[]  KeyBuf = new byte[512];                    

	/**
	 * Session密钥有效性.
	 */
	public  boolean  active;   
	
	/**
	 * Session密钥权限信息.
	 */
	public  long  dwFlags;                 

	/**
	 * 初始化向量的长度.
	 */
	public  int  nIVLen;                       

	/**
	 * 加密机制的初始化向量.
	 */
	public  byte[] IV = new byte[16];                         

	/**
	 * 算法标识.
	 */
	public  int  nAlgid;                       

	/**
	 * DES/anyUser时密钥管理中使用.
	 */
	public  int  BlockLen;   

	
	/**
	 *  CBC Initialization Vector for CDMF key generation加密机制.
	 */
	public  byte[] parameter = new byte[16];
	
	/**
	 * 算法工作模型相关信息.
	 */
	public  long  Padding; 


	/**
	 * Session密钥权限信息.
	 */
	public  long  Permissions;           

	/**
	 * 特别算法ALG_RC2_PLUS时的特别参数.
	 */
	public  long  Mode;                        
	
	/**
	 * DES/RC2 加密方式.
	 */
	public  long  Mode_Bits;                   

	/**
	 * Session密钥所使用的数据源配置.
	 */
	public  boolean  IsDataPadded;                     

	public  boolean  IsLengthPadded;   
	
	/**
	 * 盐值Salt的值.
	 */
	public  byte[] SaltBuf;                    

	/**
	 * 盐值Salt的长度.
	 */
	public  int  nSaltLen;

	public  boolean  ZteChannelState;	
		
	public byte ChanID;

}
