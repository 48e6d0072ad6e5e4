/*
 * Shared helpers for the reader protocol: hex text to bytes and back, zero-padded hex and decimal
 * numbers, big-endian byte packing, BER-TLV parsing, BCD and amount formatting, and a small frame
 * for wrist devices. Every byte-to-hex path goes through HexTostr, which is why hex output is
 * lowercase throughout.
 */
package com.seltarix.utils;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

import java.util.HashMap;

/**
 * 公共工具：十六进制串与字节的互转、长度格式化、TLV解析。十六进制输出一律小写。
 */
public class PubUtils {

	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String TAG = "<" + CLASS_NAME + ">";

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String HexTostr(byte[] data) {
		return data == null ? "" : HexTostr(data, data.length);
	}

	/** 前len个字节，每字节两位小写十六进制 */
	public static String HexTostr(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// len must not exceed data.length; bytes 0x9f and 0x0a give "9f0a".
			sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static String ByteArrayToHex(byte[] data) {
		return HexTostr(data);
	}

	/** 十六进制串转字节，大小写均可；奇数长度时末尾半个字节舍去 */
	public static byte[] StrToHex(String str) {
		if (str == null) {
			return new byte[0];
		}
		// A null string gives an empty array; a non-hex pair throws NumberFormatException.
		byte[] result = new byte[str.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/** 字符串转为其字节的十六进制 */
	public static String StringToHex(String str) {
		// Uses the platform default charset, as does HexToAscci going back.
		return str == null ? "" : HexTostr(str.getBytes());
	}

	/** 十六进制还原为字符串，"3030"为"00" */
	public static String HexToAscci(String hex) {
		return hex == null ? null : new String(StrToHex(hex));
	}

	/** v的十六进制，左补0至width位 */
	public static String PaddingHexintToString(int v, int width) {
		// A longer value is never truncated, so 0x1ab at width 2 gives "1ab"; a negative value
		// gives 8 hex digits of its two's complement.
		return padZero(Integer.toHexString(v), width);
	}

	/** 一个字节为两位十六进制，更大的值按其全部位数输出 */
	public static String int2Hex(int v) {
		return PaddingHexintToString(v, 2);
	}

	/** v的十进制，左补0至width位 */
	public static String fullString(int v, int width) {
		return padZero(String.valueOf(v), width);
	}

	private static String padZero(String str, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/** 末两字节为状态字，大端 */
	public static int GetDeviceStateResponse(byte[] buf, int len) {
		if (buf == null || len < 2) {
			// A short or null buffer gives 0, the same as a status of 00 00; bytes 12 34 at the
			// end give 0x1234.
			return 0;
		}
		return ((buf[len - 2] & 0xff) << 8) | (buf[len - 1] & 0xff);
	}

	/**
	 * 解析BER-TLV十六进制串（tlv[0]），返回 tag -> value，均为原串的子串。
	 * 支持1或2字节tag，1字节长度及0x81/0x82长格式；71、72等模板整体作为值返回。
	 */
	public static HashMap<String, String> TlvProcess(String[] tlv) {
		HashMap<String, String> result = new HashMap<String, String>();
		String s = tlv[0];
		int offset = 0;
		try {
			while (offset + 4 <= s.length()) {
				int tagLen = 2;
				// A first byte with its low five bits set starts a two-byte tag: 9F gives tag 9F02
				// from "9F02", while 5A stays one byte.
				if ((Integer.parseInt(s.substring(offset, offset + 2), 16) & 0x1f) == 0x1f) {
					tagLen = 4;
				}
				String tag = s.substring(offset, offset + tagLen);
				offset += tagLen;
				int len = Integer.parseInt(s.substring(offset, offset + 2), 16);
				offset += 2;
				// 81 means one length byte follows and 82 two, taken from len & 0x03; "9F02" "06"
				// then "000000000100" yields value "000000000100".
				if (len == 0x81 || len == 0x82) {
					int bytes = len & 0x03;
					len = Integer.parseInt(s.substring(offset, offset + bytes * 2), 16);
					offset += bytes * 2;
				}
				// A repeated tag keeps the later value.
				result.put(tag, s.substring(offset, offset + len * 2));
				offset += len * 2;
			}
		} catch (RuntimeException e) {
			LogManagerMiddWare.MiddAndTransE(TAG, "TlvProcess error at " + offset + ": " + e);
		}
		return result;
	}

	public static byte[] short2byteBigendian(int v) {
		// Only the low 16 bits of v are kept.
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	public static byte[] int2byte(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	public static int byte2int(byte[] data) {
		int v = 0;
		for (byte b : data) {
			// Big-endian; with more than 4 bytes the earliest ones are shifted out.
			v = (v << 8) | (b & 0xff);
		}
		return v;
	}

	/** 两位十六进制转整数 */
	public static int HexToInt(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/** BCD十六进制串的数字即其本身，去掉补位的F */
	public static String bcd2String(String bcd) {
		// Every F is removed, not only a trailing pad, and lowercase f is removed too after
		// uppercasing.
		return bcd == null ? null : bcd.toUpperCase().replace("F", "");
	}

	/** ASCII数字压缩为BCD，奇数长度时末尾补F */
	public static byte[] ASCII_To_BCD(byte[] ascii, int len) {
		byte[] bcd = new byte[(len + 1) / 2];
		for (int i = 0; i < bcd.length; i++) {
			int high = Character.digit(ascii[i * 2], 16);
			// For "123" with len 3 this gives 12 and 3F; len must not exceed ascii.length.
			int low = i * 2 + 1 < len ? Character.digit(ascii[i * 2 + 1], 16) : 0x0f;
			bcd[i] = (byte) ((high << 4) | low);
		}
		return bcd;
	}

	/**
	 * 后台下发的小额免密限额（元，如"300.00"，或不带小数点的分）转为12位分值，无法解析时为"000000030000"。
	 */
	public static String FormatCash(String cash) {
		try {
			long fen;
			// "300.00" becomes 30000 and "000000030000"; a value with more than two decimals such
			// as "1.005" makes longValueExact throw, so it falls back to the default.
			if (cash.contains(".")) {
				fen = new java.math.BigDecimal(cash.trim()).movePointRight(2).longValueExact();
			} else {
				fen = Long.parseLong(cash.trim());
			}
			// Negative amounts and amounts over 12 digits also give the default, as does a null
			// cash, whose exception is caught here.
			if (fen >= 0 && fen <= 999999999999L) {
				return padZero(String.valueOf(fen), 12);
			}
		} catch (RuntimeException e) {
			LogManagerMiddWare.MiddAndTransE(TAG, "FormatCash error: " + cash);
		}
		return "000000030000";
	}

	/** 手环透传帧：起始、命令、动作、小端长度、数据、结束 */
	public static byte[] formatWristData(byte start, byte end, byte command, byte action, byte[] data) {
		byte[] result = new byte[data.length + 6];
		result[0] = start;
		result[1] = command;
		result[2] = action;
		// Length is little-endian: 3 data bytes give 03 00 and a 9-byte frame; a length over
		// 0xffff keeps only its low 16 bits.
		result[3] = (byte) data.length;
		result[4] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, result, 5, data.length);
		result[result.length - 1] = end;
		return result;
	}

	public static void WriteLog(String tag, String msg) {
		LogManagerMiddWare.MiddAndTransD(tag, msg);
	}

	public static void WriteLogHex(String tag, byte[] data) {
		// A null array logs an empty string, since the one-argument HexTostr handles null.
		LogManagerMiddWare.MiddAndTransD(tag, HexTostr(data));
	}
}
