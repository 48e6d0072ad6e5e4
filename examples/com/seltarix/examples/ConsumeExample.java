/*
 * Runs one payment session against CardReaderStub and BankHostStub from a single test thread. Each
 * SDK job is started, then waitForTheEnd pumps the main looper until a callback sets finished, so
 * the jobs run strictly one after another. Every Printer answers host requests through the one
 * shared host field, so the Login, updateWorkKey and Consume exchanges all reach the same
 * BankHostStub and see its state.
 */
package com.seltarix.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltarix.mPoseInterface.callback.CallbackBaseInferface;
import com.seltarix.mPoseInterface.callback.ConnectCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCallback;
import com.seltarix.mPoseInterface.callback.LoginCallback;
import com.seltarix.mPoseInterface.callback.ServiceCallback;
import com.seltarix.mPoseInterface.callback.UpdateWorkKeyCallback;
import com.seltarix.mpose.app.Mpose_LANZHOU;
import com.seltarix.stubs.BankHostStub;
import com.seltarix.stubs.CardReaderStub;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part of a usual session, under Robolectric with the reader and bank-host stand-ins:
 * find and connect the reader, Login, updateWorkKey, then a Consume of 1.00 with a contact IC
 * card. Every callback is printed as it comes. Run: mvn -B test -Dtest=ConsumeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumeExample {

	private final BankHostStub host = new BankHostStub();
	/**
	 * Set by whichever callback ends the current job and cleared before the next job starts;
	 * volatile so the polling loop sees a write made on any thread.
	 */
	private volatile boolean finished;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Turned on before the SDK instance is created, so the SDK sees Bluetooth as present.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		CardReaderStub reader = new CardReaderStub("SX-MPOS-01", "00:11:22:AA:BB:CC").start();
		// The account and the presented card carry the same PAN, so the host finds this account
		// for the card's trades.
		host.openAccount("6228480012345678901", 500000, "123456");
		reader.present(new CardReaderStub.Card(CardReaderStub.Card.CONTACT_IC, "6228480012345678901", "3012"));

		Mpose_LANZHOU mpos = Mpose_LANZHOU.getInstance(app);
		finished = false;
		mpos.scanAndConnect(10, "SX-MPOS-01", new ConnectCallback() {
			public void onConnectSuc() {
				System.out.println("scanAndConnect: connected");
				finished = true;
			}

			public void onDisConnectSuc() {
				System.out.println("scanAndConnect: disconnected");
			}

			public void onError(int code, String errorMsg) {
				System.out.println("scanAndConnect: error " + code + " " + errorMsg);
				finished = true;
			}
		});
		// The reader is announced only after scanAndConnect has been called, so it appears while
		// the scan is running.
		reader.announce(app);
		waitForTheEnd();

		finished = false;
		mpos.Login(new LoginPrinter());
		waitForTheEnd();
		finished = false;
		mpos.updateWorkKey(new WorkKeyPrinter());
		waitForTheEnd();
		finished = false;
		// Amount as 12 digits in the smallest unit: 000000000100 is 100, which is the 1.00 of the
		// session.
		mpos.Consume("000000000100", new ConsumePrinter());
		waitForTheEnd();
		// The SDK link is closed before the reader stops.
		mpos.disConnect();
		reader.stop();
	}

	/** Callbacks come on the main looper, so the app's thread runs it until the job ends. */
	private void waitForTheEnd() throws InterruptedException {
		// Gives up after 30 seconds without raising anything, so a job that never calls back lets
		// the next step start anyway.
		long end = System.currentTimeMillis() + 30000;
		while (!finished && System.currentTimeMillis() < end) {
			// Runs the posted callbacks on this thread; the 5 ms sleep gives other threads time to
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Prints each callback; a host exchange goes to the bank host and its reply back to the SDK. */
	class Printer implements CallbackBaseInferface {
		/**
		 * Numbers the host replies handed back, starting at 1; each job gets a new Printer, so the
		 * count starts again for every job.
		 */
		private int step;

		public void onProcess(int process, String text) {
			System.out.println(getClass().getSimpleName() + " process " + process + ": " + text);
		}

		/**
		 * A host exchange is not the end of the job: finished stays false and the SDK carries on
		 * once the reply is sent back.
		 */
		public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> request) {
			System.out.println(getClass().getSimpleName() + " host request: " + request);
			HashMap<String, String> reply = host.answer(request);
			System.out.println(getClass().getSimpleName() + " host reply: " + reply);
			serviceCallback.sendServiceData(reply, ++step);
		}

		/**
		 * The job's final result; only this and onError end the wait.
		 */
		public void onSuccess(HashMap<String, String> result) {
			System.out.println(getClass().getSimpleName() + " success: " + result);
			finished = true;
		}

		public void onError(int returnCode, int errorCode, String errorMsg) {
			System.out.println(getClass().getSimpleName() + " error " + returnCode + "/" + errorCode + ": " + errorMsg);
			finished = true;
		}
	}

	/**
	 * The three subclasses only add the callback interface each SDK method expects; all behaviour
	 * comes from Printer.
	 */
	class LoginPrinter extends Printer implements LoginCallback {
	}

	class WorkKeyPrinter extends Printer implements UpdateWorkKeyCallback {
	}

	class ConsumePrinter extends Printer implements ConsumeCallback {
	}
}
