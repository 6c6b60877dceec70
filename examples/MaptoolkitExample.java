/*
 * Drives the search client's index of the "poi" resource through its callback API. Each call
 * becomes a blocking wait, so the steps run strictly in order: a filtered search, one object, the
 * settings, then an offline database for a box. That database must be fully written before it is
 * registered and searched offline. At the end the temporary file is deleted and the HTTP client's
 * threads and pooled connections are released.
 */
import com.fennovo.algolia.saas.Index;
import com.fennovo.algolia.saas.Query;
import com.fennovo.mtk.User;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the Maptoolkit client against the running stand-in server (see the README): searches the
 * "poi" resource, gets one item, reads the settings, then downloads the offline database of Vienna
 * and searches it offline.
 */
public class MaptoolkitExample {

	/**
	 * A callback-style call that must finish the future it is given, normally through complete.
	 */
	private interface Request {
		void send(CompletableFuture<JSONObject> answer);
	}

	/**
	 * Blocks for at most 10 seconds. get throws TimeoutException when no answer comes, and
	 * ExecutionException wrapping the callback's error when there is one.
	 */
	private static JSONObject await(Request request) throws Exception {
		CompletableFuture<JSONObject> answer = new CompletableFuture<>();
		request.send(answer);
		return answer.get(10, TimeUnit.SECONDS);
	}

	/**
	 * A non-null error always wins; otherwise the content completes the future, even when it is
	 * null.
	 */
	private static void complete(CompletableFuture<JSONObject> answer, JSONObject content, Exception error) {
		if (error != null)
			answer.completeExceptionally(error);
		else
			answer.complete(content);
	}

	public static void main(String[] args) throws Exception {
		User user = new User("demo", "secret");
		Index index = new Index(user, "poi");

		Query query = new Query().setHitsPerPage(2).setPage(1).setQuery("museum")
				.setTagFilters(new JSONArray().put("art")).setAroundRadius(5000).setAroundLatLng(48.2082, 16.3738);
		JSONObject result = await(answer -> index.searchAsync(query, (content, error) -> complete(answer, content, error)));
		System.out.println("Search 'museum', tag art, 5 km around the centre: " + result);

		JSONObject object = await(answer -> index.getObjectAsync("belvedere", (content, error) -> complete(answer, content, error)));
		System.out.println("Object belvedere: " + object);

		JSONObject settings = await(answer -> index.getSettingsAsync((content, error) -> complete(answer, content, error)));
		System.out.println("Settings: " + settings);

		File offline = File.createTempFile("vienna", ".sqlite");
		CompletableFuture<Void> downloaded = new CompletableFuture<>();
		// Judging by the centre used for the search above, the four floats are min longitude, min
		// latitude, max longitude and max latitude.
		index.downloadOfflineDB(new float[]{16.18f, 48.11f, 16.58f, 48.33f}, new Callback() {
			@Override
			public void onFailure(Call call, java.io.IOException e) {
				downloaded.completeExceptionally(e);
			}

			@Override
			public void onResponse(Call call, Response response) throws java.io.IOException {
				// Reads the whole body into memory and overwrites the temporary file before
				// completing the future.
				Files.write(offline.toPath(), response.body().bytes());
				downloaded.complete(null);
			}
		});
		downloaded.get(10, TimeUnit.SECONDS);
		index.addOfflineDB(offline.getAbsolutePath());
		JSONObject offlineResult = await(answer -> index.searchOffline(new JSONObject().put("query", "museum").put("district", "1"),
				(content, error) -> complete(answer, content, error)));
		System.out.println("Offline search 'museum' in district 1: " + offlineResult);
		offline.delete();
		user.httpClient.dispatcher().executorService().shutdown();
		user.httpClient.connectionPool().evictAll();
	}
}
