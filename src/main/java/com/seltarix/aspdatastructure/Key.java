package com.seltarix.aspdatastructure;

/**
 * 抽象的根密钥,兼容各类密钥类型(目前最大的就是Session_Key结构).
 * 
 *
 */
public class Key {
    /**
     * 对象类型.
     */
    public  byte  bObjectType;
    
    /**
     * 密钥类型.
     */
    public  long  dwKeySpec;	
    
    /**
     * 密钥入库权限:公钥和私钥的权限分别为公用和私有
     */
    public  long  dwFlags;	
    
    /**
     * 密钥实际填入数据.
     */
    public  Object pObject;
	
    /**
     * RSA及会话密钥信息.
     */
	public  RSA_S_Key rsa_s_key = new RSA_S_Key();
}
