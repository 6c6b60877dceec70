/*
 * Holds one account's credentials and the shared HTTP client, and turns JSONObject parameters into
 * asynchronous GET requests whose parsed replies reach a JSONCallback on the client's threads.
 * getJSON is the sending path: it adds the account name as api_key, encodes the parameters into
 * the URL and tags each request so that cancelRequest can find it. doREST signs calls by first
 * fetching a server timestamp, then hashing username, password and that timestamp into a token
 * before handing off to getJSON.
 */
package com.fennovo.mtk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class User {
    public final OkHttpClient httpClient = new OkHttpClient();
    public final String username, password;
    /**
     * Counter behind each request's tag; it is incremented on every getJSON call, so tags differ
     * between requests.
     */
    private int tagId;

    public User(@Nonnull String username, @Nonnull String password) {
        this.username = username;
        this.password = password;
        this.tagId = 0;
    }

    private void addApiKeyToQuery(@Nonnull JSONObject query) throws UnsupportedEncodingException {
        // A caller-supplied api_key is left alone; either way, the passed object itself is
        // changed.
        if (!query.has("api_key"))
            query.put("api_key", URLEncoder.encode(username, StandardCharsets.UTF_8.name()));
    }

    public void cancelRequest(@Nonnull Request request) {
        for (Call call : this.httpClient.dispatcher().queuedCalls()) {
            // Matches by tag, so the Request returned by getJSON identifies its call; both queued
            // and already running calls are checked.
            if (call.request().tag().equals(request.tag()))
                call.cancel();
        }
        for (Call call : this.httpClient.dispatcher().runningCalls()) {
            if (call.request().tag().equals(request.tag()))
                call.cancel();
        }
    }

    @Nonnull
    private String jsonObjectToQueryString(@Nonnull JSONObject query) throws UnsupportedEncodingException {
        List<String> keyValPairs = new ArrayList<>();
        Iterator<String> paramKeys = query.keys();
        while (paramKeys.hasNext()) {
            String key = paramKeys.next();
            // Array values repeat the key, so tags ["a","b"] becomes tags=a&tags=b. Keys are not
            // encoded, and pair order follows the JSONObject's key order.
            if (query.get(key) instanceof JSONArray) {
                JSONArray array = (JSONArray) query.get(key);
                for (int i = 0; i < array.length(); i++)
                    keyValPairs.add(key + "=" + URLEncoder.encode(array.getString(i), StandardCharsets.UTF_8.name()));
            } else keyValPairs.add(key + "=" + URLEncoder.encode(query.get(key).toString(), StandardCharsets.UTF_8.name()));
        }
        return StringUtils.join(keyValPairs, "&");
    }

    public void doREST(@Nonnull String method, @Nonnull JSONObject query, @Nonnull final JSONCallback callback) {
        try {
            this.addApiKeyToQuery(query);
        } catch (UnsupportedEncodingException e) {
            callback.call(null, e);
            return;
        }
        // This first request only fetches the server time; the real call waits for its reply.
        Request request = new Request.Builder()
                .url(System.getProperty("maptoolkit.restTime", "https://maptoolkit.net/rest/time"))
                .addHeader("User-Agent", "MTK APIClient")
                .build();
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            @ParametersAreNonnullByDefault
            public void onFailure(Call call, IOException e) {
                call.cancel();
                callback.call(null, e);
            }

            @Override
            @ParametersAreNonnullByDefault
            public void onResponse(Call call, Response response) {
                try {
                    String serverTime = response.body().string();
                    // A reply that is not a plain integer fails here and is reported through the
                    // callback.
                    int timestamp = Integer.parseInt(serverTime.trim());
                    // The token is the MD5 hex of username, password and timestamp concatenated,
                    // so user "u", password "p" and time 1000 hash the string "up1000".
                    query.put("token", DigestUtils.md5Hex(username + password + timestamp));
                    // query now carries api_key and token, and getJSON sends it to the REST base
                    // URL plus method.
                    getJSON(System.getProperty("maptoolkit.rest", "https://maptoolkit.net/rest") + method, query, callback);
                } catch (IOException | NumberFormatException e) {
                    callback.call(null, e);
                }
            }
        });
    }

    @Nullable
    public Request getJSON(@Nonnull String url, @Nonnull JSONObject query, @Nonnull final JSONCallback callback) {
        String queryString;
        try {
            addApiKeyToQuery(query);
            queryString = jsonObjectToQueryString(query);
        } catch (UnsupportedEncodingException e) {
            callback.call(null, e);
            return null;
        }
        // The question mark is added only when some parameter exists; because api_key was just
        // ensured, that is every time.
        url += (queryString.length() > 0 ? "?" : "") + queryString;
        Request request = new Request.Builder()
                .url(url)
                .tag("user.req. " + ++tagId)
                .addHeader("User-Agent", "MTK APIClient")
                .build();
        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            @ParametersAreNonnullByDefault
            public void onFailure(Call call, IOException e) {
                call.cancel();
                callback.call(null, e);
            }

            @Override
            @ParametersAreNonnullByDefault
            public void onResponse(Call call, Response response) {
                JSONObject data;
                try {
                    String json = response.body().string().trim();
                    // Status 300 or above becomes an IOException carrying the code and the body,
                    // for example "404 - Not found".
                    if (response.code() >= 300) {
                        callback.call(null, new IOException(response.code() + " - " + json));
                        return;
                    }
                    // A top-level array is wrapped as {"array": [...]} because callbacks always
                    // receive a JSONObject. An empty body makes charAt throw, and the
                    // RuntimeException catch reports it.
                    if (json.charAt(0) == '[') json = "{\"array\":" + json + "}";
                    data = new JSONObject(json);
                } catch (IOException | RuntimeException e) {
                    callback.call(null, e);
                    return;
                }
                callback.call(data, null);
            }
        });
        // Returned at once, before any reply arrives; callers can keep it to pass to
        // cancelRequest.
        return request;
    }
}
