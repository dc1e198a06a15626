package com.drataro.sdk.common.util;

import android.util.Log;

/**
 * PMS 로그 출력 (TAG 이름과 출력 여부를 설정할 수 있다)
 */
public class CLog {

	private static String TAG_NAME = "PMS";
	private static boolean DEBUG_MODE = true;

	/**
	 * 로그 TAG 이름 설정
	 */
	public static void setTagName(String tagName) {
		TAG_NAME = tagName;
	}

	/**
	 * 로그 출력 여부 설정
	 */
	public static void setDebugMode(boolean debugMode) {
		DEBUG_MODE = debugMode;
	}

	public static void i(String msg) {
		i(TAG_NAME, msg);
	}

	public static void i(String tag, String msg) {
		if (DEBUG_MODE) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		d(TAG_NAME, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG_MODE) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		e(TAG_NAME, msg);
	}

	public static void e(String tag, String msg) {
		if (DEBUG_MODE) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
