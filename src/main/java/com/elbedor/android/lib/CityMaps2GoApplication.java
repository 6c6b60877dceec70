/*
 * Stores the Application statically in onCreate, so get() returns null before then, and creates
 * the MapManager singleton at start-up.
 */
package com.elbedor.android.lib;

import android.app.Application;

import com.elbedor.android.lib.maps.MapManager;

public class CityMaps2GoApplication extends Application {

	private static CityMaps2GoApplication instance;

	public static CityMaps2GoApplication get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		MapManager.getInstance();
	}
}
