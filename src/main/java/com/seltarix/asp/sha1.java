/*
 * Hashes a byte array with SHA-1 and returns the 20-byte digest as 40 lowercase hex characters.
 */
package com.seltarix.asp;

import com.seltarix.utils.PubUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1摘要，结果为十六进制串
 */
public class sha1 {

	public String getDigestOfString(byte[] data) throws NoSuchAlgorithmException {
		return PubUtils.ByteArrayToHex(MessageDigest.getInstance("SHA-1").digest(data));
	}
}
