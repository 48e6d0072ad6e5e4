/*
 * Formats bytes for display as uppercase hex pairs, each followed by a space.
 */
package com.seltarix.utils;

public class StringUtil {

	public static String getFormatString(byte[] byAppInfo){
        String strRet = "";
        for (byte by : byAppInfo) {
            // %02X gives two digits even for negative bytes: {0x0A, (byte)0xFF} yields "0A FF ",
            // including the trailing space.
            strRet += String.format("%02X ", by);
        }
        return strRet;
	}
	
	public static String getFormatString(byte[] byAppInfo, int size){
        String strRet = "";
        // size must not exceed the array length, or the indexing throws; a size of 0 returns "".
        for (int i = 0; i < size; i++) {
            strRet += String.format("%02X ", byAppInfo[i]);
        }
        return strRet;
	}

}
