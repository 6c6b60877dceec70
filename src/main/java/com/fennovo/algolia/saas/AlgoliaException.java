package com.fennovo.algolia.saas;

/** An error of an index request, wrapping the one that caused it. */
public class AlgoliaException extends Exception {
    /**
     * Throwable takes the message from cause.toString().
     */
    public AlgoliaException(Exception cause) {
        super(cause);
    }
}
