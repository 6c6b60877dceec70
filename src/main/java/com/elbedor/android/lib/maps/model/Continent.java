/*
 * Catalogue item for a continent, built from a cursor row.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

public class Continent extends CatalogueItem {
	public Continent(Cursor cursor) {
		super(cursor);
	}
}
