/*
 * Starts an FNTPAY trade on an MPOSController built on the facade and expects the callback to end
 * in onError. A CompletableFuture carries the first outcome to the test thread, which waits at
 * most 10 s.
 */
package com.seltarix.mpose.business;

import static org.junit.Assert.assertEquals;

import com.seltarix.mpose.app.Mpose_LANZHOU;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The trade types MPOSController starts. */
@RunWith(RobolectricTestRunner.class)
public class MPOSControllerTest {

	@Test
	public void aTradeTypeWithoutAFlowEndsInAnError() throws Exception {
		MPOSController controller = new MPOSController(Mpose_LANZHOU.getInstance(RuntimeEnvironment.getApplication()));
		// complete keeps only the first value, so a later callback can't change the outcome.
		CompletableFuture<String> end = new CompletableFuture<>();
		controller.startTrade(MPOSController.TransType.FNTPAY, (byte) 0, "000000000100", "", "", "", "",
				new MPOSController.MPOSControllerCallback() {
					public void onSuccess(int tradeType, TradeOutputParams params) {
						end.complete("success");
					}

					public void onError(int errorCode, int tradeType, String text) {
						end.complete(errorCode + "/" + tradeType);
					}

					public void onProgress(int errorCode, int commandType, String text) {
					}
				});
		// The string joins errorCode and tradeType, so 1/3 means errorCode 1 for tradeType 3; get
		// throws TimeoutException if neither callback comes.
		assertEquals("1/3", end.get(10, TimeUnit.SECONDS));
	}
}
