package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;
import com.elbedor.android.lib.poi.GeoPoint;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Checks how the map manager tracks downloaded maps. This covers the statuses rows get on loading,
 * the lists and point lookups, and the broadcasts sent on status changes. It also covers building
 * entries from map database files, soft and hard deletion, media events, and substitutes for maps
 * that left the catalogue. Rows are inserted directly and map files are written with a version.
 * Work handed to the manager's executor is awaited through waitForWorker, onWorker or idle before
 * results are checked.
 */
public class DownloadedMapsTest extends MapManagerTestBase {

	/**
	 * Point at which renderable map 1 is expected to be found; (10, 10) below is expected to hit
	 * no map.
	 */
	private static final GeoPoint INSIDE = new GeoPoint(48.5, 11.5);

	/**
	 * Reads the stored STATUS straight from the provider rather than from the manager's objects,
	 * giving null when the map has no row. The cursor is closed by try-with-resources.
	 */
	private Status statusInDatabase(int mapId) {
		try (Cursor cursor = cr.query(DownloadedMapsContract.DownloadedMaps.getContentUri(), new String[]{"STATUS"},
				"MAP_ID = ?", new String[]{String.valueOf(mapId)}, null)) {
			return cursor.moveToFirst() ? Status.valueOf(cursor.getString(0)) : null;
		}
	}

	/**
	 * Runs the callable on the manager's map executor and blocks for its result; get rethrows a
	 * failure wrapped in ExecutionException, so it fails the test.
	 */
	private <T> T onWorker(Callable<T> callable) throws Exception {
		return mapManager.getMapExecutorService().submit(callable).get();
	}

	@Test
	public void loadingRecoversInterruptedAndOutdatedMaps() throws Exception {
		// Each row starts in a status that loading must resolve; only maps 4 and 8 get files.
		insertDownloaded(1, Status.DOWNLOADING, 60);
		insertDownloaded(2, Status.MOVING, 60);
		insertDownloaded(3, Status.WAITING_FOR_DELETION, 60);
		insertDownloaded(4, Status.UNEXPECTEDLY_MISSING, 60);
		writeMapDatabase(ulmdbFile(4), 60);
		insertDownloaded(5, Status.MEDIA_MISSING, 60);
		insertDownloaded(6, Status.DOWNLOADED_UPTODATE, 60);
		// Map 7 has bucket version 11 and no file, but unlike map 6 it ends
		// NOT_RENDERABLE_REMOVED, so the bucket version decides before the missing file does.
		insert("downloaded_maps", "MAP_ID", 7, "STATUS", "DOWNLOADED_UPTODATE", "ROOT_DIR", mapManager.getMapsRootDir(),
				"BUCKET_VERSION", 11, "VERSION", 60);
		insertDownloaded(8, Status.DOWNLOADED_UPTODATE, 40);
		// Map 8's file has version 40, which is expected to be too old: the map becomes
		// NOT_RENDERABLE_REMOVED and its file is deleted.
		File outdated = writeMapDatabase(ulmdbFile(8), 40);

		// An interrupted download or move becomes a failure, and a pending deletion becomes
		// NOT_INSTALLED. Map 4 returns to up to date because its file exists.
		assertEquals(Status.DOWNLOAD_FAILED, mapManager.getDownloadedMap(1).getStatus());
		assertEquals(Status.MOVE_FAILED, mapManager.getDownloadedMap(2).getStatus());
		assertEquals(Status.NOT_INSTALLED, mapManager.getDownloadedMap(3).getStatus());
		assertEquals(Status.DOWNLOADED_UPTODATE, mapManager.getDownloadedMap(4).getStatus());
		// Maps 5 and 6 have no file, so both are expected as UNEXPECTEDLY_MISSING whatever they
		// held before.
		assertEquals(Status.UNEXPECTEDLY_MISSING, mapManager.getDownloadedMap(5).getStatus());
		assertEquals(Status.UNEXPECTEDLY_MISSING, mapManager.getDownloadedMap(6).getStatus());
		assertEquals(Status.NOT_RENDERABLE_REMOVED, mapManager.getDownloadedMap(7).getStatus());
		assertEquals(Status.NOT_RENDERABLE_REMOVED, mapManager.getDownloadedMap(8).getStatus());
		// The resolved statuses are also written back to the database.
		assertEquals(Status.NOT_INSTALLED, statusInDatabase(3));
		assertEquals(Status.NOT_RENDERABLE_REMOVED, statusInDatabase(8));
		// Map 8's file is removed on the worker, so the test waits before checking it.
		waitForWorker();
		assertFalse(outdated.exists());
	}

