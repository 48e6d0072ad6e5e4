/*
 * Drives the facade's link jobs against the reader that ReaderTestBase starts. Each test connects
 * by MAC or by scan, or runs one job through run or await on the main looper. It then checks both
 * the callback's fields and what the reader received. Error codes are compared as the SDK reports
 * them in ConnectEvents or InformationEvents. failNext and answerNext change only the reader's
 * next answer to the command they name.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mPoseInterface.HashMapKey;

import java.time.Duration;

import org.junit.Test;

/** connect, scanAndConnect, disConnectBth, isConnected, getInformation and end with the reader. */
public class LinkJobsTest extends ReaderTestBase {

	@Test
	public void connectByMac() {
		// connect returns once either flag is set, so asserting connected here also rules out an
		// error arriving first.
		assertTrue(connect().connected);
		assertTrue(mpos.isConnected());
	}

	@Test
	public void connectWithoutBluetoothOnThePhoneFails() {
		// Bluetooth is turned off only for this test, because ReaderTestBase declares it present
		// again before the next one.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
		// the feature is checked when the SDK first picks its device
		MposBaseLanZhou.hbdev = null;
		try {
			assertEquals(Integer.valueOf(5), connect().error);
			assertFalse(mpos.isConnected());
		} finally {
			// Clearing hbdev again keeps the device picked while Bluetooth was off from carrying
			// into later tests.
			MposBaseLanZhou.hbdev = null;
		}
	}

	@Test
	public void scanAndConnectFindsTheReaderByName() {
		ConnectEvents events = new ConnectEvents();
		mpos.scanAndConnect(10, READER_NAME, events);
		// announce comes after scanAndConnect, so a scan that is already running is what finds the
		// reader.
		reader.announce(app);
		await(() -> events.connected || events.error != null);
		assertTrue(events.connected);
		assertTrue(mpos.isConnected());
	}

	@Test
	public void scanAndConnectWithANameNoReaderAnswersFails() {
		ConnectEvents events = new ConnectEvents();
		mpos.scanAndConnect(10, "NO-SUCH-READER", events);
		reader.announce(app);
		// discovery is given 10 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		await(() -> events.connected || events.error != null);
		assertEquals(Integer.valueOf(9), events.error);
		assertFalse(mpos.isConnected());
	}

	@Test
	public void disConnectBth() {
		connect();
		ConnectEvents events = new ConnectEvents();
		mpos.disConnectBth(events);
		await(() -> events.disconnected);
		assertFalse(mpos.isConnected());
	}

	@Test
	public void getInformationAnswersWhatTheReaderReturned() {
		connect();
		InformationEvents events = run(new InformationEvents(), mpos::getInformation);
		// trim lets the SDK's values carry surrounding spaces and still match the reader's fields.
		assertEquals(reader.firmwareVersion, events.success.get(HashMapKey.FirmwareVersion).trim());
		assertEquals(reader.deviceSn, events.success.get(HashMapKey.DEVICESN).trim());
		assertTrue(reader.received().contains("0101"));
	}

	@Test
	public void getInformationReportsTheReadersError() {
		connect();
		// failNext makes only the next 0101 answer carry status 0x05; the expected code 0x1005 is
		// that status plus 0x1000.
		reader.failNext("0101", 0x05);
		InformationEvents events = run(new InformationEvents(), mpos::getInformation);
		assertEquals(Integer.valueOf(0x1005), events.error);
		// answerNext replaces the reader's own 0101 answer with these bytes once, and with that
		// answer getInformation ends in error 6.
		reader.answerNext("0101", "53433030303130303030");
		assertEquals(Integer.valueOf(6), run(new InformationEvents(), mpos::getInformation).error);
	}

	@Test
	public void endSendsTheEndCommand() {
		connect();
		mpos.end();
		assertTrue(reader.received().contains("0510"));
	}
}
