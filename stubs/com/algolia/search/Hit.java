/*
 * Stand-in for the offline search SDK, which no registry serves: one entry that a search found.
 */
package com.algolia.search;

public class Hit<T> {

	public final T userData;

	Hit(T userData) {
		this.userData = userData;
	}
}
