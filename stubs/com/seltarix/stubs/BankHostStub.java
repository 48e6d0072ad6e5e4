package com.seltarix.stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's bank host, a server that can't be had here. It takes each request map
 * that the SDK hands the app and returns the reply map that ServiceController reads, computed from
 * the request and its own state: its clock, the work keys it issued at the last sign-in (under
 * the main key the reader holds), its card accounts, and the reply MAC under its MAK.
 */
public class BankHostStub {

	/** A card account: balance in fen and PIN. */
	private static class Account {
		long balance;
		final String pin;

		Account(long balance, String pin) {
			this.balance = balance;
			this.pin = pin;
		}
	}

	public String smallDenseLines = "300.00";
	/** The reader's main key as the host knows it; work keys are issued under it. */
	public String mainKey = StubCrypto.MAIN_KEY;
	private String auk;
	private boolean authenticated;
	private int terminals;
	// IC public keys (RID + index -> TLV) and AIDs (9F06 entry -> TLV) that terminals download
	private final Map<String, String> icKeys = new LinkedHashMap<>();
	private final Map<String, String> aids = new LinkedHashMap<>();
	public long clockOffset;
	private String mak;
	private String pik;
	private String tdk;
	private final Map<String, Account> accounts = new HashMap<>();
	private final List<HashMap<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
	private boolean corruptNextMac;
	/** Contact IC consumes are approved with issuer data: authentication (91) and a script (71). */
	public boolean issuerScripts;
	private final String issuerKey = StubCrypto.random(16);
	// approved consumes not yet given back: trade number + MMDD + time -> amount
	private final Map<String, String> trades = new HashMap<>();
	private int reference;

	public BankHostStub() {
		for (String index : new String[] { "01", "02" }) {
			String modulus = StubCrypto.random(144);
			String head = "9F0605A0000003339F2201" + index + "DF050420301231";
			icKeys.put("A000000333" + index, head + "DF060101DF070101DF0290" + modulus + "DF040103"
					+ "DF0314" + StubCrypto.sha1("A000000333" + index + modulus + "03"));
		}
		for (String aid : new String[] { "A0000003330101", "A000000333010102", "A000000333010106" }) {
			String entry = CardReaderStub.tlv("9F06", aid);
			aids.put(entry, entry + "DF010100" + "9F08020020" + "9F1B0400000000" + "DF1906000000100000"
					+ "DF2006000000100000" + "DF2106000000100000");
		}
	}

	/** Takes a reader's AUK as importDeviceZMK returned it under the ZMK; false if its check value fails. */
	public boolean importAuk(String zmk, String aukUnderZmk, String checkValue) {
		String clear = StubCrypto.tdes(zmk, aukUnderZmk, false);
		if (!StubCrypto.checkValue(clear).equalsIgnoreCase(checkValue)) {
			return false;
		}
		auk = clear;
		return true;
	}

	public int icKeyCount() {
		return icKeys.size();
	}

	public void openAccount(String pan, long balanceFen, String pin) {
		accounts.put(pan, new Account(balanceFen, pin));
	}

	public synchronized long balance(String pan) {
		return accounts.get(pan).balance;
	}

	/** The MAK issued at the last sign-in, in clear. */
	public String mak() {
		return mak;
	}

	/** The next reply goes out with a MAC that does not match it. */
	public void corruptNextMac() {
		corruptNextMac = true;
	}

