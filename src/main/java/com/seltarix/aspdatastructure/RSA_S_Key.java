/*
 * Groups the RSA key, session key and RSA public key records; Key creates one as rsa_s_key.
 */
package com.seltarix.aspdatastructure;

/**
 * 该密钥结构是PKI设备SESSION密钥管理中专用的R_PRIVATE_SESSIONKEY定义.
 *
 */
public class RSA_S_Key {
	/**
	 * RSA密钥信息.
	 */
	public  RSAKey rsaKey;
	
	/**
	 * SESSION密钥信息,该结构与标准RSA/RC2密钥组成的数组的结构兼容.
	 */
	public  SessionKey sessionKey;
	
	/**
	 * RSA公钥信息.
	 */
	public  R_RSA_Public_Key rsaPubKey;
	
	/**
	 * 构造方法.
	 */
	public RSA_S_Key(){
		// All three parts are built here, so none is null after construction.
		this.rsaKey  =new RSAKey();
		this.sessionKey =new SessionKey();
		this.rsaPubKey =new R_RSA_Public_Key();
	}
	
}
