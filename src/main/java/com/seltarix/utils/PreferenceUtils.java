/*
 * Reads and writes strings in one private SharedPreferences file, MPOS_PREFERENCES; a missing key
 * gives back the default value passed in.
 */
package com.seltarix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以SharedPreferences保存工作密钥与非接参数，与BtSessionKey的做法一致。
 */
public class PreferenceUtils {

	private static final String PREF_NAME = "MPOS_PREFERENCES";

	public static String getPrefString(Context context, String key, String defValue) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously; its boolean result is ignored, so a failed save is not
		// reported.
		preferences.edit().putString(key, value).commit();
	}
}
