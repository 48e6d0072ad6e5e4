/*
 * Wraps the Des engine for hex-string callers. Each method hex-decodes its key and data, fits the
 * key to the length the engine takes, and runs every 8-byte block through it on its own with no
 * chaining, padding a short final block. Outputs are hex strings rounded up to whole blocks, and
 * padding is not removed after decryption. PinBlock_ANSX98 feeds into Des3EncryptOrDecyrpt, and
 * one Des instance serves all calls on an object.
 */
package com.seltarix.utils;

import com.seltarix.asp.Des;

public class DesEncrypt {
	Des des = new Des();
	/**
	 * des 加解密运算
	 * @param strIn 加密字符串
	 * @param strKey 加密密钥
	 * @param IsEncrypt true 加密  false 解密
	 * @return 密文或原文
	 */
	public  String DesEncryptOrDecyrpt(String strIn,String strKey, boolean IsEncrypt)
	{
		byte[] key = PubUtils.StrToHex(strKey);
		byte[] text = PubUtils.StrToHex(strIn);
		byte[] pad = new byte[]{(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};
		byte[] key1 = new byte[8];
		// Longer keys are cut to their first 8 bytes and shorter ones are filled with 0xFF, so a
		// 5-byte key gets three 0xFF bytes.
		if(key.length >= 8)
		{
			Memcpy(key1, key, 0, 0, 8);
		}
		else if(key.length<8)
		{
			Memcpy(key1, key, 0, 0, key.length);
			Memcpy(key1, pad, key.length, 0, 8-key.length);
		}
		// Rblocks counts the bytes past the last whole block: a 10-byte input has blocks 1,
		// Rblocks 2 and a 16-byte result, and empty input yields an empty result.
		int blocks = text.length/8;
		int Rblocks = text.length-blocks*8;
		int len;
		if(Rblocks==0)
			len = blocks*8;
		else 
			len = (blocks+1)*8;
		byte[] result = new byte[len];
		byte[] bResult = new byte[]{1,2,3,4,5,6,7,8};
		byte[] btext = new byte[]{1,2,3,4,5,6,7,8};
		for(int i = 0;i<blocks;i++)
		{
			Memcpy(btext, text, 0, i*8, 8);
			des.DES_Block(key1, btext, bResult, IsEncrypt);
			Memcpy(result, bResult, i*8, 0, 8);
		}
		if(Rblocks!=0)
		{
			// The tail fills the front of btext and the 0xFF pad fills the rest; its output lands
			// at text.length-Rblocks, which equals blocks*8.
			Memcpy(btext, text, 0, text.length-Rblocks, Rblocks);
			Memcpy(btext, pad, Rblocks, 0, 8-Rblocks);
			des.DES_Block(key1, btext, bResult, IsEncrypt);
			Memcpy(result, bResult, text.length-Rblocks, 0, 8);
		}
		return  PubUtils.HexTostr(result);
		
	}
	/**
	 * 3des 加解密运算
	 * @param strIn 加密字符串
	 * @param strKey 加密密钥
	 * @param IsEncrypt true 加密  false 解密
	 * @return 密文或原文
	 */
	public  String Des2EncryptOrDecyrpt(String strIn,String strKey, boolean IsEncrypt)
	{
		byte[] key = PubUtils.StrToHex(strKey);
		byte[] text = PubUtils.StrToHex(strIn);
		byte[] pad = new byte[]{(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};

		byte[] key1 = new byte[16];
		// Here the key is held at 16 bytes for DES2_Block, cut or filled with 0xFF.
		if(key.length >= 16)
		{
			Memcpy(key1, key, 0, 0, 16);
		}
		else if(key.length<16)
		{
			Memcpy(key1, key, 0, 0, key.length);
			java.util.Arrays.fill(key1, key.length, 16, (byte) 0xff);
		}
		int blocks = text.length/8;
		int Rblocks = text.length-blocks*8;
		int len;
		if(Rblocks==0)
			len = blocks*8;
		else 
			len = (blocks+1)*8;
		byte[] result = new byte[len];
		byte[] bResult = new byte[]{1,2,3,4,5,6,7,8};
		byte[] btext = new byte[]{1,2,3,4,5,6,7,8};
		for(int i = 0;i<blocks;i++)
		{
			Memcpy(btext, text, 0, i*8, 8);
			des.DES2_Block(key1, btext, bResult, IsEncrypt);
			Memcpy(result, bResult, i*8, 0, 8);
		}
		if(Rblocks!=0)
		{
			Memcpy(btext, text, 0, text.length-Rblocks, Rblocks);
			Memcpy(btext, pad, Rblocks, 0, 8-Rblocks);
			des.DES2_Block(key1, btext, bResult, IsEncrypt);
			Memcpy(result, bResult, text.length-Rblocks, 0, 8);
		}
		return  PubUtils.ByteArrayToHex(result);
	}
	
	
	/**
	 * 3des 加解密运算
	 * @param strIn 加密字符串
	 * @param strKey 加密密钥
	 * @param IsEncrypt true 加密  false 解密
	 * @return 密文或原文
	 */
	public  String Des3EncryptOrDecyrpt(String strIn,String strKey, boolean IsEncrypt)
	{
		byte[] key = PubUtils.StrToHex(strKey);
		byte[] text = PubUtils.StrToHex(strIn);
		// Unlike the two methods above, this one pads with 0x80 followed by zeros, both for a
		// short key and for a short final block; a whole-block input gets no extra pad block.
		byte[] pad = new byte[]{(byte) 0x80,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00};
		byte[] key1 = new byte[16];
		if(key.length >= 16)
		{
			Memcpy(key1, key, 0, 0, 16);
		}
		else if(key.length<16)
		{
			Memcpy(key1, key, 0, 0, key.length);
			// the pad is 80 and zeros; key1 is already zero past the pad's 8 bytes
			Memcpy(key1, pad, key.length, 0, Math.min(8, 16-key.length));
		}
		int blocks = text.length/8;
		int Rblocks = text.length-blocks*8;
		int len;
		if(Rblocks==0)
			len = blocks*8;
		else 
			len = (blocks+1)*8;
		byte[] result = new byte[len];
		byte[] bResult = new byte[]{1,2,3,4,5,6,7,8};
		byte[] btext = new byte[]{1,2,3,4,5,6,7,8};
		for(int i = 0;i<blocks;i++)
		{
			Memcpy(btext, text, 0, i*8, 8);
			des.DES2_Block(key1, btext, bResult, IsEncrypt);
			Memcpy(result, bResult, i*8, 0, 8);
		}
		if(Rblocks!=0)
		{
			Memcpy(btext, text, 0, text.length-Rblocks, Rblocks);
			Memcpy(btext, pad, Rblocks, 0, 8-Rblocks);
			des.DES2_Block(key1, btext, bResult, IsEncrypt);
			Memcpy(result, bResult, text.length-Rblocks, 0, 8);
		}
		return  PubUtils.ByteArrayToHex(result);
	}
	
	/**
	 * 检验数据Mac 运算
	 * @param strIn 加密字符串
	 * @param strInit 初始数据
	 * @param strKey 加密密钥
	 * @return MAC
	 */
	public  String Mac(String strIn, String strInit, String strKey)
	{
		// The arguments reach the engine in the order init, data, key, not in the order this
		// method takes them; the X9.9 and X9.19 variants below do the same.
		byte[] result = des.MAC(PubUtils.StrToHex(strInit), PubUtils.StrToHex(strIn), PubUtils.StrToHex(strKey));
		return PubUtils.ByteArrayToHex(result);
	}
	
	
	/**
	 * 检验数据Mac 运算（ANSI X9.9）
	 * @param strIn 加密字符串
	 * @param strInit 初始数据
	 * @param strKey 加密密钥
	 * @return MAC
	 */
	public  String Mac_ANSX99(String strIn, String strInit, String strKey)
	{
		byte[] result = des.MAC_ANSI_X99(PubUtils.StrToHex(strInit), PubUtils.StrToHex(strIn), PubUtils.StrToHex(strKey));
		return PubUtils.ByteArrayToHex(result);
	}
	
	
	/**
	 * 检验数据Mac 运算（ANSI X9.19）
	 * @param strIn 加密字符串
	 * @param strInit 初始数据
	 * @param strKey 加密密钥
	 * @return MAC
	 */
	public  String Mac_ANSX919(String strIn, String strInit, String strKey)
	{
		byte[] result = des.MAC_ANSI_X919(PubUtils.StrToHex(strInit), PubUtils.StrToHex(strIn), PubUtils.StrToHex(strKey));
		return PubUtils.ByteArrayToHex(result);
	}
	/**
	 * 由PIN码生成PIN控制字段（PIN BLOCK)，ANSI标准规定格式。
	 * @param pincode PIN码
	 * @param pan 主账号
	 * @param strKey 加密密钥
	 * @return PinBlock 
	 */
	public String PinBlock_ANSX98(String pincode, String pan, String strKey) {
		
		byte[] pindata = pincode.getBytes();
		byte[] pandata = pan.getBytes();
		byte[] panblock = new byte[12];
		// Takes the 12 PAN characters that end just before its last one, e.g. indexes 6 to 17 of a
		// 19-character PAN. A PAN shorter than 13 characters makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(pandata, pandata.length - 13, panblock, 0, 12);
		byte[] result = des.PINBLOCK_X98_FORMAT(PubUtils.ASCII_To_BCD(pindata, pindata.length), PubUtils.ASCII_To_BCD(panblock, panblock.length));
		// The formatted block is turned back into hex and encrypted with the 16-byte key and 0x80
		// padding of Des3EncryptOrDecyrpt.
		return Des3EncryptOrDecyrpt(PubUtils.HexTostr(result), strKey,true);
	}
	
	/**
	 * 由PIN生成mac
	 */
	public String PinToMac(String strPin)
	{
		// A null or empty PIN gives null; otherwise the text is hex-encoded and MACed with fixed
		// 16-digit init and key strings.
		if(strPin == null || strPin.length() == 0)
			return null;
		String hexPin = PubUtils.StringToHex(strPin);
		return Mac(hexPin,"0000000000000000","0000000000000000");
	}
	
	
	/**
	 * Copies len bytes forward from input[inpos] to output[outpos], with the arguments in a
	 * different order from System.arraycopy. Out-of-range indexes throw
	 * ArrayIndexOutOfBoundsException, and a len of 0 or less copies nothing.
	 */
	private static void Memcpy(byte[] output,byte[] input,int outpos,int inpos,int len)
	{
		for(int i =0;i<len;i++)
		{
			output[outpos+i] = input[inpos+i];
		}	
	}
	
	/**
	 * Runs an X9.9 MAC and a Des3 decryption on fixed hex samples and prints both results.
	 */
	public static void main(String[] args)
	{
		String mackey = "85ef4f753905d284";
		String macin = "301F311CAC130BB8D611A89C336E05F89A6E48BBC6EE269C";
		String strint ="0000000000000000";
		String strorg="cb5afc787c6b58e3b46b1008526c7e4d";
		DesEncrypt des = new DesEncrypt();
		String mac = des.Mac_ANSX99(macin, strint, mackey);
		System.out.println(mac);
		String desencode = des.Des3EncryptOrDecyrpt("151337ADE788CA1A", strorg, false);
		System.out.println(desencode);
	}
	
}
