/*
 * Catalogue item for a state, built from a cursor row.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

public class State extends CatalogueItem {
	public State(Cursor cursor) {
		super(cursor);
	}
}
