package com.seltarix.mpose.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltarix.mPoseInterface.callback.ConnectCallback;
import com.seltarix.stubs.CardReaderStub;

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

	@Before
	public void startReader() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		mpos = Mpose_LANZHOU.getInstance(app);
		reader = new CardReaderStub(READER_NAME, READER_MAC).start();
	}

	@After
	public void stopReader() {
		mpos.disConnect();
		reader.stop();
	}

	protected ConnectEvents connect() {
		ConnectEvents events = new ConnectEvents();
		mpos.connect(10, READER_MAC, events);
		await(() -> events.connected || events.error != null);
		return events;
	}

	/** Runs the main looper, where the SDK delivers its callbacks, until done or 30 s. */
	protected static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("no callback in time");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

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
