/*
 * Checks UpdateFirmware end to end: the image reaches the reader whole, progress ends at 100, and
 * a missing link, an unreadable stream or a wrong packet hash stops it. A 5000-byte image is four
 * 1024-byte packets and one of 904.
 */
package com.seltarix.mpose.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltarix.mPoseInterface.callback.UpdateFirmwareCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** UpdateFirmware: 010C start, data in 1024-byte packets, end. */
public class FirmwareJobTest extends ReaderTestBase {

	/**
	 * Filled from Random(7), so every test sends the same bytes.
	 */
	private final byte[] image = new byte[5000];

	class FirmwareEvents extends Events implements UpdateFirmwareCallback {
		final List<Integer> progress = new ArrayList<>();

		@Override
		public void onProcess(int process, String text) {
			// Progress text must be a plain integer, as parseInt is applied to it.
			progress.add(Integer.parseInt(text));
		}
	}

	private FirmwareEvents update() {
		// The image is refilled before the job is started, so reader.firmware can be compared with
		// it afterwards.
		new Random(7).nextBytes(image);
		return run(new FirmwareEvents(), e -> mpos.UpdateFirmware(new ByteArrayInputStream(image), e));
	}

	@Test
	public void updateFirmwareReadsAnImageThatArrivesInParts() {
		connect();
		// available() on this stream reports only the first 1000 bytes, so the job must read to
		// the end of the stream rather than trusting that count.
		new Random(7).nextBytes(image);
		// available() answers only for the part at hand, as a network stream does
		InputStream parts = new SequenceInputStream(new ByteArrayInputStream(image, 0, 1000),
				new ByteArrayInputStream(image, 1000, image.length - 1000));
		assertTrue(run(new FirmwareEvents(), e -> mpos.UpdateFirmware(parts, e)).succeeded);
		assertArrayEquals(image, reader.firmware);
	}

	@Test
	public void anImageThatCannotBeReadIsNotSent() {
		connect();
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		};
		FirmwareEvents events = run(new FirmwareEvents(), e -> mpos.UpdateFirmware(broken, e));
		// Error 1 with status 28 is reported and nothing reaches the reader.
		assertEquals(Integer.valueOf(1), events.error);
		assertEquals(28, events.errorStatus);
		assertEquals(null, reader.firmware);
	}

	@Test
	public void updateFirmwareSendsTheWholeImage() {
		connect();
		FirmwareEvents events = update();
		assertTrue(events.succeeded);
		assertArrayEquals(image, reader.firmware);
		assertEquals(Integer.valueOf(100), events.progress.get(events.progress.size() - 1));
	}

	@Test
	public void updateFirmwareNeedsAConnection() {
		FirmwareEvents events = update();
		// Without connect the job fails with error 4 and status 28.
		assertEquals(Integer.valueOf(4), events.error);
		assertEquals(28, events.errorStatus);
	}

	@Test
	public void aPacketTheReaderHashesOtherwiseStopsTheUpdate() {
		connect();
		// The reader reports a wrong SHA-1 for a packet, and no image is stored afterwards.
		reader.reportWrongSha1 = true;
		FirmwareEvents events = update();
		assertNotNull(events.error);
		assertEquals(null, reader.firmware);
	}
}
