package com.seltarix.stubs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key and MAC arithmetic that the reader and host stand-ins share: two-key 3DES in ECB, check
 * values, the ANSI X9.19 retail MAC, the ISO 9564 format-0 PIN block and SHA-1. Hex in upper case.
 */
public final class StubCrypto {

	/** The fixed main key that the SDK and the reader both hold. */
	public static final String MAIN_KEY = "81818181818181818181818181818182";

	private static final SecureRandom RANDOM = new SecureRandom();

	private StubCrypto() {
	}

	public static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return CardReaderStub.hex(b);
	}

	/** Two-key 3DES ECB over whole 8-byte blocks. */
	public static String tdes(String key, String data, boolean encrypt) {
		byte[] k = CardReaderStub.bytes(key);
		byte[] k24 = new byte[24];
		System.arraycopy(k, 0, k24, 0, 16);
		System.arraycopy(k, 0, k24, 16, 8);
		return CardReaderStub.hex(run("DESede", k24, CardReaderStub.bytes(data), encrypt));
	}

	/** 3DES of a zero block under the clear key. */
	public static String checkValue(String clearKey) {
		return tdes(clearKey, "0000000000000000", true);
	}

	public static String xor(String a, String b) {
		byte[] x = CardReaderStub.bytes(a);
		byte[] y = CardReaderStub.bytes(b);
		for (int i = 0; i < x.length; i++) {
			x[i] ^= y[i];
		}
		return CardReaderStub.hex(x);
	}

	/** ANSI X9.19 over the data (zero-padded): DES CBC under the left half, last block D(right), E(left). */
	public static String macX919(String key, String dataHex) {
		byte[] k = CardReaderStub.bytes(key);
		byte[] left = new byte[8];
		byte[] right = new byte[8];
		System.arraycopy(k, 0, left, 0, 8);
		System.arraycopy(k, 8, right, 0, 8);
		byte[] data = CardReaderStub.bytes(dataHex);
		byte[] padded = new byte[Math.max(8, (data.length + 7) / 8 * 8)];
		System.arraycopy(data, 0, padded, 0, data.length);
		byte[] block = new byte[8];
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				block[j] ^= padded[i + j];
			}
			block = run("DES", left, block, true);
		}
		block = run("DES", right, block, false);
		return CardReaderStub.hex(run("DES", left, block, true));
	}

	/** The clear ISO 9564 format-0 block of a PIN for a card number. */
	public static String pinBlock(String pin, String pan) {
		StringBuilder pinField = new StringBuilder(String.format("%02X", pin.length())).append(pin);
		while (pinField.length() < 16) {
			pinField.append('F');
		}
		String digits = pan.substring(0, pan.length() - 1);
		String panField = "0000" + digits.substring(digits.length() - 12);
		return xor(pinField.toString(), panField);
	}

	public static String sha1(String hex) {
		try {
			return CardReaderStub.hex(MessageDigest.getInstance("SHA-1").digest(CardReaderStub.bytes(hex)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] run(String algorithm, byte[] key, byte[] data, boolean encrypt) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
