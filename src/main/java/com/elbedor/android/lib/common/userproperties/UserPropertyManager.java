package com.elbedor.android.lib.common.userproperties;

import android.content.Context;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

/**
 * The user's properties as the sign-in hub syncs them, kept locally. The hub is not rebuilt here,
 * so only what is written into these preferences exists.
 */
public class UserPropertyManager {

	private static final String PREFERENCES_NAME = "hub_user_properties";
	private static final UserPropertyManager instance = new UserPropertyManager();

	public static UserPropertyManager getInstance() {
		return instance;
	}

	/**
	 * Reads the preferences on every call. It needs CityMaps2GoApplication's onCreate to have run,
	 * and returns null when the property is not stored.
	 */
	public HubUserProperty get(String name) {
		String value = CityMaps2GoApplication.get()
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(name, null);
		return value == null ? null : new HubUserProperty(value);
	}
}
