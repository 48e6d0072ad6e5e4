/*
 * Carries one APDU response: a 4096-byte data buffer, its used length, status words and timing.
 */
package com.seltarix.tspdatastructure;

public class RetDataAPDU {
	public byte retData[] = new byte[4096];
	public int retDataLen;
	public volatile int SW;
	public volatile int SW2;
	public long times_total;
	public int timer_ms;
}
