/*
 * Runs as a JUnit test under Robolectric's runner, either from a test runner or through main. The
 * test first plays the host. It hands MapManageService's binder to bindService for that component,
 * and it reports the app's external files directory as mounted with fixed file-system stats. It
 * then inserts two continents, three countries and four maps with their boxes and country links
 * through the maps provider. Only after that does it query MapManager and print each answer.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.Continent;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.service.MapManageService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the application from its manifest under Robolectric, does what a device would (the
 * service binding, mounted storage, free space), puts a small catalogue into the maps database and
 * prints what MapManager answers. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class MapManagerExample {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(MapManagerExample.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Expects column names and values in alternating pairs, and stores each value as its
	 * String.valueOf, so numbers arrive as text. For example, insert("continents", "CONTINENT_ID",
	 * 1, "NAME", "Europe") puts CONTINENT_ID "1" and NAME "Europe". An odd count of arguments
	 * fails on the missing last value.
	 */
	private static void insert(String path, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		// The provider takes the table from the first path segment, so path must name one of its
		// tables.
		Uri uri = new Uri.Builder().scheme("content").authority(AvailableMapsContract.AUTHORITY).appendPath(path).build();
		RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	/**
	 * Writes one catalogue map as three rows: the map itself, its bounding box and its link to a
	 * country. The map gets its centre at the middle of the box, plus a fixed version and fixed
	 * sizes. For Munich the centre is ((48.0 + 48.3) / 2, (11.3 + 11.8) / 2) = (48.15, 11.55).
	 */
	private static void insertMap(int mapId, String name, int countryId, double minLat, double minLng, double maxLat, double maxLng) {
		insert("maps", "MAP_ID", mapId, "NAME", name, "LAT", (minLat + maxLat) / 2, "LNG", (minLng + maxLng) / 2, "VERSION", 60,
				"MAP_SIZE", 80_000_000, "WIKI_SIZE", 20_000_000, "DOWNLOAD_SIZE", 60_000_000, "WIKI_DOWNLOAD_SIZE", 15_000_000);
		insert("bounding_boxes", "MAP_ID", mapId, "MIN_LAT", minLat, "MIN_LNG", minLng, "MAX_LAT", maxLat, "MAX_LNG", maxLng);
		insert("map_countries", "MAP_ID", mapId, "COUNTRY_ID", countryId);
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();

		// The host's part: the service binding, the mounted external storage and its free space.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MapManageService.class),
				Robolectric.setupService(MapManageService.class).onBind(null));
		// Robolectric's shadows report this directory as mounted, with 1,000,000 blocks in all,
		// 500,000 of them free and 500,000 available.
		File external = app.getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(external, Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(external, 1_000_000, 500_000, 500_000);

		// Input: a small catalogue.
		insert("continents", "CONTINENT_ID", 1, "NAME", "Europe");
		insert("continents", "CONTINENT_ID", 2, "NAME", "Asia");
		insert("countries", "COUNTRY_ID", 10, "CONTINENT_ID", 1, "NAME", "Germany");
		insert("countries", "COUNTRY_ID", 11, "CONTINENT_ID", 1, "NAME", "Austria");
		insert("countries", "COUNTRY_ID", 20, "CONTINENT_ID", 2, "NAME", "Japan");
		// Bavaria's box, 47.2 to 50.6 by 8.9 to 13.9, holds Munich's whole box, and both boxes
		// overlap the view below. The Vienna and Tokyo boxes lie outside that view.
		insertMap(100, "Munich", 10, 48.0, 11.3, 48.3, 11.8);
		insertMap(101, "Bavaria", 10, 47.2, 8.9, 50.6, 13.9);
		insertMap(102, "Vienna", 11, 48.1, 16.1, 48.4, 16.6);
		insertMap(200, "Tokyo", 20, 35.5, 139.5, 35.9, 140.0);

		MapManager mapManager = MapManager.getInstance();
		System.out.println("Maps root:               " + mapManager.getMapsRootDir());
		System.out.println("Downloaded maps:         " + mapManager.getDownloadedMapsDirectory());
		for (Continent continent : mapManager.getContinents()) {
			System.out.print("Continent " + continent.getName() + ":");
			for (Country country : mapManager.getCountriesForContinent(continent.getId()))
				System.out.print(" " + country.getName());
			System.out.println();
		}

		// The point is only printed; the query uses the view box around it.
		GeoPoint marienplatz = new GeoPoint(48.137, 11.575);
		BoundingBox view = new BoundingBox(new GeoPoint(47.9, 11.2), new GeoPoint(48.4, 11.9));
		System.out.print("Maps near " + marienplatz + ", best fit first:");
		for (AvailableMap availableMap : mapManager.getSortedNearbyAvailableMaps(view))
			System.out.print(" " + availableMap.getNameLocalized());
		System.out.println();
		System.out.println("Free map downloads left: " + mapManager.getRemainingFreeMapDownloads());
		for (MapManager.StorageLocation location : mapManager.getStorageLocations(app))
			System.out.println("Storage:                 " + location.getDisplayableName(app));
	}
}
