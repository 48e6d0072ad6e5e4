/*
 * Checks the facade methods that work without a reader inside a Robolectric application: the SDK
 * version string, the MD5 check of a firmware file, and the connection and sign-in state before
 * any connect.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that need no reader, through the facade as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

	/**
	 * JUnit makes a new test instance for each test, so getInstance is called once per test with
	 * Robolectric's application.
	 */
	private final Mpose_LANZHOU mpos = Mpose_LANZHOU.getInstance(RuntimeEnvironment.getApplication());

	@Test
	public void getSDKVersion() {
		assertEquals("1.0.2", mpos.getSDKVersion());
	}

	@Test
	public void checkFirmwareComparesTheFileMd5IgnoringCase() throws Exception {
		byte[] firmware = "firmware image".getBytes("US-ASCII");
		File file = File.createTempFile("firmware", ".bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(firmware);
		out.close();
		// "%02X" writes each of the 16 digest bytes as two uppercase hex digits, 32 characters in
		// all, so checkFirmware must accept the uppercase form.
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(firmware)) {
			md5.append(String.format("%02X", b));
		}
		assertTrue(mpos.checkFirmware(file, md5.toString()));
		assertFalse(mpos.checkFirmware(file, "00000000000000000000000000000000"));
	}

	@Test
	public void notConnectedAndNotSignedInBeforeAnyConnect() {
		assertFalse(mpos.isConnected());
		assertFalse(mpos.isSignIn());
	}
}
