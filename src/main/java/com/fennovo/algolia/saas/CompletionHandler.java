package com.fennovo.algolia.saas;

import org.json.JSONObject;

/** The answer of an index request: its content, or the error that stopped it. */
@FunctionalInterface
public interface CompletionHandler {
    /**
     * Tell a failed request from an answer by checking error.
     */
    void requestCompleted(JSONObject content, AlgoliaException error);
}
