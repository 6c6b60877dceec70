/*
 * Drives the search client against one MockWebServer shared by the whole class. System properties
 * point the client's resource host, REST base and time endpoint at that server before any test
 * runs. Tests enqueue answers in the order requests will be made and then take each recorded
 * request in that same order. Every test must take all the requests it caused, or the next test's
 * takeRequest sees a leftover. Answer turns the client's asynchronous callbacks into a value a
 * test can wait for.
 */
package com.fennovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennovo.algolia.saas.AlgoliaException;
import com.fennovo.algolia.saas.Index;
import com.fennovo.algolia.saas.Query;
import com.fennovo.mtk.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MaptoolkitClientTest {

	/**
	 * Static and started once in pointTheClientAtTheServer, so its request queue carries over from
	 * one test to the next.
	 */
	private static final MockWebServer server = new MockWebServer();

	private final User user = new User("demo", "secret");
	private final Index index = new Index(user, "poi");

	/** One request's answer, as the client's callbacks hand it over. */
	private static class Answer {
		JSONObject data;
		Exception error;
		/**
		 * Counted down by the first callback only; await fails the test if no answer comes within
		 * five seconds.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		void set(JSONObject data, Exception error) {
			this.data = data;
			this.error = error;
			done.countDown();
		}

		Answer await() throws InterruptedException {
			assertTrue(done.await(5, TimeUnit.SECONDS));
			return this;
		}
	}

	@BeforeClass
	public static void pointTheClientAtTheServer() throws IOException {
		server.start();
		System.setProperty("maptoolkit.resourceHost", server.url("/").toString());
		System.setProperty("maptoolkit.rest", server.url("/rest").toString());
		System.setProperty("maptoolkit.restTime", server.url("/rest/time").toString());
	}

	@AfterClass
	public static void stopServer() throws IOException {
		server.shutdown();
	}

	private static void enqueue(String body) {
		server.enqueue(new MockResponse().setBody(body));
	}

	@Test
	public void getJsonSendsTheApiKeyAndReportsHttpErrors() throws Exception {
		enqueue("[1, 2]");
		Answer answer = new Answer();
		// The server answers with a bare array, which the callback hands over wrapped in an object
		// under "array". The request's parameters go into the query string, where "a b" decodes
		// back with its space.
		user.getJSON(server.url("/x").toString(), new JSONObject().put("q", "a b"), answer::set);
		assertEquals(2, answer.await().data.getJSONArray("array").length());
		RecordedRequest request = server.takeRequest();
		// The user's first credential is sent as api_key.
		assertEquals("demo", request.getRequestUrl().queryParameter("api_key"));
		assertEquals("a b", request.getRequestUrl().queryParameter("q"));

		server.enqueue(new MockResponse().setResponseCode(404).setBody("nope"));
		Answer failed = new Answer();
		user.getJSON(server.url("/x").toString(), new JSONObject(), failed::set);
		// An HTTP error reaches the callback as an exception whose message is "<code> - <body>".
		assertEquals("404 - nope", failed.await().error.getMessage());
		// Taken so the shared request queue stays in step for later tests.
		server.takeRequest();
	}

	@Test
	public void settingsAreReadWithATokenOfTheServersTime() throws Exception {
		// The first answer serves the time request and the second serves the settings request, in
		// that order.
		enqueue("1700000000\n");
		enqueue("{\"index\": [\"name\", \"tags\", \"description\"]}");
		Answer answer = new Answer();
		index.getSettingsAsync(answer::set);
		// Of the three indexed fields, only name and description come back in attributesToIndex.
		assertEquals(Arrays.asList("name", "description"), answer.await().data.getJSONArray("attributesToIndex").toList());
		assertNull(answer.error);
		assertEquals("/rest/time", server.takeRequest().getPath());
		RecordedRequest request = server.takeRequest();
		assertEquals("/rest/resources/poi", request.getRequestUrl().encodedPath());
		// The token is the MD5 hex of the user name, the user's second credential and the server's
		// time string joined together, without the trailing newline.
		assertEquals(DigestUtils.md5Hex("demosecret1700000000"), request.getRequestUrl().queryParameter("token"));
	}

	@Test
	public void aCancelledRequestReportsAnError() throws Exception {
		// An untagged request is in flight too, and goes on.
		server.enqueue(new MockResponse().setBody("db").setBodyDelay(1, TimeUnit.SECONDS));
		CompletableFuture<String> untagged = new CompletableFuture<>();
		index.downloadOfflineDB(new float[4], new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				untagged.completeExceptionally(e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				untagged.complete(response.body().string());
			}
		});
		// Waits until the download has reached the server, so the answers that follow are not
		// mixed up.
		server.takeRequest();
		// Three seconds of delay ensure the cancel lands while the body is still pending.
		server.enqueue(new MockResponse().setBody("{}").setBodyDelay(3, TimeUnit.SECONDS));
		Answer answer = new Answer();
		Request request = user.getJSON(server.url("/slow").toString(), new JSONObject(), answer::set);
		server.takeRequest();
		// Cancels by the Request that getJSON returned; only that call fails, and the untagged
		// download still returns "db".
		user.cancelRequest(request);
		assertTrue(answer.await().error instanceof IOException);
		assertEquals("db", untagged.get(5, TimeUnit.SECONDS));
	}

	private static final String TWO_FEATURES = "{\"features\": [{\"id\": 1}, {\"id\": 2}], \"properties\": {\"has_more_features\": true}}";

	@Test
	public void searchesAskForAPageOfTaggedItems() throws Exception {
		enqueue(TWO_FEATURES);
		// Pages count from 1, so page 3 at 2 hits per page gives an offset of (3 − 1) × 2 = 4.
		Query query = new Query().setHitsPerPage(2).setPage(3).setQuery("museum").setTagFilters(new JSONArray().put("art").put("sight"));
		Answer answer = new Answer();
		index.searchAsync(query, answer::set);
		JSONObject result = answer.await().data;
		assertNull(answer.error);
		// Features become hits, has_more_features becomes hasNextPage, and the page and query text
		// are echoed back.
		assertEquals(2, result.getJSONArray("hits").length());
		assertEquals(3, result.getInt("page"));
		assertTrue(result.getBoolean("hasNextPage"));
		assertEquals("museum", result.getString("query"));
		RecordedRequest request = server.takeRequest();
		assertEquals("/poi/search.json", request.getRequestUrl().encodedPath());
		assertEquals("4", request.getRequestUrl().queryParameter("offset"));
		// Each tag filter is sent as its own repeated tags parameter.
		assertEquals(Arrays.asList("art", "sight"), request.getRequestUrl().queryParameterValues("tags"));

		// The answer to the first query comes last.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody(TWO_FEATURES).setBodyDelay(request.getPath().contains("query=a") ? 500 : 0, TimeUnit.MILLISECONDS);
			}
		});
		Answer both = new Answer();
		index.searchMultipleAsync(Arrays.asList(new Query().setQuery("a"), new Query().setQuery("b")), both::set);
		JSONArray results = both.await().data.getJSONArray("results");
		// Back to the queue, because later steps enqueue their answers again.
		server.setDispatcher(new QueueDispatcher());
		assertEquals("a", results.getJSONObject(0).getString("query"));
		assertEquals("b", results.getJSONObject(1).getString("query"));
		assertNull(both.error);
		server.takeRequest();
		server.takeRequest();

		// The client returns the first feature's properties as the object.
		enqueue("{\"features\": [{\"properties\": {\"name\": \"Belvedere\"}}]}");
		Answer object = new Answer();
		index.getObjectAsync("belvedere", object::set);
		assertEquals("Belvedere", object.await().data.getString("name"));
		assertNull(object.error);
		assertEquals("/poi/remote/belvedere.json", server.takeRequest().getRequestUrl().encodedPath());

		server.enqueue(new MockResponse().setResponseCode(404));
		Answer missing = new Answer();
		index.getObjectAsync("nothing", missing::set);
		// A 404 reaches the callback as an error with no data.
		assertTrue(missing.await().error instanceof AlgoliaException);
		assertNull(missing.data);
		server.takeRequest();
		enqueue("{\"features\": []}");
		Answer none = new Answer();
		index.getObjectAsync("none", none::set);
		// An empty features list is reported as an error too.
		assertTrue(none.await().error instanceof AlgoliaException);
		server.takeRequest();
	}

	@Test
	public void theOfflineDatabaseIsDownloadedAndSearched() throws Exception {
		File made = File.createTempFile("made", ".sqlite");
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + made); Statement sql = db.createStatement()) {
			// Builds an offline database with items, per-item filter values and an FTS4 full-text
			// table; item_index names district as a key that can be filtered on.
			sql.executeUpdate("CREATE TABLE item (id INTEGER PRIMARY KEY, remoteid TEXT, \"order\" INTEGER, data TEXT, geometry TEXT)");
			sql.executeUpdate("CREATE TABLE item_filter (item_id INTEGER, key TEXT, value TEXT)");
			sql.executeUpdate("CREATE VIRTUAL TABLE item_fulltext USING fts4(item_id, data)");
			sql.executeUpdate("CREATE TABLE item_index (key TEXT)");
			sql.executeUpdate("INSERT INTO item_index VALUES ('district')");
			// Each row holds the id, the text to search, the sort order and the district.
			String[][] items = {{"1", "Albertina museum", "80", "1"}, {"2", "Belvedere museum", "90", "3"},
					{"3", "Prater park", "50", "2"}, {"4", "Natural history museum", "60", "1"}};
			for (String[] item : items) {
				// Remote ids are "r" plus the id, so item 2 becomes "r2".
				sql.executeUpdate("INSERT INTO item VALUES (" + item[0] + ", 'r" + item[0] + "', " + item[2] + ", '{}', '{}')");
				sql.executeUpdate("INSERT INTO item_filter VALUES (" + item[0] + ", 'district', '" + item[3] + "')");
				sql.executeUpdate("INSERT INTO item_fulltext VALUES (" + item[0] + ", '" + item[1] + "')");
			}
		}
		server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(made.toPath()))));
		File downloaded = File.createTempFile("downloaded", ".sqlite");
		CompletableFuture<Void> done = new CompletableFuture<>();
		index.downloadOfflineDB(new float[]{16.1f, 48.1f, 16.5f, 48.3f}, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				done.completeExceptionally(e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				Files.write(downloaded.toPath(), response.body().bytes());
				done.complete(null);
			}
		});
		done.get(5, TimeUnit.SECONDS);
		// The four floats are sent in the order given, as the bounds parameter.
		assertEquals("/poi/items.sqlite?bounds=16.1,48.1,16.5,48.3", server.takeRequest().getPath());
		index.addOfflineDB(downloaded.getAbsolutePath());

		Answer museums = new Answer();
		index.searchOffline(new JSONObject().put("query", "museum"), museums::set);
		// Three items mention "museum"; they come back by descending order column, 90, 80 and 60,
		// giving r2, r1, r4.
		assertEquals(3, museums.await().data.getJSONObject("properties").getInt("total"));
		assertEquals(Arrays.asList("r2", "r1", "r4"), remoteIds(museums.data));

		Answer inDistrict = new Answer();
		// A district key in the query narrows to items whose filter row says 1, which leaves r1
		// and r4.
		index.searchOffline(new JSONObject().put("query", "museum").put("district", "1"), inDistrict::set);
		assertEquals(2, inDistrict.await().data.getJSONObject("properties").getInt("total"));
		assertEquals(Arrays.asList("r1", "r4"), remoteIds(inDistrict.data));
		made.delete();
		downloaded.delete();
	}

	private static List<Object> remoteIds(JSONObject result) {
		List<Object> ids = new java.util.ArrayList<>();
		// Keeps the order in which features appear in the result.
		for (Object feature : result.getJSONArray("features"))
			ids.add(((JSONObject) feature).get("remoteid"));
		return ids;
	}

	@Test
	public void queriesPageRestrictAndBoundAroundAPoint() {
		Query query = new Query().setHitsPerPage(20).setPage(2).setQuery("x").setRestrictSearchableAttributes("name");
		// Page 2 at 20 hits per page gives limit 20 and offset (2 − 1) × 20 = 20.
		assertEquals(20, query.query.getInt("limit"));
		assertEquals(20, query.query.getInt("offset"));
		// Restricting the search to name moves the text into name as "QUERY x" and removes the
		// plain query.
		assertEquals("QUERY x", query.query.getString("name"));
		assertFalse(query.query.has("query"));

		query.setAroundRadius(111000).setAroundLatLng(48, 16);
		double[] bounds = Arrays.stream(query.query.getString("bounds").split(",")).mapToDouble(Double::parseDouble).toArray();
		// 111,000 m is about one degree of latitude, so the box runs from 47 to 49. Its longitude
		// half-width is 1 / cos 48°, about 1.494, giving roughly 14.506 to 17.494.
		double lngSpan = 1 / Math.cos(Math.toRadians(48));
		assertEquals(16 - lngSpan, bounds[0], 1e-5);
		assertEquals(47, bounds[1], 1e-5);
		assertEquals(16 + lngSpan, bounds[2], 1e-5);
		assertEquals(49, bounds[3], 1e-5);

		// A radius of 1,000,001 m removes the bounds again.
		query.setAroundRadius(1_000_001);
		assertFalse(query.query.has("bounds"));
	}
}
