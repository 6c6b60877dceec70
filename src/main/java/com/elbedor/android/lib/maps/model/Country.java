/*
 * Catalogue item for a country, built from a cursor row.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

public class Country extends CatalogueItem {
	public Country(Cursor cursor) {
		super(cursor);
	}
}
