/*
 * Adapts a search-client style API onto Resource lookups. Each async method starts a Resource or
 * User request, then reshapes the JSON reply into the result its CompletionHandler expects; on
 * failure it wraps the error in an AlgoliaException and passes a null result. Replies arrive on
 * the HTTP client's callback threads, so handlers cannot assume they run on the calling thread.
 * searchMultipleAsync fans out several searchAsync calls and joins them by counting replies under
 * a shared lock.
 */
package com.fennovo.algolia.saas;

import com.fennovo.mtk.Resource;
import com.fennovo.mtk.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

public class Index extends Resource {
    public Index(User user, String name) {
        super(user, name);
    }

    public void getObjectAsync(@Nonnull String id, @Nonnull CompletionHandler handler) {
        searchForId(id, (json, err) -> {
            if (err != null) {
                handler.requestCompleted(null, new AlgoliaException(err));
                return;
            }
            // searchForId hands back only the first feature of the reply, so this returns that
            // feature's properties object.
            handler.requestCompleted(json.getJSONObject("properties"), null);
        });
    }

    public void getSettingsAsync(@Nonnull CompletionHandler handler) {
        user.doREST("/resources/" + name, new JSONObject(), (json, err) -> {
            if (err != null) {
                handler.requestCompleted(null, new AlgoliaException(err));
                return;
            }
            JSONObject result = new JSONObject();
            JSONArray indexAttributes = json.getJSONArray("index");
            // Keeps the position of the last tags entry, and only that one entry is removed, so
            // ["name","tags","city"] yields ["name","city"].
            int index = -1;
            for (int i = 0; i < indexAttributes.length(); i++) {
                if (indexAttributes.getString(i).equals("tags")) index = i;
            }
            if (index != -1) indexAttributes.remove(index);
            result.put("attributesToIndex", indexAttributes);
            handler.requestCompleted(result, null);
        });
    }

    public void searchAsync(@Nonnull Query query, @Nonnull CompletionHandler handler) {
        search(query.query, (json, err) -> {
            if (err != null) {
                handler.requestCompleted(null, new AlgoliaException(err));
                return;
            }
            JSONArray hits = new JSONArray();
            JSONObject results = new JSONObject();

            JSONArray features = json.getJSONArray("features");
            for (int i = 0; i < features.length(); i++)
                hits.put(features.getJSONObject(i));

            results.put("hits", hits);
            // page and hitsPerPage echo the Query's own fields rather than anything in the reply,
            // while hasNextPage comes from the reply's has_more_features flag.
            results.put("page", query.currentPage);
            results.put("hitsPerPage", query.itemsPerPage);
            results.put("hasNextPage", json.getJSONObject("properties").getBoolean("has_more_features"));
            // When searchable attributes were restricted, setQuery stores the text under
            // per-attribute keys instead of under query, so this echoes an empty string.
            results.put("query", query.query.has("query") ? query.query.getString("query") : "");
            handler.requestCompleted(results, null);
        });
    }

    public void searchMultipleAsync(@Nonnull List<Query> queries, @Nonnull CompletionHandler handler) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonObject.put("results", jsonArray);
        List<AlgoliaException> errors = new ArrayList<>();
        // Counts replies so the handler fires when the count reaches the number of queries; with
        // an empty list the loop never runs and the handler is never called.
        AtomicInteger answered = new AtomicInteger();
        for (int i = 0; i < queries.size(); i++) {
            int position = i;
            // Answers arrive on several threads, in any order: each goes to its query's place.
            searchAsync(queries.get(i), (json, err) -> {
                synchronized (jsonObject) {
                    // A failed query leaves a null at its position, and put pads any gap with JSON
                    // nulls until the earlier positions arrive. Only the first recorded error is
                    // reported, alongside the partial results.
                    jsonArray.put(position, json);
                    if ( err != null) {
                        errors.add(err);
                    }
                    if ( answered.incrementAndGet() == queries.size()) {
                        handler.requestCompleted(jsonObject, errors.size()>0?errors.get(0):null);
                    }
                }
            });
        }
    }
}
