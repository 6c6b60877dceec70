/*
 * Gives one named resource both an online and an offline search path. Online calls build URLs from
 * a host taken from a system property and go through the shared User, whose HTTP callbacks deliver
 * the results. The offline path queries SQLite connections registered with addOfflineDB and
 * returns a FeatureCollection shaped like the online reply, so the results of search and
 * searchOffline can be read the same way. downloadOfflineDB only requests a database for a
 * bounding box; the caller must save it and pass its path to addOfflineDB before searchOffline can
 * use it.
 */
package com.fennovo.mtk;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Callback;
import okhttp3.Request;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Resource {
    private static final String HOST = System.getProperty("maptoolkit.resourceHost", "https://resource.maptoolkit.net/");
    public final User user;
    public final String name;
    /**
     * Holds the connections opened by addOfflineDB. Searches use only the first one, and if none
     * was added, searchOffline reports an IndexOutOfBoundsException through its callback.
     */
    private final ArrayList<Connection> db = new ArrayList<>();

    public Resource(@Nonnull User user, @Nonnull String name) {
        this.user = user;
        this.name = name;
    }

    @Nullable
    public Request searchForId(@Nonnull String remoteid, @Nonnull final JSONCallback callback) {
        return user.getJSON(HOST + name + "/remote/" + remoteid + ".json", new JSONObject(), new JSONCallback() {
            @Override
            public void call(JSONObject data, Exception e) {
                // On a transport error data is null, so the lookup throws and the catch forwards
                // the original error. A reply without features, or with an empty list, forwards
                // the parsing exception instead.
                try {
                    callback.call(data.getJSONArray("features").getJSONObject(0), e);
                } catch (Exception err) {
                    callback.call(null, e != null ? e : err);
                }
            }
        });
    }

    @Nullable
    public Request search(@Nonnull JSONObject query, @Nonnull final JSONCallback callback) {
        return user.getJSON(HOST + name + "/search.json", query, callback);
    }

    public void searchOffline(@Nonnull JSONObject query, @Nonnull final JSONCallback callback) {
        try {
            ArrayList<String> parameters = new ArrayList<>();
            Statement st = db.get(0).createStatement();

            String sql = "SELECT * FROM item_index;";
            String filter = "";
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                // Only query keys listed in item_index become filters; any other keys are ignored
                // here. Each match adds two placeholders, so parameters must be appended in
                // exactly this order: key/value pairs by table row, then the full-text term last.
                if (query.has(rs.getString("key"))) {
                    filter = filter.concat(" AND fi.key = ? AND fi.value = ?");
                    parameters.add(rs.getString("key"));
                    parameters.add(query.getString(rs.getString("key")));
                }
            }
            rs.close();
            st.close();

            if (query.has("query")) {
                filter = filter.concat(" AND fu.data MATCH ?");
                parameters.add(query.getString("query"));
            }

            String theRestOfTheSQL = "FROM item i, item_filter fi, item_fulltext fu " +
                    "WHERE fi.item_id = i.id " +
                    "AND fu.item_id = i.id " +
                    filter;

            // The count runs without the 100-row limit, so properties.total can exceed the number
            // of features returned.
            sql = "SELECT count(*) as total " + theRestOfTheSQL;
            PreparedStatement countStatement = db.get(0).prepareStatement(sql);
            for (int i = 0; i < parameters.size(); i++)
                countStatement.setString(i + 1, parameters.get(i));
            rs = countStatement.executeQuery();
            rs.next();
            int total = rs.getInt("total");
            countStatement.close();

            // Rows with the highest order value come first, and at most 100 are returned.
            sql = "SELECT i.* " + theRestOfTheSQL + " ORDER BY i.\"order\" DESC LIMIT 100;";
            PreparedStatement itemStatement = db.get(0).prepareStatement(sql);
            for (int i = 0; i < parameters.size(); i++)
                itemStatement.setString(i + 1, parameters.get(i));
            rs = itemStatement.executeQuery();

            JSONArray features = new JSONArray();
            while (rs.next()) {
                JSONObject newitem = new JSONObject();
                newitem.put("id", rs.getInt("id"));
                newitem.put("remoteid", rs.getString("remoteid"));
                newitem.put("order", rs.getInt("order"));
                // The data and geometry columns hold JSON text; a malformed row throws, and the
                // whole search then fails through the catch.
                newitem.put("data", new JSONObject(rs.getString("data")));
                newitem.put("geometry", new JSONObject(rs.getString("geometry")));
                features.put(newitem);
            }
            itemStatement.close();
            JSONObject result = new JSONObject();
            result.put("type", "FeatureCollection");
            result.put("properties", new JSONObject("{\"total\":" + total + "}"));
            result.put("features", features);
            callback.call(result, null);
        } catch (Exception e) {
            callback.call(null, e);
        }
    }

    public void addOfflineDB(@Nonnull String sqlitefile) {
        try {
            // On failure the error is printed and nothing is added to db.
            Connection connection = DriverManager.getConnection("jdbc:sqlite:" + sqlitefile);
            this.db.add(connection);
        } catch (SQLException e) {
            System.out.println(e.toString());
        }
    }

    public void downloadOfflineDB(@Nonnull float[] bounds, @Nonnull okhttp3.Callback callback) {
        Request request = new Request.Builder()
                .url(HOST + name + "/items.sqlite?bounds=" + StringUtils.join(ArrayUtils.toObject(bounds), ","))
                .addHeader("User-Agent", "MTK APIClient")
                .build();
        this.user.httpClient.newCall(request).enqueue(callback);
    }
}
