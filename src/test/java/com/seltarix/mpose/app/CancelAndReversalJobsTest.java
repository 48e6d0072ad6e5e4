/*
 * Checks that a cancel built from a finished Consume reply, and a reversal of a trade the reader
 * still holds, each reach the host with the expected fields and a MAC the host accepts, and that
 * clearChargebackInfo needs a sign-in. Each test runs its jobs one after another through run,
 * which hands back the callback object with its requests, replies and result.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltarix.stubs.CardReaderStub.Card;

import java.util.HashMap;

import org.junit.Test;

/** ConsumeCancelTran, chargeBack and clearChargebackInfo. */
public class CancelAndReversalJobsTest extends ReaderTestBase {

	@Test
	public void consumeCancelTranGivesTheOriginalTradeBack() {
		signIn();
		presentCard(Card.CONTACT_IC);
		HashMap<String, String> consumeReply = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e)).replies.get(0);
		HashMap<String, String> original = new HashMap<>();
		// Only these six fields of the consume reply are passed to the cancel as the original
		// trade.
		for (String key : new String[] { "field4", "field32", "field33", "ReqSn", "ReqDt", "ReqTm" }) {
			original.put(key, consumeReply.get(key));
		}
		CancelEvents events = run(new CancelEvents(), e -> mpos.ConsumeCancelTran(original, e));
		assertNotNull(events.success);
		HashMap<String, String> cancel = lastRequest();
		// field90 joins "0200", the original ReqSn, ReqDt from its fifth character on, ReqTm, and
		// a fixed tail.
		assertEquals("0200" + original.get("ReqSn") + original.get("ReqDt").substring(4) + original.get("ReqTm")
				+ "0000447821000004478210", cancel.get("field90"));
		assertEquals("ok", cancel.get("mac"));
		assertEquals("000000000100", cancel.get("original"));
		// The cancel restores the balance the account had before the consume.
		assertEquals(500000, host.balance(PAN));
	}

	@Test
	public void chargeBackReversesTheTradeSavedOnTheReader() {
		signIn();
		presentCard(Card.CONTACT_IC);
		ConsumeEvents unanswered = new ConsumeEvents();
		// The host is never answered, so the consume stays unfinished and the reader keeps the
		// trade that chargeBack later reverses.
		unanswered.answerHost = false;
		String originalSn = run(unanswered, e -> mpos.Consume("000000000100", e)).requests.get(0).get("ReqSn");
		ChargeBackEvents events = run(new ChargeBackEvents(), mpos::chargeBack);
		assertNotNull(events.success);
		HashMap<String, String> reversal = lastRequest();
		assertTrue(reversal.get("field60").startsWith("80012"));
		// Characters 4 to 9 of field90 carry the ReqSn of the unanswered consume.
		assertEquals(originalSn, reversal.get("field90").substring(4, 10));
		assertEquals("ok", reversal.get("mac"));
		assertNull(reader.savedTrade);
	}

	@Test
	public void chargeBackWithNothingSavedOnTheReaderFails() {
		signIn();
		ChargeBackEvents events = run(new ChargeBackEvents(), mpos::chargeBack);
		assertNotNull(events.error);
	}

	@Test
	public void clearChargebackInfoNeedsSignInAndClearsTheSavedTrade() {
		connect();
		reader.savedTrade = "3C584D4C2F3E";
		// With the reader only connected the call returns false; the same call after signIn clears
		// the saved trade.
		assertFalse(mpos.clearChargebackInfo());
		signIn();
		assertTrue(mpos.clearChargebackInfo());
		assertNull(reader.savedTrade);
	}
}
