/*
 * Stand-in for the Maptoolkit web API, which cannot be had here: a small HTTP server on 127.0.0.1
 * that serves, from a data file of items (see items.json beside it), what com.fennovo's client
 * calls. Usage: StandInServer <port> <data file>.
 *
 *   GET /rest/time                            the server's time, epoch seconds
 *   GET /rest/resources/{name}                the resource's searchable attributes; needs the
 *                                             api_key and token = md5(username + password + time)
 *   GET /{resource}/search.json               items by query text, <attribute>=QUERY <text>,
 *                                             tags, bounds, limit and offset
 *   GET /{resource}/remote/{id}.json          the item with that remote id
 *   GET /{resource}/items.sqlite?bounds=...   the items in the bounds as the client's offline
 *                                             SQLite database
 *
 * The data requests (search, remote, resources) are refused without a known api_key.
 */
package maptoolkit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

	/** How far the time in a token may lie from the server's, in seconds. */
	private static final int TOKEN_TOLERANCE_SECONDS = 300;

	private static final Pattern RESOURCE_PATH = Pattern.compile("^/rest/resources/([^/]+)$");
	private static final Pattern SEARCH_PATH = Pattern.compile("^/([^/]+)/search\\.json$");
	private static final Pattern REMOTE_PATH = Pattern.compile("^/([^/]+)/remote/([^/]+)\\.json$");
	private static final Pattern SQLITE_PATH = Pattern.compile("^/([^/]+)/items\\.sqlite$");

	private final JSONObject data;

	public StandInServer(JSONObject data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new StandInServer(data)::handle);
		server.start();
		System.out.println("Maptoolkit stand-in serving " + args[1] + " on http://127.0.0.1:" + args[0] + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> params = parseQuery(exchange.getRequestURI().getRawQuery());
			Matcher matcher;
			if (path.equals("/rest/time")) {
				send(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8));
			} else if ((matcher = SQLITE_PATH.matcher(path)).matches()) {
				send(exchange, 200, "application/x-sqlite3", buildOfflineDatabase(resource(matcher.group(1)), first(params, "bounds")));
			} else if (!knownUser(first(params, "api_key"))) {
				sendJson(exchange, 403, new JSONObject().put("error", "unknown api_key"));
			} else if ((matcher = RESOURCE_PATH.matcher(path)).matches()) {
				if (!validToken(first(params, "api_key"), first(params, "token")))
					sendJson(exchange, 403, new JSONObject().put("error", "bad token"));
				else
					sendJson(exchange, 200, new JSONObject().put("index", resource(matcher.group(1)).getJSONArray("index")));
			} else if ((matcher = SEARCH_PATH.matcher(path)).matches()) {
				sendJson(exchange, 200, search(resource(matcher.group(1)), params));
			} else if ((matcher = REMOTE_PATH.matcher(path)).matches()) {
				List<JSONObject> items = items(resource(matcher.group(1)));
				List<JSONObject> found = new ArrayList<>();
				for (int i = 0; i < items.size(); i++)
					if (items.get(i).getString("remoteid").equals(matcher.group(2)))
						found.add(feature(items.get(i), i));
				sendJson(exchange, found.isEmpty() ? 404 : 200, featureCollection(found, false));
			} else {
				sendJson(exchange, 404, new JSONObject().put("error", "not found"));
			}
		} catch (NoSuchResourceException e) {
			sendJson(exchange, 404, new JSONObject().put("error", e.getMessage()));
		} catch (RuntimeException | SQLException e) {
			sendJson(exchange, 400, new JSONObject().put("error", e.toString()));
		}
	}

	private static class NoSuchResourceException extends RuntimeException {
		NoSuchResourceException(String name) {
			super("no resource " + name);
		}
	}

	private JSONObject resource(String name) {
		JSONObject resource = data.getJSONObject("resources").optJSONObject(name);
		if (resource == null)
			throw new NoSuchResourceException(name);
		return resource;
	}

	private static List<JSONObject> items(JSONObject resource) {
		List<JSONObject> items = new ArrayList<>();
		for (Object item : resource.getJSONArray("items"))
			items.add((JSONObject) item);
		return items;
	}

	private String password(String username) {
		for (Object user : data.getJSONArray("users"))
			if (((JSONObject) user).getString("username").equals(username))
				return ((JSONObject) user).getString("password");
		return null;
	}

	private boolean knownUser(String apiKey) {
		return apiKey != null && password(apiKey) != null;
	}

	private boolean validToken(String username, String token) {
		long now = System.currentTimeMillis() / 1000;
		for (long time = now - TOKEN_TOLERANCE_SECONDS; time <= now + TOKEN_TOLERANCE_SECONDS; time++)
			if (DigestUtils.md5Hex(username + password(username) + time).equals(token))
				return true;
		return false;
	}

	/** The text of the resource's searchable attributes, or of the one given. */
	private static String text(JSONObject resource, JSONObject item, String attribute) {
		StringBuilder text = new StringBuilder();
		for (Object name : resource.getJSONArray("index")) {
			if (attribute != null && !attribute.equals(name))
				continue;
			Object value = "tags".equals(name) ? item.optJSONArray("tags") : item.getJSONObject("properties").opt((String) name);
			if (value instanceof JSONArray)
				value = ((JSONArray) value).join(" ").replace("\"", "");
			if (value != null)
				text.append(' ').append(value);
		}
		return text.toString().toLowerCase(Locale.ROOT);
	}

	/** Every word of the query starts a word of the text. */
	private static boolean matches(String text, String query) {
		for (String word : query.toLowerCase(Locale.ROOT).split("\\s+"))
			if (!word.isEmpty() && !Pattern.compile("(^|[^\\p{L}\\p{N}])" + Pattern.quote(word)).matcher(text).find())
				return false;
		return true;
	}

	private static boolean inBounds(JSONObject item, String bounds) {
		if (bounds == null)
			return true;
		String[] parts = bounds.split(",");
		JSONArray coordinates = item.getJSONObject("geometry").getJSONArray("coordinates");
		double lng = coordinates.getDouble(0), lat = coordinates.getDouble(1);
		return lng >= Double.parseDouble(parts[0]) && lat >= Double.parseDouble(parts[1])
				&& lng <= Double.parseDouble(parts[2]) && lat <= Double.parseDouble(parts[3]);
	}

	/** The items in the order the API gives them: highest order first. */
	private static List<JSONObject> ordered(JSONObject resource) {
		List<JSONObject> items = items(resource);
		items.sort((a, b) -> Integer.compare(b.getInt("order"), a.getInt("order")));
		return items;
	}

	private JSONObject search(JSONObject resource, Map<String, List<String>> params) {
		List<JSONObject> all = items(resource);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject item : ordered(resource)) {
			boolean keep = inBounds(item, first(params, "bounds"))
					&& (first(params, "query") == null || matches(text(resource, item, null), first(params, "query")));
			for (String tag : params.getOrDefault("tags", new ArrayList<>()))
				keep &= item.getJSONArray("tags").toList().contains(tag);
			for (Map.Entry<String, List<String>> param : params.entrySet())
				if (param.getValue().get(0).startsWith("QUERY "))
					keep &= matches(text(resource, item, param.getKey()), param.getValue().get(0).substring(6));
			if (keep)
				found.add(feature(item, all.indexOf(item)));
		}
		int offset = first(params, "offset") == null ? 0 : Integer.parseInt(first(params, "offset"));
		int limit = first(params, "limit") == null ? found.size() : Integer.parseInt(first(params, "limit"));
		List<JSONObject> page = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
		return featureCollection(page, offset + limit < found.size());
	}

	private static JSONObject feature(JSONObject item, int index) {
		JSONObject properties = new JSONObject(item.getJSONObject("properties").toMap()).put("tags", item.getJSONArray("tags"));
		return new JSONObject().put("type", "Feature").put("id", index + 1).put("remoteid", item.getString("remoteid"))
				.put("order", item.getInt("order")).put("properties", properties).put("geometry", item.getJSONObject("geometry"));
	}

	private static JSONObject featureCollection(List<JSONObject> features, boolean hasMore) {
		return new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray(features))
				.put("properties", new JSONObject().put("has_more_features", hasMore));
	}

	/** The offline database: item, item_filter, item_fulltext (FTS) and item_index (the filter keys). */
	private static byte[] buildOfflineDatabase(JSONObject resource, String bounds) throws IOException, SQLException {
		File file = File.createTempFile("items", ".sqlite");
		try {
			try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
				 Statement statement = db.createStatement()) {
				statement.executeUpdate("CREATE TABLE item (id INTEGER PRIMARY KEY, remoteid TEXT, \"order\" INTEGER, data TEXT, geometry TEXT)");
				statement.executeUpdate("CREATE TABLE item_filter (item_id INTEGER, key TEXT, value TEXT)");
				statement.executeUpdate("CREATE VIRTUAL TABLE item_fulltext USING fts4(item_id, data)");
				statement.executeUpdate("CREATE TABLE item_index (key TEXT)");
				Map<String, Boolean> keys = new HashMap<>();
				List<JSONObject> items = items(resource);
				for (int i = 0; i < items.size(); i++) {
					JSONObject item = items.get(i);
					if (!inBounds(item, bounds))
						continue;
					JSONObject feature = feature(item, i);
					insert(db, "INSERT INTO item VALUES (?, ?, ?, ?, ?)", i + 1, item.getString("remoteid"), item.getInt("order"),
							feature.getJSONObject("properties").toString(), item.getJSONObject("geometry").toString());
					insert(db, "INSERT INTO item_fulltext (item_id, data) VALUES (?, ?)", i + 1, text(resource, item, null).trim());
					JSONObject filter = item.optJSONObject("filter", new JSONObject());
					for (String key : filter.keySet()) {
						insert(db, "INSERT INTO item_filter VALUES (?, ?, ?)", i + 1, key, filter.getString(key));
						keys.put(key, true);
					}
				}
				for (String key : keys.keySet())
					insert(db, "INSERT INTO item_index VALUES (?)", key);
			}
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}

	private static void insert(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.executeUpdate();
		}
	}

	private static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> params = new HashMap<>();
		if (rawQuery == null)
			return params;
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
			String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null ? null : values.get(0);
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
