/*
 * Logs warnings and errors through Android's Log. Each message is tagged with a string passed in
 * directly, or else with the simple class name of the object given. The verbose, debug and info
 * overloads have empty bodies and write nothing.
 */
package com.ixlalor.mobile.android.sharebox.log;

import android.util.Log;

public class ShareBoxLogger {
	private static final String TAG = "ShareBoxLogger";

	public static void v(Object obj, String msg) {
	}

	public static void v(Object obj, String msg, Throwable t) {
	}

	public static void d(Object obj, String msg) {
	}

	public static void d(Object obj, String msg, Throwable t) {
	}

	public static void i(Object obj, String msg) {
	}

	public static void i(Object obj, String msg, Throwable t) {
	}

	public static void w(Object obj, String msg) {
		Log.w(getTag(obj), msg);
	}

	public static void w(Object obj, String msg, Throwable t) {
		Log.w(getTag(obj), msg, t);
	}

	public static void w(Object obj, Throwable t) {
		Log.w(getTag(obj), t);
	}

	public static void e(Object obj, String msg) {
		Log.e(getTag(obj), msg);
	}

	public static void e(Object obj, String msg, Throwable t) {
		Log.e(getTag(obj), msg, t);
	}

	private static String getTag(Object obj) {
		// Static code can pass its own tag string here; any other object, which must be non-null,
		// is named by its class.
		if (obj instanceof String) {
			return (String) obj;
		}
		return obj.getClass().getSimpleName();
	}
}
