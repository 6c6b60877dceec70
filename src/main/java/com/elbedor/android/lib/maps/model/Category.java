/*
 * Catalogue item for a category, built from a cursor row.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

public class Category extends CatalogueItem {
	public Category(Cursor cursor) {
		super(cursor);
	}
}
