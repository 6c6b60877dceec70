/*
 * Fixed build settings. Only the map download base URI can change per run, through a system
 * property whose default applies when it is unset.
 */
package com.elbedor.android.lib;

import android.net.Uri;

public final class ElbedorBuildConfig {

	private ElbedorBuildConfig() {
	}

	public static int getMapDownloadBucketVersion() {
		return 12;
	}

	public static int getNumFreeBundledMaps() {
		return 3;
	}

	public static boolean isGuideApp() {
		return false;
	}

	public static Uri getMapDownloadBaseUri() {
		// The system property points runs at another map server.
		return Uri.parse(System.getProperty("elbedor.mapDownloadBaseUri", "http://localhost:8080/maps"));
	}
}
