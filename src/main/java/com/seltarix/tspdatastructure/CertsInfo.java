/*
 * Groups the public key, private key and certificate file IDs for one signing or verification call
 * with the certificate's name, content and signature length.
 */
package com.seltarix.tspdatastructure;

public class CertsInfo {
	/** 对应公钥ID号，从0-2 **/
	public byte PubKeyID = 0x00;
	/** 对应私钥ID号，从0-2 **/
	public byte PriKeyID = 0x00;
	/** 对应证书文件ID号，从0号-0xF7 **/
	public byte CertFileID = 0x00;
	
	/** 有EF选中且PIN已经校验通过的情况下，若有证书验证权限，构造签名原数据，成功返回签名数据长度 **/
	public short SignKeyLen;/// 无须填写
	/** 签名或验证证书的CN(公用名)项不大于64字符长度 **/
	public String strCertCN;/// 无须填写
	/** 签名或验证证书的证书内容，不大于4K **/
	public String strCertContent;/// DER编码格式证书或公钥

}
