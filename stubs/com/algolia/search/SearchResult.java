/*
 * Stand-in for the offline search SDK, which no registry serves: the hits of one search.
 */
package com.algolia.search;

import java.util.List;

public class SearchResult<T> {

	public final List<Hit<T>> hits;

	SearchResult(List<Hit<T>> hits) {
		this.hits = hits;
	}
}
