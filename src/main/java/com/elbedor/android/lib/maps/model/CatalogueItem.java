package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

/** A named entry of the map catalogue, read from a cursor of its contract's projection: id, name. */
public abstract class CatalogueItem {

	private final int id;
	private final String name;

	protected CatalogueItem(Cursor cursor) {
		// Columns are read by position: id first, then name, whatever the contract calls them.
		id = cursor.getInt(0);
		name = cursor.getString(1);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
