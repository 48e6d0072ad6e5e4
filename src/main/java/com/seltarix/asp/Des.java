/*
 * DES and two-key 3DES on single 8-byte blocks, three MAC variants built on them, and an 8-byte
 * PIN block. Every cipher call goes through crypt, which runs ECB with no padding on exactly the
 * first 8 bytes of its input, so the MAC methods first zero-pad data with pad and then chain
 * blocks themselves.
 */
package com.seltarix.asp;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/3DES分组运算、MAC与PIN块。分组运算由javax.crypto的DES与DESede（ECB，无填充）完成。
 */
public class Des {

	/** 单DES一个分组，结果写入out8 */
	public void DES_Block(byte[] key8, byte[] in8, byte[] out8, boolean encrypt) {
		// A key shorter than 8 bytes is zero-padded and a longer one is cut to 8 by copyOf.
		System.arraycopy(crypt("DES", copyOf(key8, 8), in8, encrypt), 0, out8, 0, 8);
	}

	/** 双倍长密钥3DES（E-D-E）一个分组，结果写入out8 */
	public void DES2_Block(byte[] key16, byte[] in8, byte[] out8, boolean encrypt) {
		// Builds the 24-byte DESede key K1 K2 K1 from the 16-byte K1 K2, so the third stage reuses
		// the first half.
		byte[] key24 = new byte[24];
		System.arraycopy(key16, 0, key24, 0, 16);
		System.arraycopy(key16, 0, key24, 16, 8);
		System.arraycopy(crypt("DESede", key24, in8, encrypt), 0, out8, 0, 8);
	}

	/** 简易MAC：各分组异或后用单DES加密一次 */
	public byte[] MAC(byte[] init, byte[] data, byte[] key) {
		// All padded bytes are folded into one 8-byte block from init; for 16 data bytes, byte 3
		// of the block is init[3] ^ data[3] ^ data[11].
		byte[] block = copyOf(init, 8);
		byte[] padded = pad(data);
		for (int i = 0; i < padded.length; i++) {
			block[i % 8] ^= padded[i];
		}
		byte[] out = new byte[8];
		DES_Block(key, block, out, true);
		return out;
	}

	/** ANSI X9.9：单DES的CBC-MAC，数据末尾补0至8的倍数 */
	public byte[] MAC_ANSI_X99(byte[] init, byte[] data, byte[] key) {
		byte[] block = copyOf(init, 8);
		byte[] padded = pad(data);
		byte[] out = new byte[8];
		// Each 8-byte block is XORed into the running value and encrypted; the result becomes the
		// chaining value for the next block and is the MAC after the last one.
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				block[j] ^= padded[i + j];
			}
			DES_Block(key, block, out, true);
			System.arraycopy(out, 0, block, 0, 8);
		}
		return block;
	}

	/** ANSI X9.19：左半密钥CBC，最后一块用右半解密再用左半加密 */
	public byte[] MAC_ANSI_X919(byte[] init, byte[] data, byte[] key) {
		// key must hold at least 16 bytes; the arraycopy of the right half throws on a shorter
		// key.
		byte[] left = copyOf(key, 8);
		byte[] right = new byte[8];
		System.arraycopy(key, 8, right, 0, 8);
		byte[] block = MAC_ANSI_X99(init, data, left);
		byte[] out = new byte[8];
		DES_Block(right, block, out, false);
		DES_Block(left, out, block, true);
		return block;
	}

	/** ISO 9564 格式0：PIN块（0L + PIN + F补位）异或PAN块（0000 + PAN右12位） */
	public byte[] PINBLOCK_X98_FORMAT(byte[] pinBcd, byte[] panBcd) {
		StringBuilder pin = new StringBuilder();
		for (byte b : pinBcd) {
			pin.append(String.format("%02x", b & 0xff));
		}
		// Pads with f are dropped, so "123456" packed as 12 34 56 ff gives six digits and the
		// block starts 06 123456 followed by ff ff.
		String digits = pin.toString().replace("f", "");
		StringBuilder block = new StringBuilder(String.format("%02x", digits.length())).append(digits);
		while (block.length() < 16) {
			block.append('f');
		}
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++) {
			int pinByte = Integer.parseInt(block.substring(i * 2, i * 2 + 2), 16);
			// The first two PIN-block bytes are XORed with zero; bytes 2 to 7 take the first six
			// bytes of panBcd, which must be at least that long.
			int panByte = i < 2 ? 0 : panBcd[i - 2] & 0xff;
			result[i] = (byte) (pinByte ^ panByte);
		}
		return result;
	}

	private static byte[] crypt(String algorithm, byte[] key, byte[] in8, boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(in8, 0, 8);
		} catch (Exception e) {
			throw new IllegalStateException(algorithm + " failed", e);
		}
	}

	private static byte[] copyOf(byte[] src, int len) {
		byte[] dst = new byte[len];
		// Zero-pads or truncates to len bytes.
		System.arraycopy(src, 0, dst, 0, Math.min(len, src.length));
		return dst;
	}

	private static byte[] pad(byte[] data) {
		// Empty data still yields one zero block of 8; 8 bytes stay 8, and 9 bytes become 16.
		int len = data.length % 8 == 0 && data.length > 0 ? data.length : (data.length / 8 + 1) * 8;
		return copyOf(data, len);
	}
}
