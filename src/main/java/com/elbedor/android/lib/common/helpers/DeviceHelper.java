/*
 * Reads device state: the default locale's language and whether a network is connected.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public final class DeviceHelper {

	private DeviceHelper() {
	}

	public static class Language {
		private final String uiLang;

		private Language(String uiLang) {
			this.uiLang = uiLang;
		}

		/** The two-letter code of the language the UI is shown in. */
		public String getUiLang() {
			return uiLang;
		}
	}

	public static Language getCurrentLanguage() {
		// Locale.getLanguage gives a lowercase code, or an empty one when the default locale has
		// no language.
		return new Language(Locale.getDefault().getLanguage());
	}

	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a missing active network both give false.
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
