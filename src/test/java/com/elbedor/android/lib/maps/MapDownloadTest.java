/*
 * Exercises map downloads end to end against a local HTTP server. A dispatcher serves archives for
 * a few fixed paths, and a system property points the map manager at that server. Each test starts
 * downloads through MapManager, settles the main looper and the map worker, then checks statuses,
 * files on disk, the renderer's set of map databases and what the listener recorded. serveMaps
 * runs before every test and restarts the manager so that the renderer's style is fetched from the
 * server; stopServer undoes both. The dialog test drives the activity-based start and reads
 * Robolectric's latest alert dialog.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;
import com.elbedor.android.lib.ui.activities.IAPActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import billing.BillingClient;

public class MapDownloadTest extends MapManagerTestBase {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own server on its own port.
	 */
	private final MockWebServer server = new MockWebServer();
	/**
	 * Records each start as the map id followed by the parts asked for, so map 5 started without
	 * articles gives "5 map" and with them "5 map wiki".
	 */
	private final List<String> started = new ArrayList<>();
	private final MapManager.StartMapDownloadListener listener =
			(map, withMap, withWiki) -> started.add(map.getMapId() + (withMap ? " map" : "") + (withWiki ? " wiki" : ""));

	/**
	 * Takes alternating entry names and contents, so an odd count of arguments fails at i + 1.
	 * ISO-8859-1 turns each char 0 to 255 into exactly one byte, which lets binary data passed in
	 * as a String come out unchanged.
	 */
	private byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes("ISO-8859-1"));
			}
		}
		return bytes.toByteArray();
	}

	private static MockResponse ok(byte[] body) {
		return new MockResponse().setBody(new Buffer().write(body));
	}

	@Before
	public void serveMaps() throws Exception {
		// A real SQLite map database whose METADATA says version 60; the first test expects the
		// unpacked map to report that version.
		File database = writeMapDatabase(new File(app.getCacheDir(), "map.ulmdb"), 60);
		// Read back as ISO-8859-1 so that zip writes the very same bytes into the archive.
		String databaseBytes = new String(Files.readAllBytes(database.toPath()), "ISO-8859-1");
		byte[] mapZip = zip("1.ulmdb", databaseBytes, "1.ulmbin", "tiles");
		byte[] wikiZip = zip("index.html", "<h1>Munich</h1>");
		// At 64 KiB per 100 ms, these 2,000,000 bytes take about 30 chunks, roughly three seconds.
		// That leaves the cancel test time to see DOWNLOADING before the body ends.
		byte[] slowZip = new byte[2_000_000];
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Paths lie under the /maps base set below. Map 2 gets five bytes that are not a
				// zip archive, and map 4, having no case, falls to the 404 default.
				switch (request.getPath()) {
					case "/maps/1.zip":
						return ok(mapZip);
					case "/maps/wiki/en/1.zip":
						return ok(wikiZip);
					case "/maps/style.db":
						return ok(new byte[]{1});
					case "/maps/2.zip":
						return ok(new byte[]{'n', 'o', 'z', 'i', 'p'});
					case "/maps/3.zip":
						return ok(slowZip).throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS);
					default:
						return new MockResponse().setResponseCode(404);
				}
			}
		});
		server.start();
		// Must be set before the restart in this method, so the new manager and renderer use the
		// server.
		System.setProperty("elbedor.mapDownloadBaseUri", server.url("/maps").toString());
		// Reports 1,000,000 blocks with 500,000 free and available, room for the small sizes
		// insertMap gives; the space check later lowers this to 1, 0, 0.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 500_000, 500_000);
		insertMap(1, "Munich", 48, 11, 49, 12);
		// The renderer fetched its style when the application started, before the server was set.
		restart();
	}

	@After
	public void stopServer() throws Exception {
		// Cleared so a later test class does not inherit this server's URL.
		System.clearProperty("elbedor.mapDownloadBaseUri");
		server.shutdown();
	}

	/**
	 * Lets the service connect and its tasks finish. Robolectric, unlike a device, also reports an
	 * unbound connection as disconnected: that report is taken before anything binds again.
	 */
	private void settle() throws Exception {
		// The first idle lets the bind and the queued start run, waitForWorker drains the tasks
		// submitted so far, and the second idle delivers what those tasks left on the main looper.
		idle();
		waitForWorker();
		idle();
	}

	private DownloadedMap.Status download(int mapId, boolean withWiki) throws Exception {
		// Asks for the map itself and fails at once if startMapDownload refuses; the status is
		// read only after everything has settled.
		assertTrue(mapManager.startMapDownload(app, mapId, true, withWiki, "search", listener));
		settle();
		return mapManager.getDownloadedMap(mapId).getStatus();
	}

	@Test
	public void aDownloadUnpacksTheMapAndItsArticlesAndHandsItToTheRenderer() throws Exception {
		assertEquals(Status.DOWNLOADED_UPTODATE, download(1, true));
		DownloadedMap map = mapManager.getDownloadedMap(1);
		assertEquals(Integer.valueOf(60), map.getVersion());
		assertTrue(new File(mapManager.getDownloadedMapsDirectory(), "1.ulmbin").exists());
		assertTrue(new File(map.getWikiDirectory("en"), "index.html").exists());
		assertTrue(map.isWikiEverIntended());
		assertEquals(List.of("1 map wiki"), started);
		// Once the download is finished, no service connection is left bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The renderer must end up holding map 1's database and nothing else; deleting the map
		// below empties that set again.
		awaitRenderer(ulmdbFile(1));
		mapManager.deleteDownloadedMap(map);
		assertTrue(MapRendererGlue.getInstance(app).getRenderer().getMaps().isEmpty());
	}

	@Test
	public void aDownloadWithoutArticlesFetchesTheMapOnly() throws Exception {
		// The renderer starts while its style is missing; the download's map reaches it all the same.
		System.setProperty("elbedor.mapDownloadBaseUri", server.url("/none").toString());
		// With the base on /none, the style request hits the dispatcher's 404 default, so the
		// renderer starts without a style before the base is restored.
		idle();
		System.setProperty("elbedor.mapDownloadBaseUri", server.url("/maps").toString());
		assertEquals(Status.DOWNLOADED_UPTODATE, download(1, false));
		assertFalse(mapManager.getDownloadedMap(1).isWikiEverIntended());
		// Asking without articles creates no article directory at all.
		assertFalse(mapManager.getDownloadedMap(1).getWikiDirectory("en").exists());
		awaitRenderer(ulmdbFile(1));
	}

	@Test
	public void brokenOrMissingArchivesFailTheDownload() throws Exception {
		// Map 2's archive is broken, map 4 has no archive on the server, and map 6 is already
		// installed at version 60 with its database on disk.
		insertMap(2, "Broken", 48, 11, 49, 12);
		insertMap(4, "Gone", 48, 11, 49, 12);
		insertMap(6, "Without articles", 48, 11, 49, 12);
		insertDownloaded(6, Status.DOWNLOADED_UPTODATE, 60);
		writeMapDatabase(ulmdbFile(6), 60);
		assertEquals(Status.DOWNLOAD_FAILED, download(2, false));
		assertEquals(Status.DOWNLOAD_FAILED, download(4, false));
		// A failed download leaves no map files registered for that map.
		assertTrue(mapManager.getDownloadedMap(2).getMapFiles().isEmpty());
		// The articles of an installed map fail to come: the map works as before.
		mapManager.startMapDownload(app, 6, false, true, "search", listener);
		settle();
		// Only the articles were asked for and they get a 404, yet map 6 keeps its installed
		// status.
		assertEquals(Status.DOWNLOADED_UPTODATE, mapManager.getDownloadedMap(6).getStatus());
		restart();
		// The failed status is stored, so a new manager reads it back.
		assertEquals(Status.DOWNLOAD_FAILED, mapManager.getDownloadedMap(4).getStatus());
	}

	@Test
	public void aCancelledDownloadLeavesNothing() throws Exception {
		insertMap(3, "Slow", 48, 11, 49, 12);
		// Kept so the test can show that a cancelled download does not use up a free download.
		int free = mapManager.getRemainingFreeMapDownloads();
		mapManager.startMapDownload(app, 3, true, false, "search", listener);
		idle();
		// Polls for at most 100 × 20 ms = 2 s while the throttled body is still streaming.
		for (int i = 0; i < 100 && mapManager.getDownloadedMap(3).getStatus() != Status.DOWNLOADING; i++)
			Thread.sleep(20);
		// The service's process dies: its binding goes, and the cancel binds anew.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The cancel has to bind again because the connection was dropped just above.
		mapManager.serviceCancelDownload(3);
		idle();
		waitForWorker();
		assertEquals(free, mapManager.getRemainingFreeMapDownloads());
		// No file whose name holds "3.", such as 3.ulmdb, may remain in the downloads directory.
		assertEquals(0, mapManager.getDownloadedMapsDirectory().list((dir, name) -> name.contains("3.")).length);
	}

	@Test
	public void mapsMoveToTheChosenStorage() throws Exception {
		download(1, true);
		// The current root is the external files directory; the internal one is canonicalised so
		// the equality checks compare like with like.
		File external = mapManager.getMapsRootDir();
		File internal = app.getFilesDir().getCanonicalFile();
		PreferenceHelper.getInstance(app).setMapRootDirectory(internal.getAbsolutePath());
		// The new root preference only takes effect in a new manager.
		restart();

		// Loading finds the map under the old root and moves it.
		DownloadedMap map = mapManager.getDownloadedMap(1);
		// The move runs on the map worker, so the map's root is read only after settling.
		settle();
		assertEquals(internal, map.getRootDir());
		assertEquals(Status.DOWNLOADED_UPTODATE, map.getStatus());
		assertTrue(map.filesExist() && new File(map.getWikiDirectory("en"), "index.html").exists());
		// Checks the old bucket directory (version 12) under the external root, where the database
		// used to lie.
		assertFalse(new File(mapManager.getDownloadedMapsDirectory(external, 12), "1.ulmdb").exists());

		// The test takes the first listed storage location to be the external one.
		MapManager.StorageLocation externalLocation = mapManager.getStorageLocations(app).get(0);
		mapManager.setStorageLocation(externalLocation);
		settle();
		assertEquals(external, map.getRootDir());
		assertTrue(map.filesExist());
		assertEquals(Status.DOWNLOADED_UPTODATE, map.getStatus());
	}

	private AlertDialog startFrom(Activity activity, int mapId) {
		mapManager.startMapDownload(activity, mapId, "search", listener);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startingADownloadAsksWhatTheUserMustKnow() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the start see no connection; the real one is put back right
		// after the check.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("No connection", shadowOf(startFrom(activity, 1)).getTitle());
		shadowOf(connectivity).setActiveNetworkInfo(online);

		insertMap(5, "Large", 48, 11, 49, 12);
		ContentValues large = new ContentValues();
		// 120L << 20 is 125,829,120 bytes for the map, and 60 MiB for the articles; with these
		// sizes the start asks through a dialog titled with the map's name.
		large.put("MAP_SIZE", 120L << 20);
		large.put("WIKI_SIZE", 60L << 20);
		cr.update(AvailableMapsContract.AvailableMaps.buildUri(5), large, null, null);
		AlertDialog choice = startFrom(activity, 5);
		assertEquals("Large", shadowOf(choice).getTitle());
		// Checking list item 1 before confirming starts the map without articles ("5 map"). The
		// next start, confirmed as shown, records "5 map wiki".
		choice.getListView().setItemChecked(1, true);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		startFrom(activity, 5).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of("5 map", "5 map wiki"), started);

		PreferenceHelper.getInstance(app).setNumExtraMapsGivenToPre101User(3);
		AlertDialog bonus = startFrom(activity, 1);
		assertEquals("Thank you for being with us: you get 3 extra free maps.", shadowOf(bonus).getMessage());
		// Showing the thank-you message resets the bonus count to 0, so it appears once only.
		assertEquals(0, PreferenceHelper.getInstance(app).getNumExtraMapsGivenToPre101User());
		bonus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of("5 map", "5 map wiki", "1 map wiki"), started);

		// One block with none free: the next start must refuse with the space dialog.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1, 0, 0);
		insertMap(6, "Small", 48, 11, 49, 12);
		assertEquals("Not enough space", shadowOf(startFrom(activity, 6)).getTitle());

		// Three more downloaded-map rows, even NOT_INSTALLED ones, are read by the restarted
		// manager; together with the earlier downloads they leave no free download.
		for (int mapId = 7; mapId <= 9; mapId++)
			insertDownloaded(mapId, Status.NOT_INSTALLED, 60);
		restart();
		AlertDialog paywall = startFrom(activity, 6);
		assertEquals("No free maps left", shadowOf(paywall).getTitle());
		// Confirming the paywall opens the purchase activity, which finishes at once because no
		// purchase completes. The unlimited product stays unbought and no free downloads remain.
		paywall.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent purchase = shadowOf(activity).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), purchase.getComponent().getClassName());
		Activity iap = Robolectric.buildActivity(IAPActivity.class, purchase).setup().get();
		assertTrue(iap.isFinishing());
		assertFalse(BillingClient.isPurchased("unlimited_map_downloads"));
		assertEquals(0, mapManager.getRemainingFreeMapDownloads());
	}
}
