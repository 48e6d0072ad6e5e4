/*
 * Packs a map of hex tags to hex values into BER-TLV bytes. Entries are written in HashMap
 * iteration order, so the order of tags in the output is not fixed.
 */
package com.seltarix.mpose.business;

import com.seltarix.utils.PubUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * TLV组包：tag(十六进制) -> value(十六进制) 转为BER-TLV字节
 */
public class TlvUtil {

	/**
	 * 值为null的tag不组包；128字节及以上的值用0x81/0x82长度格式。
	 */
	public static byte[] mapToTlv(HashMap<String, String> map) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			// Both tag and value go through StrToHex, so an odd-length string loses its last hex
			// digit.
			byte[] tag = PubUtils.StrToHex(entry.getKey());
			byte[] value = PubUtils.StrToHex(entry.getValue());
			out.write(tag);
			// Length coding: a 200-byte value gets 81 C8, a 300-byte value gets 82 01 2C, and
			// anything over 65535 bytes fails the whole call.
			if (value.length < 0x80) {
				out.write(value.length);
			} else if (value.length <= 0xff) {
				out.write(0x81);
				out.write(value.length);
			} else if (value.length <= 0xffff) {
				out.write(0x82);
				out.write(PubUtils.short2byteBigendian(value.length));
			} else {
				throw new Exception("TLV value too long: " + entry.getKey());
			}
			out.write(value);
		}
		return out.toByteArray();
	}
}
