package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.service.MapManageService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Tests run on MapManager as the application creates it. Robolectric keeps statics from one test
 * to the next, where a device starts a new process: the singletons are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapManagerTestBase {

	protected Application app;
	protected ContentResolver cr;
	protected MapManager mapManager;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// The host's part of bindService: a device hands MapManager the service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapManageService.class),
				Robolectric.setupService(MapManageService.class).onBind(null));
		// Marks external storage as mounted, so the external files dir can serve as the maps root.
		ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
		mapManager = MapManager.getInstance();
	}

	@After
	public void dropSingletons() throws Exception {
		// The worker stops first, so no task from this test runs into the next test's singletons.
		// shutdownNow interrupts running tasks, and the wait lasts at most 5 s.
		ExecutorService executor = mapManager.getMapExecutorService();
		executor.shutdownNow();
		executor.awaitTermination(5, TimeUnit.SECONDS);
		setStatic(MapManager.class, "instance");
		setStatic(MapRendererGlue.class, "instance");
		setStatic(LocalBroadcastManager.class, "mInstance");
		// Cleared so that rows are read from the database again, not taken from objects of the
		// last MapManager.
		Field cache = Persistable.class.getDeclaredField("cache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** As if the process started again: a new MapManager over the same files and database. */
	protected void restart() throws Exception {
		dropSingletons();
		// A fresh instance with its own worker, since the old worker was shut down.
		mapManager = MapManager.getInstance();
	}

	private static void setStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static void idle() {
		// Runs the tasks queued on the main looper so far, on the calling thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the map worker has run all it was given so far. */
	protected void waitForWorker() throws Exception {
		// An empty task queued behind the others. Its result proves they are done only if the
		// worker runs tasks one at a time, in order. Throws after 10 s.
		mapManager.getMapExecutorService().submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	/** Waits until the renderer holds just these map databases. */
	protected void awaitRenderer(File... maps) throws Exception {
		// Set.of throws on a duplicate file.
		Set<File> expected = Set.of(maps);
		// Polls up to 100 × 50 ms, idling so that main-thread updates reach the renderer; the last
		// assert reports any mismatch.
		for (int i = 0; i < 100 && !expected.equals(MapRendererGlue.getInstance(app).getRenderer().getMaps()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(expected, MapRendererGlue.getInstance(app).getRenderer().getMaps());
	}

	protected void insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		// Arguments alternate column name and value. Byte arrays stay blobs; other values are
		// stored as their text, and null as null.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[])
				values.put((String) columnsAndValues[i], (byte[]) value);
			else
				values.put((String) columnsAndValues[i], value == null ? null : value.toString());
		}
		cr.insert(AvailableMapsContract.uri(table), values);
	}

	/** A catalogue map, its starting location in the middle of its bounding box. */
	protected void insertMap(int mapId, String name, double minLat, double minLng, double maxLat, double maxLng) {
		// For the 48–49 by 11–12 box this gives 48.5, 11.5.
		insert("maps", "MAP_ID", mapId, "NAME", name, "LAT", (minLat + maxLat) / 2, "LNG", (minLng + maxLng) / 2,
				"VERSION", 60, "MAP_SIZE", 1000, "WIKI_SIZE", 500, "DOWNLOAD_SIZE", 800, "WIKI_DOWNLOAD_SIZE", 400);
		insert("bounding_boxes", "MAP_ID", mapId, "MIN_LAT", minLat, "MIN_LNG", minLng, "MAX_LAT", maxLat, "MAX_LNG", maxLng);
	}

	/** A downloaded-map row in the current root and bucket, its box that of the catalogue's map. */
	protected void insertDownloaded(int mapId, DownloadedMap.Status status, Integer version) {
		// Bucket 12 matches the v12 maps folder; the fixed centre and box are those of the 48–49
		// by 11–12 maps that the tests insert.
		insert("downloaded_maps", "MAP_ID", mapId, "STATUS", status.name(), "ROOT_DIR", mapManager.getMapsRootDir(),
				"BUCKET_VERSION", 12, "VERSION", version, "NAME", "Map " + mapId, "LAT", 48.5, "LNG", 11.5,
				"MIN_LAT", 48, "MIN_LNG", 11, "MAX_LAT", 49, "MAX_LNG", 12);
	}

	/** A map database whose METADATA says the given version. */
	protected static File writeMapDatabase(File file, int version) {
		// The parent is created so that openOrCreateDatabase can make the file.
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			db.execSQL("CREATE TABLE METADATA (KEY TEXT, VALUE TEXT)");
			// The version is stored as text.
			db.execSQL("INSERT INTO METADATA VALUES ('version', ?)", new Object[]{String.valueOf(version)});
		}
		return file;
	}

	protected File ulmdbFile(int mapId) {
		return new File(mapManager.getDownloadedMapsDirectory(), mapId + ".ulmdb");
	}

	/** WKB of a polygon with one ring, given as lng, lat pairs. */
	protected static byte[] polygon(double... lngLat) {
		// Layout: byte order 1 (little-endian), type 3 (polygon), one ring, the point count, then
		// the doubles; the header is 1 + 4 + 4 + 4 = 13 bytes. A closed square of 5 points gives
		// 10 doubles and 93 bytes. With an odd count of values, all of them are written but the
		// point count rounds down.
		ByteBuffer wkb = ByteBuffer.allocate(13 + lngLat.length * 8).order(ByteOrder.LITTLE_ENDIAN);
		wkb.put((byte) 1).putInt(3).putInt(1).putInt(lngLat.length / 2);
		for (double value : lngLat)
			wkb.putDouble(value);
		return wkb.array();
	}

	protected static <T> List<Integer> ids(Collection<T> items, Function<T, Integer> id) {
		return items.stream().map(id).collect(Collectors.toList());
	}
}
