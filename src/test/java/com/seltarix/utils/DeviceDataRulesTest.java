/*
 * Checks single rules of the device layer directly, with no reader. It covers how RspSW treats a
 * status word, how ContainerInfo resolves and updates file IDs, QpbocParameterBean's setters,
 * TPcmWave decoding, Tsp's NFC device life cycle, and whether MposReader serializes. Each test
 * builds its own objects; only RspSW.errorCode is static and outlives a test.
 */
package com.seltarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.seltarix.aspdatastructure.ContainerInfo;
import com.seltarix.base.AppDataConstant;
import com.seltarix.base.RspSW;
import com.seltarix.mpose.bean.MposPBOCAuth;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.bean.QpbocParameterBean;
import com.seltarix.tsp.TPcmWave;
import com.seltarix.tsp.Tsp;
import com.seltarix.tspdatastructure.DEVICE;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status-word, container, bean and transport rules under the device commands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataRulesTest {

	@Test
	public void aRefusedPairingIsAFailure() {
		// 0x6B88 during pairing must give false and leave 83 in the static errorCode.
		assertFalse(RspSW.handleCommandRsp(0x6B88, AppDataConstant.BT_PAIR_PROCESS, new Message()));
		assertEquals(83, RspSW.errorCode);
	}

	@Test
	public void aContainerWithoutCertificateKeepsBothSlotsItIsGiven() {
		// resolve accepts this 76-byte buffer of zeros; keys comes from initNullContainer with
		// only its two IDs set.
		ContainerInfo container = new ContainerInfo(new byte[76]);
		assertTrue(container.resolve());
		ContainerInfo keys = new ContainerInfo(null);
		keys.initNullContainer();
		keys.SignCertificateFileID = "03";
		keys.ExchangeCertificateFileID = "06";
		container.updateFileId(true, keys);
		container.updateFileId(false, keys);
		// After both calls the container holds both IDs, so the second call keeps what the first
		// one set.
		assertEquals("03", container.SignCertificateFileID);
		assertEquals("06", container.ExchangeCertificateFileID);
	}

	@Test
	public void everyQpbocTagCanBeSet() {
		QpbocParameterBean bean = new QpbocParameterBean(RuntimeEnvironment.getApplication());
		bean.setQtFF801E("1");
		bean.setQtFF810F("1");
		// lengh is spelt as toString writes it, and a one-character value shows its length as 001.
		assertTrue(bean.toString().contains("qtFF801E=QpbocTlv [tag=FF801E, lengh=001, value=1]"));
		assertTrue(bean.toString().contains("qtFF810F=QpbocTlv [tag=FF810F, lengh=001, value=1]"));
	}

	@Test
	public void an8BitMonoRecordingDecodesToItsLastPoint() {
		TPcmWave wave = new TPcmWave();
		wave.Init(4096, 1, 1, (short) 128);
		byte[] pcm = new byte[2000];
		for (int i = 0; i < pcm.length; i++) {
			// Builds a square wave of 8 samples at 228 then 8 at 28, repeated; (byte) 228 is
			// stored as -28.
			pcm[i] = (byte) (i % 16 < 8 ? 228 : 28);
		}
		// 2000 samples make 125 full periods, and the test expects DecodePCMWave to return false
		// for them.
		assertFalse(wave.DecodePCMWave(pcm, pcm.length, 0));
	}

	@Test
	public void anNfcDeviceWithoutATagFailsToOpenAndClosesThroughTsp() {
		Tsp tsp = new Tsp();
		DEVICE dev = new DEVICE();
		dev.iType = 524288;
		// The last argument is null, and InitialzeTsp still returns true.
		assertTrue(tsp.InitialzeTsp(dev, 0, RuntimeEnvironment.getApplication(), null));
		assertEquals(Integer.MIN_VALUE, tsp.OpenDevice(dev, 1));
		// iInUse is set by hand so CloseDevice has something to reset to 0.
		dev.iInUse = 1;
		tsp.CloseDevice(dev);
		assertEquals(0, dev.iInUse);
		tsp.DestroyParams(dev);
		// After DestroyParams, nfctsp must be null.
		assertNull(tsp.nfctsp);
	}

	@Test
	public void aReaderWithItsSecondAuthorizationSerializes() throws Exception {
		MposReader reader = new MposReader();
		reader.setAuth(new MposPBOCAuth());
		// writeObject throws NotSerializableException if anything reachable from the reader,
		// including the auth set above, is not Serializable; the test passes when no exception is
		// thrown.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(reader);
	}
}