	@Test
	public void downloadedMapsAreListedAndFoundAtAPoint() throws Exception {
		insertDownloaded(1, Status.DOWNLOADED_UPTODATE, 60);
		writeMapDatabase(ulmdbFile(1), 60);
		insertDownloaded(2, Status.DOWNLOAD_FAILED, 60);
		insertDownloaded(3, Status.NOT_RENDERABLE_REMOVED, 60);

		// Renderable and installed hold only map 1. UI-displayable adds the failed map 2 but not
		// the removed map 3. Not-up-to-date holds 2 and 3.
		assertEquals(Arrays.asList(1), ids(mapManager.getRenderableDownloadedMaps(), DownloadedMap::getMapId));
		assertEquals(Arrays.asList(1), ids(mapManager.getInstalledDownloadedMaps(), DownloadedMap::getMapId));
		assertEquals(Arrays.asList(1, 2), ids(mapManager.getUIDisplayableDownloadedMaps(), DownloadedMap::getMapId));
		assertEquals(Arrays.asList(2, 3), ids(mapManager.getDownloadedNotUpToDateMaps(), DownloadedMap::getMapId));
		assertEquals(1, mapManager.getRenderableDownloadedMapClosestTo(INSIDE).getMapId());
		// No map covers (10, 10), so the lookup gives null rather than a distant map.
		assertNull(mapManager.getRenderableDownloadedMapClosestTo(new GeoPoint(10, 10)));
		assertEquals(Arrays.asList(1), ids(mapManager.getRenderableDownloadedMapsAt(INSIDE), DownloadedMap::getMapId));
		assertNull(mapManager.getRenderableDownloadedMap(2));
		List<DownloadedMap> processed = new ArrayList<>();
		// The callback runs only for the renderable map, so one entry remains after both calls.
		assertTrue(mapManager.isRenderableDownloadedMap(1, processed::add));
		assertFalse(mapManager.isRenderableDownloadedMap(2, processed::add));
		assertEquals(1, processed.size());
	}

