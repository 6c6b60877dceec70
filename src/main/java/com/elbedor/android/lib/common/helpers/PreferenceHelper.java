/*
 * Typed getters and setters over the app's private "elbedor" SharedPreferences. Each getInstance
 * call makes a new wrapper over the same file. Setters use apply, so a stored value is visible to
 * later reads at once while the disk write happens in the background.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

	private static final String PREFERENCES_NAME = "elbedor";
	private static final String KEY_MAP_ROOT_DIRECTORY = "map_root_directory";
	private static final String KEY_MAP_DOWNLOAD_BUCKET_VERSION = "map_download_bucket_version";
	private static final String KEY_DOWNLOAD_WIKI_ALONG_WITH_MAP = "download_wiki_along_with_map";
	private static final String KEY_NUM_EXTRA_MAPS_GIVEN_TO_PRE_101_USER = "num_extra_maps_given_to_pre_101_user";

	private final SharedPreferences preferences;

	private PreferenceHelper(Context context) {
		// The application context keeps the wrapper from holding on to an Activity that was passed
		// in.
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceHelper getInstance(Context context) {
		return new PreferenceHelper(context);
	}

	public String getMapRootDirectory() {
		// Null until a root directory has been stored.
		return preferences.getString(KEY_MAP_ROOT_DIRECTORY, null);
	}

	public void setMapRootDirectory(String mapRootDirectory) {
		preferences.edit().putString(KEY_MAP_ROOT_DIRECTORY, mapRootDirectory).apply();
	}

	public int getMapDownloadBucketVersion() {
		// 0 until a version has been stored.
		return preferences.getInt(KEY_MAP_DOWNLOAD_BUCKET_VERSION, 0);
	}

	public void setMapDownloadBucketVersion(int mapDownloadBucketVersion) {
		preferences.edit().putInt(KEY_MAP_DOWNLOAD_BUCKET_VERSION, mapDownloadBucketVersion).apply();
	}

	public boolean isDownloadWikiAlongWithMapEnabled() {
		// Enabled unless it has been set to false.
		return preferences.getBoolean(KEY_DOWNLOAD_WIKI_ALONG_WITH_MAP, true);
	}

	public int getNumExtraMapsGivenToPre101User() {
		// 0 until a count has been stored.
		return preferences.getInt(KEY_NUM_EXTRA_MAPS_GIVEN_TO_PRE_101_USER, 0);
	}

	public void setNumExtraMapsGivenToPre101User(int numExtraMaps) {
		preferences.edit().putInt(KEY_NUM_EXTRA_MAPS_GIVEN_TO_PRE_101_USER, numExtraMaps).apply();
	}
}
