package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.wkb.MultiPolygon;

/** A map's outline, from the WKB blob in the cursor's SHAPE column. */
public class Shape {

	private final MultiPolygon multiPolygon;

	public Shape(Cursor cursor) {
		int index = cursor.getColumnIndexOrThrow("SHAPE");
		// A NULL SHAPE gives a Shape whose multiPolygon is null, never a null Shape.
		multiPolygon = cursor.isNull(index) ? null : new MultiPolygon(cursor.getBlob(index));
	}

	/** Null when the catalogue has no shape for the map. */
	public MultiPolygon getMultiPolygon() {
		return multiPolygon;
	}
}
