/*
 * Pins the encoding rules under the jobs' messages. It covers TLV building and parsing with long
 * lengths, templates and null values, and the XML round trip of a trade map. It also covers
 * PubUtils' hex helpers, the key lengths the two DesEncrypt classes accept, and X9.19 MAC and
 * triple DES results checked against StubCrypto. No Android runtime is used, so the class runs on
 * plain JUnit.
 */
package com.seltarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltarix.mpose.business.TlvUtil;
import com.seltarix.mpose.mac.DesEncrypt;
import com.seltarix.mpose.xml.XmlCreator;
import com.seltarix.mpose.xml.XmlReadRequest;
import com.seltarix.stubs.StubCrypto;

import java.util.HashMap;

import org.junit.Test;

/** The hex, TLV, XML and MAC rules that the jobs' messages rest on. */
public class EncodingRulesTest {

	@Test
	public void tlvLongLengthsAndTemplatesRoundTrip() throws Exception {
		StringBuilder modulus = new StringBuilder();
		// 144 bytes is over 127, so the DF02 length must take the long BER form to survive the
		// round trip.
		for (int i = 0; i < 144; i++) {
			modulus.append("ab");
		}
		HashMap<String, String> map = new HashMap<>();
		map.put("DF02", modulus.toString());
		map.put("71", "9f180400000001860a0102");
		map.put("9F26", null);
		// mapToTlv returns bytes; ByteArrayToHex and TlvProcess turn them back into a map keyed by
		// lowercase tags.
		String tlv = PubUtils.ByteArrayToHex(TlvUtil.mapToTlv(map));
		HashMap<String, String> back = PubUtils.TlvProcess(new String[] { tlv });
		assertEquals(modulus.toString(), back.get("df02"));
		// The 71 template comes back whole as one value, not split into the tags inside it.
		assertEquals("9f180400000001860a0102", back.get("71"));
		// A null value comes back as null.
		assertNull(back.get("9f26"));
	}

	@Test
	public void savedTradeXmlKeepsSpacesAndEmptyValues() throws Exception {
		HashMap<String, String> trade = new HashMap<>();
		trade.put("field60", "80011                 127.0.0.0      000001");
		trade.put("field52", "");
		trade.put("field55", null);
		String xml = XmlCreator.createXML2String("XML", trade);
		// The XML goes to hex and back to text before parsing; runs of spaces in field60 must
		// survive, and both "" and null read back as "".
		HashMap<String, String> back = new XmlReadRequest().readXmlBySAX(PubUtils.HexToAscci(PubUtils.StringToHex(xml)));
		assertEquals(trade.get("field60"), back.get("field60"));
		assertEquals("", back.get("field52"));
		assertEquals("", back.get("field55"));
	}

	@Test
	public void hexRulesOfTheDeviceCommands() {
		// 16 as 4 hex digits is 0010; int2Hex adds no padding past the value's own digits, and
		// fullString pads decimal 30 to 030.
		assertEquals("0010", PubUtils.PaddingHexintToString(16, 4));
		assertEquals("10", PubUtils.int2Hex(0x10));
		assertEquals("9000", PubUtils.int2Hex(0x9000));
		assertEquals("030", PubUtils.fullString(30, 3));
		// 17 hex digits give 8 bytes, so the odd last digit forms no byte.
		assertEquals(8, PubUtils.StrToHex("00000000000000000").length);
		// The status word comes from the last two of the 3 bytes: 0x90 and 0x01 give 0x9001.
		assertEquals(0x9001, PubUtils.GetDeviceStateResponse(new byte[] { 1, (byte) 0x90, 1 }, 3));
	}

	@Test
	public void doubleLengthKeysAreUsedWholeAndShortKeysArePadded() {
		String block = "0011223344556677";
		String key = "0123456789ABCDEFFEDCBA9876543210";
		// With a 16-byte key, Des3EncryptOrDecyrpt and Des2EncryptOrDecyrpt in
		// mpose.mac.DesEncrypt give the same block.
		assertEquals(new DesEncrypt().Des3EncryptOrDecyrpt(block, key, true),
				new DesEncrypt().Des2EncryptOrDecyrpt(block, key, true));
		// This is the other class of the same name, in com.seltarix.utils, and its short keys are
		// extended.
		com.seltarix.utils.DesEncrypt des = new com.seltarix.utils.DesEncrypt();
		// In Des2EncryptOrDecyrpt an 8-byte key acts as that key followed by eight FF bytes.
		assertEquals(des.Des2EncryptOrDecyrpt(block, "0123456789ABCDEFFFFFFFFFFFFFFFFF", true),
				des.Des2EncryptOrDecyrpt(block, "0123456789ABCDEF", true));
		// In Des3EncryptOrDecyrpt a key of 8 hex digits acts as those digits followed by 8 and
		// then zeros up to 32 digits.
		assertEquals(des.Des3EncryptOrDecyrpt(block, "01234567800000000000000000000000", true),
				des.Des3EncryptOrDecyrpt(block, "01234567", true));
	}

	@Test
	public void retailMacAndTripleDesAgreeWithAnIndependentComputation() {
		String key = "0123456789ABCDEFFEDCBA9876543210";
		// The text joins the test card number with a 12-digit amount, and the MAC runs over its
		// hex.
		String data = PubUtils.StringToHex("6228480012345678901000000000100");
		DesEncrypt des = new DesEncrypt();
		// toUpperCase makes the comparison independent of the hex case DesEncrypt writes.
		assertEquals(StubCrypto.macX919(key, data), des.Mac_ANSX919(data, "0000000000000000", key).toUpperCase());
		assertEquals(StubCrypto.tdes(key, "0011223344556677", true),
				des.Des3EncryptOrDecyrpt("0011223344556677", key, true).toUpperCase());
	}
}
