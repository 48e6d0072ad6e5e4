/*
 * Computes 16-bit CRCs over hex strings or raw bytes. crc_cal_16 and crc_cal_itt read two hex
 * digits per byte and bit-reflect each byte through reverse, which chains convertHexToBinary and
 * binaryToHex. They shift the bits MSB first into a register held to 16 bits by IntToUint, then
 * reflect each result byte again. CrcCompute works on a byte array with no reflection.
 */
package com.seltarix.utils;

public class CRC_Cal {

	/**
	 * 二进制转换成十六进制
	 * 
	 * @param strBinary
	 * @return
	 */
	public static String binaryToHex(String strBinary) {
		String binary = strBinary;
		StringBuffer sbuf = new StringBuffer();
		// 按四位得到整倍数
		int blength = binary.length() % 4;
		// A leading group shorter than four bits becomes the first digit, so the rest align from
		// the right: "101101" gives "2" then "d", i.e. "2d"; an empty string gives "".
		if (blength != 0) {
			String first = binary.substring(0, blength);
			sbuf.append(Integer.toHexString(Integer.parseInt(first, 2)));
			binary = binary.substring(blength);
		}
		// 每四位二进制数分割开来进行转换
		int cnum = binary.length() / 4;
		for (int i = 0; i < cnum; i++) {
			sbuf.append(Integer.toHexString(Integer.parseInt(binary.substring(i * 4, 4 * (i + 1)), 2)));
		}
		return sbuf.toString();
	}

	/**
	 * 高低位调换
	 * 
	 * @param d_in
	 * @return
	 */
	public static String reverse(String d_in) {

		String d_out = "";

		String strTmp = "";// 临时数据
		
		try {
			// 将源数据转化成二进制字符串
			strTmp = convertHexToBinary(d_in);
		} catch (Exception e) {		
			e.printStackTrace();
		}
		
		// Every pass reverses the same input, so the result equals one reversal: "01" is 00000001,
		// becomes 10000000 and returns as "80". A failed conversion leaves strTmp empty and
		// returns "".
		for (int i = 0; i < strTmp.length(); i++) {
			d_out = new StringBuffer(strTmp).reverse().toString();
		}

		// 二进制转化成十六进制标识符
		d_out = binaryToHex(d_out);

		return d_out;
	}

	/**
	 * 取低16位（有符号int转化成无符号值）
	 * 
	 * @param intVal
	 * @return
	 */
	public static int IntToUint(int intVal) {

		return 0xFFFF & intVal;
	}

	/**
	 * CRC16 计算，多项式 0x8005
	 * 
	 * @param srcData 十六进制字符串
	 * @param len
	 * @return
	 */
	public static int crc_cal_16(String srcData, int len) {
		int crc = 0;
		int i = 0;
		String strResult = "";
		String strTmp = "";
		short data = 0;
		for (i = 0; i < (srcData.length()) / 2; i++) {
			strTmp = srcData.substring(2 * i, 2 * i + 2);
			// u8 前8位反射
			strResult = reverse(strTmp);
			try {
				data = (short) Integer.parseInt(strResult, 16);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			// For each bit from 0x80 down, the register shifts left and takes the polynomial when
			// its old bit 15 was set, then takes it again when the data bit is set; the mask drops
			// the bit pushed past bit 15.
			for (int j = 0x80; j != 0; j = j / 2) {
				if ((crc & 0x8000) != 0) {
					crc *= 2;
					crc ^= 0x8005;
				} else {
					crc *= 2;
				}

				if ((data & j) != 0) {
					crc ^= 0x8005;
				}
				// 有符号转无符号
				crc = IntToUint(crc);
			}
		}

		strTmp = Integer.toHexString(crc);

		switch (strTmp.length()) {
		case 1:
			strTmp = "000" + strTmp;
			break;
		case 2:
			strTmp = "00" + strTmp;
			break;
		case 3:
			strTmp = "0" + strTmp;
			break;
		case 4:
			break;
		default:
			break;
		}

		// Each byte is reflected in place and the pair is not swapped: 0x001A pads to "001a", "1a"
		// reflects to "58", so 0x0058 is returned.
		String lowByte = reverse(strTmp.substring(2, 4));

		String highByte = reverse(strTmp.substring(0, 2));

		strResult = highByte + lowByte;

		crc = Integer.parseInt(strResult, 16);

		return crc;
	}

	/**
	 * 字符作为参数，CRC 计算，多项式 0x1021
	 * 
	 * @param srcData
	 * @param len
	 * @return
	 */
	public static int crc_cal_itt(String srcData, int len) {
		// Same steps as crc_cal_16, with polynomial 0x1021 instead of 0x8005.
		int crc = 0;
		int i = 0;
		String strResult = "";
		String strTmp = "";
		short data = 0;

		for (i = 0; i < (srcData.length()) / 2; i++) {
			strTmp = srcData.substring(2 * i, 2 * i + 2);

			strResult = reverse(strTmp);

			try {
				data = (short) Integer.parseInt(strResult, 16);			
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			
			for (int j = 0x80; j != 0; j = j / 2) {			
				if ((crc & 0x8000) != 0) {
					crc *= 2;
					crc ^= 0x1021;
				} else {
					crc *= 2;
				}
				if ((data & j) != 0) {
					crc ^= 0x1021;
				}
				
				crc = IntToUint(crc);
			}
		}

		strTmp = Integer.toHexString(crc);

		switch (strTmp.length()) {
		case 1:
			strTmp = "000" + strTmp;
			break;
		case 2:
			strTmp = "00" + strTmp;
			break;
		case 3:
			strTmp = "0" + strTmp;
			break;
		case 4:
			break;
		default:
			break;
		}


		String lowByte = reverse(strTmp.substring(2, 4));
		
		String highByte = reverse(strTmp.substring(0, 2));
		
		strResult = highByte + lowByte;

		crc = Integer.parseInt(strResult, 16);

		return crc;
	}


	public static String convertHexToBinary(String hexString) {
		long l = Long.parseLong(hexString, 16);
		String binaryString = Long.toBinaryString(l);
		// Long.toBinaryString drops leading zeros, so they are put back to give four bits per hex
		// digit: "0f" parses to 15, and "1111" becomes "00001111".
		int shouldBinaryLen = hexString.length() * 4;
		StringBuffer addZero = new StringBuffer();

		int addZeroNum = shouldBinaryLen - binaryString.length();
		for (int i = 1; i <= addZeroNum; i++) {
			addZero.append("0");
		}

		return addZero.toString() + binaryString;
	}

	static short CRC_DFE_POLY = (short) 0x8005;

	public static short CrcCompute(byte[] src, int length) {
		short crc = 0x00;
		for (int j = 0; j < length; ++j) {
			byte uc = src[j];
			for (int i = 0; i < 8; ++i) {
				// Each bit compares data bit 7 with register bit 15 and adds the polynomial after
				// the shift when they differ. With {0x01} and length 1, the first seven bits leave
				// crc at 0 and the last yields 0x8005, returned as the signed short -32763.
				if ((((uc & 0xff) ^ (crc >> 8 & 0xff)) & 0x80) != 0) {
					crc = (short) ((crc & 0xffff) << 1 ^ CRC_DFE_POLY);
				} else {
					crc = (short) ((crc & 0xffff)<< 1);
				}
				uc <<= 1;
			}
		}

		return crc;
	}
	

}
