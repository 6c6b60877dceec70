package com.fennovo.mtk;

import org.json.JSONObject;

/** The answer of a request: its data, or the error that stopped it. */
@FunctionalInterface
public interface JSONCallback {
    /**
     * Tell a failed request from an answer by checking e.
     */
    void call(JSONObject data, Exception e);
}
