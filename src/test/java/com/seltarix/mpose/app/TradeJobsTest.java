/*
 * Runs the trade jobs end to end. signIn connects, logs in and loads work keys, and presentCard
 * opens the host account and puts the card on the reader. run then drives the job until its
 * callback ends it. Each test checks the result against both sides. On the host it looks at what
 * requests() recorded (card number, amount, MAC verdict, TC) and at the balance. On the reader it
 * looks at what was displayed, received or saved. Some tests change one side first, by corrupting
 * the host's next MAC or leaving a request unanswered, to reach the error paths.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltarix.mPoseInterface.callback.ServiceCallback;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.utils.HashMapUtils;
import com.seltarix.stubs.CardReaderStub.Card;
import com.seltarix.utils.PubUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Login, updateWorkKey, MainAccountBalance and Consume through the reader and host stand-ins. */
public class TradeJobsTest extends ReaderTestBase {

	@Test
	public void loginSetsTheReaderClockFromTheHost() {
		// 3 days in ms, 259200000, moves the host clock away from the phone's, so the reader's
		// date can only match if it was taken from the host's reply.
		host.clockOffset = 3L * 24 * 3600 * 1000;
		connect();
		assertNotNull(run(new LoginEvents(), mpos::Login).success);
		// The first 10 characters of yyyyMMddHHmmss run from year to hour, so seconds passing
		// during login don't break the match.
		assertEquals(host.now().substring(0, 10), reader.clock().substring(0, 10));
	}

	@Test
	public void updateWorkKeySignsInAndLoadsTheKeys() {
		signIn();
		assertTrue(mpos.isSignIn());
		// Equal MAKs mean the reader took the key the host issued under the main key at this
		// sign-in.
		assertEquals(host.mak(), reader.mak);
	}

	@Test
	public void workKeysWithoutATdkAreRefused() {
		connect();
		assertNotNull(run(new LoginEvents(), mpos::Login).success);
		// Replies as Events would, but drops tdk first and sends the reply as the first exchange.
		WorkKeyEvents events = run(new WorkKeyEvents() {
			@Override
			public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> request) {
				HashMap<String, String> reply = host.answer(request);
				reply.remove("tdk");
				serviceCallback.sendServiceData(reply, 1);
			}
		}, mpos::updateWorkKey);
		assertEquals(Integer.valueOf(16), events.error);
	}

	@Test
	public void mainAccountBalanceShowsTheCardsBalance() {
		signIn();
		presentCard(Card.CONTACT_IC);
		assertNotNull(run(new BalanceEvents(), mpos::MainAccountBalance).success);
		assertEquals(PAN, lastRequest().get("pan"));
		// 500000 fen shows as 5000.00 on the reader's second display line.
		assertEquals("5000.00元", reader.display.get(1));
	}

	@Test
	public void consumeWithAContactIcCard() throws Exception {
		consume(Card.CONTACT_IC);
		// the trade name, padded with spaces to its 10 bytes
		assertEquals(PubUtils.HexTostr("收款".getBytes("GBK")) + "202020202020", reader.tradeName.toLowerCase());
		// No log entry under HashMapUtils' tag may contain the card number.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("<" + HashMapUtils.class.getName() + ">")) {
			assertFalse(item.msg, item.msg.contains(PAN));
		}
	}

	@Test
	public void consumeWithIssuerDataRunsTheSecondAuthorization() {
		// With this set, the host puts tags 91, 8A and 71 into its approval of a contact IC
		// consume.
		host.issuerScripts = true;
		consume(Card.CONTACT_IC);
		assertTrue(reader.received().contains("0506"));
		assertEquals(new HashSet<>(Arrays.asList("71", "8A", "91")), PubUtils.TlvProcess(new String[] { reader.issuerData.toUpperCase() }).keySet());
		// The last request is the 8D012 one with the card's answer; the host found its MAC right
		// and took the TC from its field55.
		assertTrue(lastRequest().get("field60").startsWith("8D012"));
		assertEquals("ok", lastRequest().get("mac"));
		assertNotNull(lastRequest().get("tc"));
	}

	@Test
	public void consumeWithAContactIcCardAndPin() {
		reader.typePin("123456");
		consume(Card.CONTACT_IC);
	}

	@Test
	public void consumeWithAContactlessCard() {
		consume(Card.CONTACTLESS);
	}

	@Test
	public void consumeWithAMagneticStripeCardAndPin() {
		reader.typePin("123456");
		consume(Card.MAGNETIC_STRIPE);
	}

	private void consume(String type) {
		signIn();
		presentCard(type);
		ConsumeEvents events = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e));
		assertNotNull(events.success);
		// Index 2 comes after Login (0) and updateWorkKey (1), so this is the consume's first
		// request and not a later 8D012.
		HashMap<String, String> request = host.requests().get(2);
		assertEquals("80011", request.get("field60").substring(0, 5));
		assertEquals(PAN, request.get("pan"));
		assertEquals("000000000100", request.get("amount"));
		// 500000 - 100 leaves 499900 fen after one debit.
		assertEquals(500000 - 100, host.balance(PAN));
		// A completed consume leaves no saved trade on the reader, unlike one the host never
		// answered.
		assertEquals(null, reader.savedTrade);
	}

	@Test
	public void consumeBeforeSignInIsRefused() {
		connect();
		ConsumeEvents events = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e));
		// Without signIn the consume ends with error 4 and status 1.
		assertEquals(Integer.valueOf(4), events.error);
		assertEquals(1, events.errorStatus);
	}

	@Test
	public void aShortPbocAnswerIsAnErrorWhateverTheCommandBeforeLeft() {
		connect();
		List<MposReader> results = new ArrayList<>();
		mpos.setReurnResultInfterface(results::add);
		mpos.errorCode = 0; // as a command that succeeded before leaves it
		// The reader answers the next 0503 with a single byte.
		reader.answerNext("0503", "00");
		mpos.execuPBOC(PubUtils.StrToHex("9F02060000000001009C0100"));
		// The result arrives through the interface set above, not a job callback, so results
		// collects the MposReader.
		assertEquals(6, results.get(0).getErrorCode());
	}

	@Test
	public void aHostReplyWithAWrongMacIsRejected() {
		signIn();
		presentCard(Card.CONTACT_IC);
		host.corruptNextMac();
		ConsumeEvents events = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e));
		assertEquals(Integer.valueOf(8), events.error);
	}

	@Test
	public void aCardReadThatTimesOutOrIsCancelledEndsInAnError() {
		signIn();
		// No card is presented, so the read waits for the reader's timeout, which must come within
		// await's 30 s.
		ConsumeEvents timedOut = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e));
		assertEquals(Integer.valueOf(21), timedOut.error);
		// cancelCardRead makes the next read end as cancelled, giving error 20.
		reader.cancelCardRead();
		ConsumeEvents cancelled = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e));
		assertEquals(Integer.valueOf(20), cancelled.error);
	}

	@Test
	public void aReaderHoldingASavedTradeAsksForAReversal() {
		signIn();
		presentCard(Card.CONTACT_IC);
		ConsumeEvents unanswered = new ConsumeEvents();
		// The job ends at its first request, which the host records but never answers.
		unanswered.answerHost = false;
		run(unanswered, e -> mpos.Consume("000000000100", e));
		// The reader keeps the unanswered trade, and the next consume then fails with error 18 and
		// status 3.
		assertNotNull(reader.savedTrade);
		ConsumeEvents events = run(new ConsumeEvents(), e -> mpos.Consume("000000000100", e));
		assertEquals(Integer.valueOf(18), events.error);
		assertEquals(3, events.errorStatus);
	}
}
