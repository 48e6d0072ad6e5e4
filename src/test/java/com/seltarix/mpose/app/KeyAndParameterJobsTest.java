/*
 * Checks the key and parameter jobs against CardReaderStub and BankHostStub. importDeviceZMK must
 * come first in updateMainKey, whose AUK the host must also hold, and the IC key and AID downloads
 * follow a query that gives their count, with indexes from 1 to that count. Hex from the SDK is
 * lowercase, so it is uppercased before comparing with StubCrypto.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltarix.stubs.StubCrypto;

import java.util.HashMap;

import org.junit.Test;

/** importDeviceZMK, importDeviceInfo, importSellerInfo, updateMainKey, IC keys and AIDs. */
public class KeyAndParameterJobsTest extends ReaderTestBase {

	private static final String ZMK = "0123456789ABCDEFFEDCBA9876543210";

	private MposLanzhouIndustry industry() {
		return MposLanzhouIndustry.getInstance(app);
	}

	private HashMap<String, String> importZmk() {
		ZmkEvents events = run(new ZmkEvents(), e -> industry().importDeviceZMK(ZMK, 0, e));
		assertNotNull(events.success);
		return events.success;
	}

	@Test
	public void importDeviceZmkAnswersTheAukUnderTheZmk() {
		connect();
		HashMap<String, String> answer = importZmk();
		// The AUK comes back encrypted under the ZMK with 3DES, alongside its check value.
		assertEquals(StubCrypto.tdes(ZMK, reader.auk, true), answer.get("AUK").toUpperCase());
		assertEquals(StubCrypto.checkValue(reader.auk), answer.get("CHECKVALUE").toUpperCase());
	}

	@Test
	public void importDeviceZmkAtAnotherLevelSucceedsWithNoData() {
		connect();
		ZmkEvents events = new ZmkEvents();
		// Called without run; the job is checked right after the call returns.
		industry().importDeviceZMK(ZMK, 1, events);
		assertTrue(events.succeeded);
		assertEquals(ZMK, reader.zmk);
	}

	@Test
	public void importDeviceAndSellerInfoReachTheReaderOrReportItsError() {
		connect();
		KeyDownloadEvents device = new KeyDownloadEvents();
		industry().importDeviceInfo("3031323334", device);
		KeyDownloadEvents seller = new KeyDownloadEvents();
		industry().importSellerInfo("4142434445", seller);
		assertTrue(device.succeeded && seller.succeeded);
		// Parameters arrive at the reader in the order the jobs ran: device first, then seller.
		assertEquals("3031323334", reader.importedParameters.get(0));
		assertEquals("4142434445", reader.importedParameters.get(1));
		// Only the next A008 command fails, and it is the seller import that hits it.
		reader.failNext("A008", 0x02);
		KeyDownloadEvents failed = new KeyDownloadEvents();
		industry().importSellerInfo("4142434445", failed);
		assertNotNull(failed.error);
	}

	@Test
	public void updateMainKeyAuthenticatesWithTheAukAndLoadsTheHostsKey() {
		connect();
		HashMap<String, String> zmk = importZmk();
		assertTrue(host.importAuk(ZMK, zmk.get("AUK"), zmk.get("CHECKVALUE")));
		MainKeyEvents events = run(new MainKeyEvents(), mpos::updateMainKey);
		assertNotNull(events.success);
		// The second host reply carries the terminal code the reader ends up with.
		assertEquals(events.replies.get(1).get("field41"), reader.terminalCode);
		assertEquals(host.mainKey, reader.mainKey);
		// The reader holds the host's key and no longer StubCrypto.MAIN_KEY.
		assertNotEquals(StubCrypto.MAIN_KEY, reader.mainKey);
	}

	@Test
	public void queryAndDownloadIcKeys() {
		signIn();
		KeyQueryEvents query = run(new KeyQueryEvents(), mpos::queryICKeyInfo);
		int count = Integer.parseInt(query.success.get("NeedDownCount"));
		assertEquals(host.icKeyCount(), count);
		// Downloads are numbered from 1, and each request must carry a MAC the host accepts.
		for (int i = 1; i <= count; i++) {
			final int index = i;
			assertNotNull(run(new KeyDownloadEvents(), e -> mpos.downLoadICKey(e, index)).success);
			assertEquals("ok", lastRequest().get("mac"));
		}
		assertEquals(count, reader.icKeys.size());
		assertEquals("03", reader.icKeys.get("A00000033301").get("DF04"));
		// An index past the queried count is reported as an error.
		assertNotNull(run(new KeyDownloadEvents(), e -> mpos.downLoadICKey(e, count + 1)).error);
	}

	@Test
	public void queryAndDownloadAids() {
		signIn();
		AidQueryEvents query = run(new AidQueryEvents(), mpos::queryICAIDInfo);
		int count = Integer.parseInt(query.success.get("NeedDownCount"));
		// The host offers exactly two AIDs, and both must reach the reader.
		assertEquals(2, count);
		for (int i = 1; i <= count; i++) {
			final int index = i;
			assertNotNull(run(new AidDownloadEvents(), e -> mpos.downLoadICAID(e, index)).success);
			assertEquals("ok", lastRequest().get("mac"));
		}
		assertTrue(reader.aids.containsKey("A0000003330101"));
		assertTrue(reader.aids.containsKey("A000000333010102"));
		assertNotNull(run(new AidDownloadEvents(), e -> mpos.downLoadICAID(e, count + 1)).error);
	}
}
