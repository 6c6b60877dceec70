package com.elbedor.android.lib.common.tracking;

import com.elbedor.android.lib.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Events and exceptions for the analytics service. That service is not rebuilt here: both go to
 * the log.
 */
public class TrackingManager {

	private static final String TAG = "TrackingManager";
	private static final TrackingManager instance = new TrackingManager();

	public static TrackingManager getInstance() {
		return instance;
	}

	/**
	 * Both logging methods go only to the log, at error and debug level.
	 */
	public void logException(Throwable throwable) {
		Logger.e(TAG, throwable);
	}

	public void tagEvent(String event, Map<String, Object> parameters) {
		Logger.d(TAG, event + " " + parameters);
	}

	public void tagEvent(String event, Map<String, Object> parameters, String key, String value) {
		// Copied, so the caller's map is left unchanged. key replaces an entry of the same name,
		// and a null parameters map throws NullPointerException.
		Map<String, Object> allParameters = new HashMap<>(parameters);
		allParameters.put(key, value);
		tagEvent(event, allParameters);
	}
}
