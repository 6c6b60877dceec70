/*
 * Names the URI, sort order and columns of the downloaded maps. The URI comes from the catalogue's
 * builder, so it shares that authority and provider.
 */
package com.elbedor.android.lib.maps;

import android.net.Uri;

/** The maps the user has downloaded, served by {@link MapsContentProvider}. */
public final class DownloadedMapsContract {

	private DownloadedMapsContract() {
	}

	public static final class DownloadedMaps {
		public static Uri getContentUri() {
			return AvailableMapsContract.uri("downloaded_maps");
		}

		public static String getDefaultSortOrder() {
			return "DOWNLOADED_MAPS.MAP_ID";
		}

		public static final class Projection {
			/**
			 * Unqualified names work because these paths query the table alone.
			 */
			public static final String[] projection = {"MAP_ID", "STATUS", "ROOT_DIR", "BUCKET_VERSION", "VERSION",
					"LANG", "NAME", "LAT", "LNG", "MIN_LAT", "MIN_LNG", "MAX_LAT", "MAX_LNG", "WIKI_EVER_INTENDED"};
		}
	}
}
