/*
 * Records a pair of catalogue map ids read by column name from a cursor row: the covering map and
 * the map it covers.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

/** One map of the catalogue lies within another. */
public class MapCoversMap {

	private final int coveringMapId;
	private final int coveredMapId;

	public MapCoversMap(Cursor cursor) {
		coveringMapId = cursor.getInt(cursor.getColumnIndexOrThrow("COVERING_MAP_ID"));
		coveredMapId = cursor.getInt(cursor.getColumnIndexOrThrow("COVERED_MAP_ID"));
	}

	public int getCoveringMapId() {
		return coveringMapId;
	}

	public int getCoveredMapId() {
		return coveredMapId;
	}
}