	/** The requests received so far, with what the host read from their card data. */
	public List<HashMap<String, String>> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() + clockOffset));
	}

	public synchronized HashMap<String, String> answer(HashMap<String, String> request) {
		HashMap<String, String> seen = new HashMap<>(request);
		requests.add(seen);
		String field60 = request.get("field60");
		String code = field60 == null ? "" : field60.substring(0, 5);
		HashMap<String, String> reply = new HashMap<>();
		for (String key : new String[] { "ReqSn", "ReqDt", "ReqTm", "TerNo", "field60" }) {
			reply.put(key, request.get(key));
		}
		reply.put("field41", request.get("TerNo"));
		reply.put("RspCode", "00");
		switch (code) {
			case "89900": // sign in
				reply.put("ChannelDt", now().substring(0, 8));
				reply.put("ChannelTm", now().substring(8));
				reply.put("SmallDenseLines", smallDenseLines);
				break;
			case "89902": // sign in and new work keys
				issueWorkKeys(reply);
				break;
			case "80000": // balance
				cardTrade(request, seen, reply);
				reply.put("field128", mac(reply.get("field2") + field7(reply) + reply.get("ReqSn") + reply.get("RspCode")
						+ reply.get("field41") + reply.get("field49") + reply.get("field60")));
				break;
			case "80011": // consume
			case "80013": // consume cancel
			case "8D012": // the card's answer to the issuer's data, after a consume
				cardTrade(request, seen, reply);
				reply.put("field128", mac(reply.get("field2") + reply.get("field4") + field7(reply) + reply.get("ReqSn")
						+ reply.get("RspCode") + reply.get("field41") + reply.get("field49") + reply.get("field60")));
				break;
			case "80012": // reversal of a consume
			case "80014": // reversal of a consume cancel
				cardTrade(request, seen, reply);
				reply.put("field90", request.get("field90"));
				reply.put("field128", mac(reply.get("field2") + reply.get("field4") + field7(reply) + reply.get("ReqSn")
						+ reply.get("RspCode") + reply.get("field41") + reply.get("field49") + reply.get("field60")
						+ reply.get("field90")));
				break;
			case "89904": // main key, step 1: RN1 under the AUK proves the reader
				String field61 = request.get("field61");
				authenticated = auk != null && field61.substring(16, 32).equalsIgnoreCase(StubCrypto.tdes(auk, field61.substring(0, 16), true));
				if (authenticated) {
					reply.put("field61", StubCrypto.tdes(auk, field61.substring(32, 48), true)
							+ StubCrypto.tdes(auk, field61.substring(0, 16), true));
				} else {
					reply.put("RspCode", "A7"); // security error
				}
				break;
			case "89903": // main key, step 2: a terminal code and main key for the proven reader
				if (authenticated) {
					authenticated = false;
					mainKey = StubCrypto.random(16);
					reply.put("field41", String.format("2%07d", ++terminals));
					reply.put("MAINKEY", StubCrypto.tdes(auk, mainKey, true));
				} else {
					reply.put("RspCode", "A7");
				}
				break;
			case "89971": // IC public keys to hold: RID, index and expiry of each
				icParameters(request, seen, reply, "0" + String.join("", icKeys.values().stream()
						.map(tlv -> tlv.substring(0, 38)).toArray(String[]::new)));
				break;
			case "89972": // one IC public key
				String record = request.get("field48");
				icParameters(request, seen, reply, icKeys.get(record.substring(6, 16) + record.substring(22, 24)));
				break;
			case "89974": // AIDs to hold
				icParameters(request, seen, reply, "0" + String.join("", aids.keySet()));
				break;
			case "89975": // one AID's parameters
				icParameters(request, seen, reply, aids.get(request.get("field48")));
				break;
			default:
				reply.put("RspCode", "12"); // invalid transaction
				break;
		}
		if (corruptNextMac && reply.containsKey("field128")) {
			corruptNextMac = false;
			reply.put("field128", StubCrypto.xor(reply.get("field128"), "FFFFFFFF"));
		}
		return reply;
	}

	/** MAK and PIK under the main key, TDK under the XOR of their ciphertexts, each with its check value. */
	private void issueWorkKeys(HashMap<String, String> reply) {
		mak = StubCrypto.random(16);
		pik = StubCrypto.random(16);
		tdk = StubCrypto.random(16);
		String makCipher = StubCrypto.tdes(mainKey, mak, true);
		String pikCipher = StubCrypto.tdes(mainKey, pik, true);
		String tdkCipher = StubCrypto.tdes(StubCrypto.xor(makCipher, pikCipher), tdk, true);
		reply.put("mak", makCipher + StubCrypto.checkValue(mak));
		reply.put("pik", pikCipher + StubCrypto.checkValue(pik));
		reply.put("tdk", tdkCipher + StubCrypto.checkValue(tdk));
	}

	/**
	 * Reads the card number and amount (from the stripe card's track cipher under the TDK), checks
	 * the request MAC that the SDK has the reader compute (cancel and reversal) and the PIN block
	 * under the PIK, then answers the balance, debits a consume, or gives back the original trade
	 * that a cancel or reversal names in field90.
	 */
	private void cardTrade(HashMap<String, String> request, HashMap<String, String> seen, HashMap<String, String> reply) {
		String code = request.get("field60").substring(0, 5);
		String pan = request.get("field2");
		String amount = request.get("field4");
		if (pan == null) {
			String plain = StubCrypto.tdes(tdk, request.get("field35"), false);
			int len = Integer.parseInt(plain.substring(12, 14), 16) * 2;
			String track2 = plain.substring(14, 14 + len);
			pan = track2.substring(0, track2.indexOf('D'));
			amount = plain.substring(0, 12);
		}
		seen.put("pan", pan);
		seen.put("amount", amount);
		reply.put("field2", pan);
		reply.put("field4", amount);
		reply.put("field49", "156");
		reply.put("field32", "00004478210");
		reply.put("field33", "00004478210");
		reply.put("field37", String.format("%012d", ++reference));
		String field90 = request.get("field90");
		if (field90 != null) {
			String macData = pan + amount + field7(request) + request.get("field11") + request.get("TerNo")
					+ request.get("field49") + request.get("field60") + field90;
			boolean macOk = mac(macData).equalsIgnoreCase(request.get("field128"));
			seen.put("mac", macOk ? "ok" : "bad");
			if (!macOk) {
				reply.put("RspCode", "A0"); // MAC error
				return;
			}
		}
		Account account = accounts.get(pan);
		String pinBlock = request.get("field52");
		if (account == null) {
			reply.put("RspCode", "14"); // no such card
		} else if (pinBlock != null && !pinBlock.isEmpty()
				&& !StubCrypto.tdes(pik, pinBlock, false).equalsIgnoreCase(StubCrypto.pinBlock(account.pin, pan))) {
			reply.put("RspCode", "55"); // wrong PIN
		} else if (code.equals("80000")) {
			String balance = String.format("%012d", account.balance);
			reply.put("field54", "1001156C" + balance + "1002156C" + balance);
		} else if (code.equals("80011")) {
			long fen = Long.parseLong(amount);
			if (fen > account.balance) {
				reply.put("RspCode", "51"); // not enough money
			} else {
				account.balance -= fen;
				trades.put(request.get("ReqSn") + field7(request), amount);
				String emv = request.get("field55");
				if (issuerScripts && emv != null && !emv.isEmpty() && request.get("field22").startsWith("05")) {
					String arqc = CardReaderStub.tlv(emv).get("9F26");
					reply.put("field55", CardReaderStub.tlv("91", StubCrypto.tdes(issuerKey, arqc, true) + "3030")
							+ CardReaderStub.tlv("8A", "3030")
							+ CardReaderStub.tlv("71", "9F180400000001" + CardReaderStub.tlv("86", "04DA9F7900")));
				}
			}
		} else if (code.equals("8D012")) {
			seen.put("tc", CardReaderStub.tlv(request.get("field55")).get("9F26"));
		} else {
			// field90: 0200, then the original trade's number, MMDD and time
			String original = trades.remove(field90.substring(4, 20));
			if (original != null) {
				account.balance += Long.parseLong(original);
			}
			seen.put("original", original == null ? "unknown" : original);
		}
	}

	/** Checks the request MAC over field 7, the trade number, terminal and field 60, then answers field48. */
	private void icParameters(HashMap<String, String> request, HashMap<String, String> seen, HashMap<String, String> reply,
			String field48) {
		String macData = field7(request) + request.get("ReqSn") + request.get("TerNo") + request.get("field60");
		boolean macOk = mac(macData).equalsIgnoreCase(request.get("field128"));
		seen.put("mac", macOk ? "ok" : "bad");
		if (!macOk || field48 == null) {
			reply.put("RspCode", macOk ? "25" : "A0"); // record not found, MAC error
			return;
		}
		reply.put("field48", field48);
	}

	private static String field7(HashMap<String, String> reply) {
		return reply.get("ReqDt").substring(4) + reply.get("ReqTm");
	}

	/** The first 4 bytes of the X9.19 MAC under the MAK over the ASCII string. */
	private String mac(String macData) {
		return StubCrypto.macX919(mak, CardReaderStub.ascii(macData)).substring(0, 8);
	}
}
