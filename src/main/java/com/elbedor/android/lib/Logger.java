/*
 * Forwards each call to the android.util.Log method of the same level; e(tag, tr) uses the
 * throwable's own message as the log text.
 */
package com.elbedor.android.lib;

import android.util.Log;

public final class Logger {

	private Logger() {
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void e(String tag, Throwable tr) {
		Log.e(tag, tr.getMessage(), tr);
	}
}