	@Test
	public void aStatusChangeBroadcastsTheListsThatChanged() throws Exception {
		insertDownloaded(1, Status.DOWNLOADED_UPTODATE, 60);
		writeMapDatabase(ulmdbFile(1), 60);
		DownloadedMap map = mapManager.getDownloadedMap(1);
		// Lets broadcasts caused by loading go out before the receiver registers, so the counts
		// start from zero.
		idle();

		Map<String, Integer> received = new HashMap<>();
		IntentFilter filter = new IntentFilter(MapManager.BROADCAST_INSTALLED_MAPS_CHANGED);
		filter.addAction(MapManager.BROADCAST_RENDERABLE_MAPS_CHANGED);
		filter.addAction(MapManager.BROADCAST_UIDISPLAYABLE_MAPS_CHANGED);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Counts each action; merge adds 1 to the count seen so far.
				received.merge(intent.getAction(), 1, Integer::sum);
			}
		}, filter);

		// Missing files take the map only out of the renderable list, so just that action is
		// broadcast.
		assertEquals(Status.UNEXPECTEDLY_MISSING, mapManager.detectedMapFilesMissing(map));
		idle();
		assertEquals(Map.of(MapManager.BROADCAST_RENDERABLE_MAPS_CHANGED, 1), received);

		// Deletion adds one broadcast each for installed and UI-displayable; renderable stays at
		// 1, as the map had already left that list.
		mapManager.deleteDownloadedMap(map);
		idle();
		assertEquals(Map.of(MapManager.BROADCAST_RENDERABLE_MAPS_CHANGED, 1,
				MapManager.BROADCAST_INSTALLED_MAPS_CHANGED, 1, MapManager.BROADCAST_UIDISPLAYABLE_MAPS_CHANGED, 1), received);
	}

	@Test
	public void createOrUpdateReadsTheMapDatabase() throws Exception {
		// All three share a box. Map 1 gets a version-61 file, map 2 none, map 3 a version-49
		// file.
		insertMap(1, "Munich", 48, 11, 49, 12);
		insertMap(2, "Missing", 48, 11, 49, 12);
		insertMap(3, "Old", 48, 11, 49, 12);
		writeMapDatabase(ulmdbFile(1), 61);
		File old = writeMapDatabase(ulmdbFile(3), 49);
		AvailableMap[] available = {mapManager.getAvailableMap(1), mapManager.getAvailableMap(2), mapManager.getAvailableMap(3)};

		// Runs on the worker because the call throws IllegalStateException from the test thread,
		// as asserted below. The version, 61, is read from the file.
		DownloadedMap good = onWorker(() -> mapManager.createOrUpdateDownloadedMap(null, available[0], Status.DOWNLOADED_UPTODATE));
		assertEquals(Status.DOWNLOADED_UPTODATE, good.getStatus());
		assertEquals(Integer.valueOf(61), good.getVersion());

		DownloadedMap missing = onWorker(() -> mapManager.createOrUpdateDownloadedMap(null, available[1], Status.DOWNLOADED_UPTODATE));
		assertEquals(Status.UNEXPECTEDLY_MISSING, missing.getStatus());

		// Version 49 is expected to be too old: the map becomes NOT_RENDERABLE_REMOVED and its
		// file is deleted.
		DownloadedMap unsupported = onWorker(() -> mapManager.createOrUpdateDownloadedMap(null, available[2], Status.DOWNLOADED_UPTODATE));
		assertEquals(Status.NOT_RENDERABLE_REMOVED, unsupported.getStatus());
		assertFalse(old.exists());

		assertThrows(IllegalStateException.class, () -> mapManager.createOrUpdateDownloadedMap(null, available[0], Status.DOWNLOADED_UPTODATE));

		// With external storage reported removed, the files check gives MEDIA_MISSING instead of
		// UNEXPECTEDLY_MISSING.
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_REMOVED);
		assertEquals(Status.MEDIA_MISSING, mapManager.detectedMapFilesMissing(good));
	}

	@Test
	public void deletedMapsStillCountHardDeletedOnesDoNot() throws Exception {
		insertMap(5, "Guide", 48, 11, 49, 12);
		insertDownloaded(1, Status.DOWNLOADED_UPTODATE, 60);
		File file = writeMapDatabase(ulmdbFile(1), 60);
		insertDownloaded(2, Status.DOWNLOADED_UPTODATE, 60);
		writeMapDatabase(ulmdbFile(2), 60);
		// Two downloaded maps leave one free download.
		assertEquals(1, mapManager.getRemainingFreeMapDownloads());

		// A soft delete removes the file on the worker but keeps the row as NOT_INSTALLED, so the
		// download still counts.
		mapManager.deleteDownloadedMap(mapManager.getDownloadedMap(1));
		waitForWorker();
		assertFalse(file.exists());
		assertEquals(Status.NOT_INSTALLED, statusInDatabase(1));
		assertEquals(1, mapManager.getRemainingFreeMapDownloads());

		onWorker(() -> {
			// A hard delete on the worker removes the object, the row and the file, and gives the
			// download back: two remain.
			mapManager.hardDeleteDownloadedMap(mapManager.getDownloadedMap(2), true, true, true, true);
			return null;
		});
		assertNull(mapManager.getDownloadedMap(2));
		assertNull(statusInDatabase(2));
		assertFalse(ulmdbFile(2).exists());
		assertEquals(2, mapManager.getRemainingFreeMapDownloads());

		onWorker(() -> {
			// Installing catalogue map 5 as a guide records GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD
			// both in memory and in the database.
			mapManager.installGuideMap(5);
			return null;
		});
		assertEquals(Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD, mapManager.getDownloadedMap(5).getStatus());
		assertEquals(Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD, statusInDatabase(5));
	}

	@Test
	public void mediaEventsRecheckTheFiles() throws Exception {
		// Initializes the renderer with a one-byte style file so the awaitRenderer checks below
		// run against an initialized renderer.
		File style = Files.write(new File(app.getCacheDir(), "style.db").toPath(), new byte[]{1}).toFile();
		MapRendererGlue.getInstance(app).getRenderer().initialize(style);
		insertDownloaded(1, Status.DOWNLOADED_UPTODATE, 60);
		insertDownloaded(2, Status.DOWNLOADED_UPTODATE, 60);
		File second = writeMapDatabase(ulmdbFile(2), 60);
		// Map 1 has no file yet and reads as missing, while map 2's file is expected to reach the
		// renderer.
		assertEquals(Status.UNEXPECTEDLY_MISSING, mapManager.getDownloadedMap(1).getStatus());
		awaitRenderer(second);

		// Swaps which map has a file, then a media-mounted broadcast for the external files
		// directory makes the manager check the files again.
		writeMapDatabase(ulmdbFile(1), 60);
		second.delete();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(app.getExternalFilesDir(null))));
		idle();

		// After the recheck each status follows the files, and map 2's new status is stored.
		assertEquals(Status.DOWNLOADED_UPTODATE, mapManager.getDownloadedMap(1).getStatus());
		assertEquals(Status.UNEXPECTEDLY_MISSING, mapManager.getDownloadedMap(2).getStatus());
		assertEquals(Status.UNEXPECTEDLY_MISSING, statusInDatabase(2));
		awaitRenderer(ulmdbFile(1));
	}

	@Test
	public void substitutionsOfferTheMapItselfOrItsInnermostCover() throws Exception {
		// Map 1 stays in the catalogue; maps 5 and 6 get no catalogue row.
		insertMap(1, "Still offered", 48, 11, 49, 12);
		insertMap(2, "Region", 40, 0, 60, 30);
		insertMap(3, "County", 45, 5, 55, 15);
		insertMap(7, "Country", 40, 0, 60, 30);
		// 5 and 6 have left the catalogue; 5 lies in 3, which lies in 2; 6 lies in 7, which the user has.
		int[][] covers = {{2, 5}, {3, 5}, {2, 3}, {7, 6}};
		for (int[] cover : covers)
			insert("map_covers_map", "COVERING_MAP_ID", cover[0], "COVERED_MAP_ID", cover[1]);
		// All three downloaded maps are no longer renderable; map 7, which covers 6, is up to date
		// with a file.
		for (int mapId : new int[]{1, 5, 6})
			insertDownloaded(mapId, Status.NOT_RENDERABLE_REMOVED, 60);
		insertDownloaded(7, Status.DOWNLOADED_UPTODATE, 60);
		writeMapDatabase(ulmdbFile(7), 60);

		Map<Integer, Integer> substitutions = new HashMap<>();
		assertTrue(mapManager.processMapsSubstitutions(result -> result.forEach(
				(downloaded, available) -> substitutions.put(downloaded.getMapId(), available.getMapId()))));
		// The worker and idle are both drained, as the callback's result arrives after that work.
		waitForWorker();
		idle();

		// Map 1 is offered as itself. Map 5 gets County (3), the inner of its covers, since 2
		// covers 3. Map 6 gets nothing, as the user already has its cover 7.
		assertEquals(Map.of(1, 1, 5, 3), substitutions);
	}
}
