/*
 * Static logging helpers that hand a tag and message to android.util.Log at debug, error, info or
 * verbose level; String.valueOf turns a null message into the text "null".
 */
package com.seltarix.LogManagerMiddWare;

import android.util.Log;

/**
 * 中间件日志入口：按方法名中的级别字母转交给 android.util.Log。
 */
public class LogManagerMiddWare {

	public static void MiddAndTransD(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void MiddAndTransE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void MiddAndTransI(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void MiddAndTransV(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
