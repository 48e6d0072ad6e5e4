/*
 * Gives each test a phone that reports Bluetooth, the facade from getInstance, a CardReaderStub at
 * READER_MAC and a fresh BankHostStub. Tests call connect or signIn first, then start a job with
 * run. run passes an Events subclass as the job's callback and pumps the main looper through await
 * until done says the job ended. Events answers each request the SDK hands the app by passing it
 * to the host and feeding the host's reply back through the ServiceCallback, and it records both.
 * stopReader disconnects and stops the reader after every test.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltarix.mPoseInterface.callback.CallbackBaseInferface;
import com.seltarix.mPoseInterface.callback.ChargeBackCallBack;
import com.seltarix.mPoseInterface.callback.ConnectCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCancleCallback;
import com.seltarix.mPoseInterface.callback.DownAIDCallBack;
import com.seltarix.mPoseInterface.callback.DownkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.GetInformationCallback;
import com.seltarix.mPoseInterface.callback.ImportDeviceZMK;
import com.seltarix.mPoseInterface.callback.QueryICAIDInfoCallBack;
import com.seltarix.mPoseInterface.callback.QueryICKkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.UpdateMainKeyCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCallback;
import com.seltarix.mPoseInterface.callback.LoginCallback;
import com.seltarix.mPoseInterface.callback.MainAccountBalanceCallback;
import com.seltarix.mPoseInterface.callback.ServiceCallback;
import com.seltarix.mPoseInterface.callback.UpdateWorkKeyCallback;
import com.seltarix.stubs.BankHostStub;
import com.seltarix.stubs.CardReaderStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone with Bluetooth, the SDK as an app gets it, and a reader stand-in on the socket. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

	protected static final String READER_NAME = "SX-MPOS-01";
	protected static final String READER_MAC = "00:11:22:AA:BB:CC";

	protected Application app;
	protected Mpose_LANZHOU mpos;
	protected CardReaderStub reader;
	/**
	 * JUnit builds a new instance for each test, so accounts, keys and recorded requests never
	 * carry over between tests.
	 */
	protected BankHostStub host = new BankHostStub();

	@Before
	public void startReader() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		mpos = Mpose_LANZHOU.getInstance(app);
		// start returns the reader, which is kept so tests can present cards, script answers and
		// read what it received.
		reader = new CardReaderStub(READER_NAME, READER_MAC).start();
	}

	@After
	public void stopReader() {
		// Runs after every test, whether it passed or failed; the facade disconnects before the
		// reader stops.
		mpos.disConnect();
		reader.stop();
	}

	protected ConnectEvents connect() {
		ConnectEvents events = new ConnectEvents();
		mpos.connect(10, READER_MAC, events);
		// Waits for either callback, so a failed connect returns with error set instead of failing
		// here; tests that only need the link ignore the result.
		await(() -> events.connected || events.error != null);
		return events;
	}

	protected static final String PAN = "6228480012345678901";

	/** The host knows the card with 5000.00 and PIN 123456; the user holds it to the reader. */
	protected void presentCard(String type) {
		// 500000 is in fen, the unit the host keeps and debits.
		host.openAccount(PAN, 500000, "123456");
		reader.present(new CardReaderStub.Card(type, PAN, "3012"));
	}

	protected HashMap<String, String> lastRequest() {
		List<HashMap<String, String>> requests = host.requests();
		// Throws IndexOutOfBoundsException when the host has had no request, since size() - 1 is
		// then -1.
		return requests.get(requests.size() - 1);
	}

	/** connect, Login and updateWorkKey, as a usual session starts. */
	protected void signIn() {
		connect();
		// Login must succeed before updateWorkKey; a null success means the job ended in onError
		// instead.
		assertNotNull(run(new LoginEvents(), mpos::Login).success);
		assertNotNull(run(new WorkKeyEvents(), mpos::updateWorkKey).success);
	}

	/** Starts a job with its callback and runs the looper until it ends. */
	protected <T extends Events> T run(T events, java.util.function.Consumer<T> job) {
		// The job is handed the same events object it reports into, so mpos::getInformation runs
		// as getInformation(events).
		job.accept(events);
		await(events::done);
		return events;
	}

	/** Runs the main looper, where the SDK delivers its callbacks, until done or 30 s. */
	protected static void await(BooleanSupplier done) {
		// The 30 s limit is real time, so a test that advances the looper clock with idleFor still
		// gets the whole budget.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			// idle runs only the tasks already due on the main looper, and delayed ones need the
			// clock moved.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("no callback in time");
			}
			try {
				// The pause between passes lets other threads move on without a busy spin; an
				// interrupt is turned into a test failure.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A job's callback that does the app's part: each request map to the host, its reply back. */
	protected class Events implements CallbackBaseInferface {
		/**
		 * Kept in order of arrival, so index 0 is the job's first exchange.
		 */
		final List<HashMap<String, String>> requests = new ArrayList<>();
		final List<HashMap<String, String>> replies = new ArrayList<>();
		/**
		 * Tests set this to false to stop a job at its first request with no reply; see done.
		 */
		boolean answerHost = true;
		/**
		 * These fields are volatile so the polling in await sees values set on another thread.
		 */
		volatile boolean succeeded;
		volatile HashMap<String, String> success;
		volatile Integer error;
		volatile int errorStatus;

		/**
		 * Taken from the first request, so the follow-up request that arrives through
		 * onSuccess(HashMap) is answered on the same channel.
		 */
		private ServiceCallback serviceCallback;

		@Override
		public void onSuccess(HashMap<String, String> returnParmHashMap) {
			// after a first exchange the SDK hands a further request (the card's answer to the
			// issuer's data) to this overload: the app sends it on with the same ServiceCallback
			if (serviceCallback != null && returnParmHashMap.containsKey("field60")) {
				onSuccess(serviceCallback, returnParmHashMap);
				return;
			}
			// Only a map without field60, or one that arrives before any request, ends the job as
			// its result.
			success = returnParmHashMap;
			succeeded = true;
		}

		@Override
		public void onError(int returnCode, int errorCode, String errorMsg) {
			errorStatus = errorCode;
			// returnCode goes to error and errorCode goes to errorStatus; a non-null error is what
			// makes done true.
			error = returnCode;
		}

		@Override
		public void onProcess(int process, String errorMsg) {
		}

		public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> request) {
			this.serviceCallback = serviceCallback;
			requests.add(request);
			if (answerHost) {
				HashMap<String, String> reply = host.answer(request);
				replies.add(reply);
				// The count passed is the number of requests so far: 1 for a job's first exchange,
				// 2 when the follow-up request is answered.
				serviceCallback.sendServiceData(reply, requests.size());
			}
		}

		boolean done() {
			// With answerHost false, the first recorded request ends the job here, since no reply
			// will ever come back.
			return succeeded || error != null || (!answerHost && !requests.isEmpty());
		}
	}

	/**
	 * Each subclass adds only the callback interface its facade method takes, so every job shares
	 * the handling in Events.
	 */
	protected class InformationEvents extends Events implements GetInformationCallback {
	}

	protected class LoginEvents extends Events implements LoginCallback {
	}

	protected class WorkKeyEvents extends Events implements UpdateWorkKeyCallback {
	}

	protected class ConsumeEvents extends Events implements ConsumeCallback {
	}

	protected class BalanceEvents extends Events implements MainAccountBalanceCallback {
	}

	protected class CancelEvents extends Events implements ConsumeCancleCallback {
	}

	protected class ChargeBackEvents extends Events implements ChargeBackCallBack {
	}

	protected class MainKeyEvents extends Events implements UpdateMainKeyCallback {
	}

	protected class KeyQueryEvents extends Events implements QueryICKkeyInfoCallBack {
	}

	protected class KeyDownloadEvents extends Events implements DownkeyInfoCallBack {
	}

	protected class AidQueryEvents extends Events implements QueryICAIDInfoCallBack {
	}

	protected class AidDownloadEvents extends Events implements DownAIDCallBack {
	}

	protected class ZmkEvents extends Events implements ImportDeviceZMK {
	}

	/**
	 * Static because it uses nothing of the test. Connect and disconnect report only through these
	 * flags, and error keeps the code.
	 */
	protected static class ConnectEvents implements ConnectCallback {
		volatile boolean connected;
		volatile boolean disconnected;
		volatile Integer error;

		@Override
		public void onConnectSuc() {
			connected = true;
		}

		@Override
		public void onDisConnectSuc() {
			disconnected = true;
		}

		@Override
		public void onError(int code, String errorMsg) {
			error = code;
		}
	}
}
