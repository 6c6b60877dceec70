/*
 * Stand-in for the offline search SDK, which no registry serves: a query of words, tag filters and
 * paging over an Index.
 */
package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

public class SearchQuery {

	final String text;
	final List<String> tagFilters = new ArrayList<>();
	int offset = 0;
	int count = 20;
	int maxHitsToRetrieve = Integer.MAX_VALUE;

	public SearchQuery(String text) {
		this.text = text == null ? "" : text;
	}

	/** Hits must carry every tag added. */
	public SearchQuery addTagFilter(String tag) {
		tagFilters.add(tag);
		return this;
	}

	/** Skips offset hits, then returns at most count. */
	public SearchQuery setPagination(int offset, int count) {
		this.offset = offset;
		this.count = count;
		return this;
	}

	/** Only the first max matching entries are paged through. */
	public SearchQuery setMaxHitsToRetrieve(int max) {
		this.maxHitsToRetrieve = max;
		return this;
	}
}
