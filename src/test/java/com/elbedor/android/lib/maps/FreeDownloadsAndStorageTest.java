package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import billing.BillingClient;

/**
 * Checks the map manager's free-download allowance, its storage location list and its download
 * action names. The allowance is driven by the EXTRA_DOWNLOADS string in the hub_user_properties
 * preferences and by a test purchase flag in the billing client. Storage space is faked with
 * ShadowStatFs, and one map file lies on internal storage.
 */
public class FreeDownloadsAndStorageTest extends MapManagerTestBase {

	private void setExtraDownloads(String value) {
		// commit writes synchronously, so the manager's next call already sees the value.
		app.getSharedPreferences("hub_user_properties", Context.MODE_PRIVATE).edit().putString("EXTRA_DOWNLOADS", value).commit();
	}

	@Test
	public void freeDownloadsAreFiniteUnlessExtendedOrPaid() {
		// Seven rows, even NOT_INSTALLED ones, count against the allowance.
		for (int mapId = 1; mapId <= 7; mapId++)
			insertDownloaded(mapId, Status.NOT_INSTALLED, 60);
		// The base total is 3; seven used would go below zero, but remaining is expected to read
		// 0.
		assertEquals(3, mapManager.getTotalFreeMapDownloads());
		assertEquals(0, mapManager.getRemainingFreeMapDownloads());

		// Five extras raise the total to 3 + 5 = 8, leaving 8 - 7 = 1.
		setExtraDownloads("5");
		assertEquals(8, mapManager.getTotalFreeMapDownloads());
		assertEquals(1, mapManager.getRemainingFreeMapDownloads());

		// An extra of -1 is expected to make remaining downloads unlimited.
		setExtraDownloads("-1");
		assertEquals(MapManager.UNLIMITED_DOWNLOADS, mapManager.getRemainingFreeMapDownloads());

		setExtraDownloads("0");
		// With no extras, the unlimited_map_downloads purchase alone makes the total unlimited.
		// finally clears the flag so the total falls back to 3 and later tests don't see it.
		BillingClient.setPurchasedForTest("unlimited_map_downloads", true);
		try {
			assertEquals(MapManager.UNLIMITED_DOWNLOADS, mapManager.getTotalFreeMapDownloads());
		} finally {
			BillingClient.setPurchasedForTest("unlimited_map_downloads", false);
		}
		assertEquals(3, mapManager.getTotalFreeMapDownloads());
	}

	@Test
	public void storageLocationsTellWhatTheMapsNeed() throws Exception {
		// Canonical paths, since the assertions compare them with the locations' directories.
		File external = app.getExternalFilesDir(null).getCanonicalFile();
		File internal = app.getFilesDir().getCanonicalFile();
		// A map of 50 000 bytes still on internal storage; 40 KB are free on external storage.
		insert("downloaded_maps", "MAP_ID", 1, "STATUS", "DOWNLOADED_UPTODATE", "ROOT_DIR", internal,
				"BUCKET_VERSION", 12, "VERSION", 60);
		File mapFile = new File(mapManager.getDownloadedMapsDirectory(internal, 12), "1.ulmdb");
		Files.write(mapFile.toPath(), new byte[50_000]);
		ShadowStatFs.registerStats(external, 100, 10, 10);
		ShadowStatFs.registerStats(internal, 100, 50, 50);
		assertFalse(mapManager.supportsMultipleStorageLocations(app));

		List<MapManager.StorageLocation> locations = mapManager.getStorageLocations(app);
		assertEquals(1, locations.size());
		MapManager.StorageLocation location = locations.get(0);
		// The single location is external storage, selected and available, and needs the whole 50
		// 000 bytes of the map still on internal storage.
		assertEquals(external, location.getDirectory());
		assertTrue(location.isSelected() && location.isAvailable());
		assertEquals(50_000, location.getBytesNeeded());
		assertEquals("Internal storage (40.0 KB free)", location.getDisplayableName(app));
		// Needing 50 000 bytes against 40 KB free makes it unselectable.
		assertEquals("Not enough space", location.getStatusText(app));
		assertFalse(location.isSelectable());

		// Round-trips through a Parcel; the data position is reset to 0 so reading starts where
		// writing began.
		Parcel parcel = Parcel.obtain();
		location.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MapManager.StorageLocation copy = MapManager.StorageLocation.CREATOR.createFromParcel(parcel);
		assertEquals(location.toString(), copy.toString());

		// With internal storage set as root and a restart, both locations appear. The unselected
		// first would need the 50 000 bytes moved, while the selected second, holding the map,
		// needs none.
		PreferenceHelper.getInstance(app).setMapRootDirectory(internal.getAbsolutePath());
		restart();
		assertTrue(mapManager.supportsMultipleStorageLocations(app));
		locations = mapManager.getStorageLocations(app);
		assertEquals(2, locations.size());
		assertFalse(locations.get(0).isSelected());
		assertEquals(50_000, locations.get(0).getBytesNeeded());
		assertEquals(0, locations.get(1).getBytesNeeded());
		assertTrue(locations.get(1).isSelected() && locations.get(1).isAvailable() && locations.get(1).isSelectable());
		// A location with no problem has no status text.
		assertNull(locations.get(1).getStatusText(app));
	}

	@Test
	public void downloadActionTypes() {
		// The name depends on whether a map and articles are to be downloaded and on the source.
		// Both with a null source gives new_download, and some sources override that:
		// wiki_on_demand_map gives articles_download, list_retry all_redownload. list_update gives
		// map_redownload with a map but no articles, and no_download with neither.
		assertEquals("new_download", MapManager.getMapDownloadActionType(true, true, null));
		assertEquals("articles_download", MapManager.getMapDownloadActionType(true, true, "wiki_on_demand_map"));
		assertEquals("all_redownload", MapManager.getMapDownloadActionType(true, true, "list_retry"));
		assertEquals("map_redownload", MapManager.getMapDownloadActionType(true, false, "list_update"));
		assertEquals("articles_download", MapManager.getMapDownloadActionType(false, true, "list_wiki_download"));
		assertEquals("no_download", MapManager.getMapDownloadActionType(false, false, "list_update"));
		assertEquals("articles_download", MapManager.getMapDownloadActionType(false, true, "guide_tutorial"));
		assertEquals("new_download", MapManager.getMapDownloadActionType(true, true, "guide_wiki_nag"));
		assertEquals("new_download", MapManager.getMapDownloadActionType(true, true, "search"));
	}
}
