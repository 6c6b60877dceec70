/*
 * Describes an axis-aligned box in degrees by its lower and upper corner points. It answers
 * overlap, containment, centre and area questions with plain comparisons of those values, taking
 * min as the lower bound on each axis.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.poi.GeoPoint;

public class BoundingBox {

	private final GeoPoint min;
	private final GeoPoint max;

	public BoundingBox(GeoPoint min, GeoPoint max) {
		this.min = min;
		this.max = max;
	}

	/** The box in the cursor's MIN_LAT, MIN_LNG, MAX_LAT and MAX_LNG columns, or null when it has none. */
	static BoundingBox fromCursor(Cursor cursor) {
		// Throws when the projection lacks the column; only MIN_LAT decides whether there is a
		// box.
		int minLat = cursor.getColumnIndexOrThrow("MIN_LAT");
		if (cursor.isNull(minLat))
			return null;
		return new BoundingBox(new GeoPoint(cursor.getDouble(minLat), cursor.getDouble(cursor.getColumnIndexOrThrow("MIN_LNG"))),
				new GeoPoint(cursor.getDouble(cursor.getColumnIndexOrThrow("MAX_LAT")), cursor.getDouble(cursor.getColumnIndexOrThrow("MAX_LNG"))));
	}

	public double getMinLat() {
		return min.getLat();
	}

	public double getMinLng() {
		return min.getLng();
	}

	public double getMaxLat() {
		return max.getLat();
	}

	public double getMaxLng() {
		return max.getLng();
	}

	public GeoPoint getCenter() {
		return new GeoPoint((getMinLat() + getMaxLat()) / 2, (getMinLng() + getMaxLng()) / 2);
	}

	public boolean intersects(BoundingBox other) {
		// The comparisons are strict, so boxes that only touch at an edge count as intersecting.
		return !(getMinLat() > other.getMaxLat() || getMinLng() > other.getMaxLng()
				|| getMaxLat() < other.getMinLat() || getMaxLng() < other.getMinLng());
	}

	public boolean contains(GeoPoint point) {
		return point.getLat() >= getMinLat() && point.getLat() <= getMaxLat()
				&& point.getLng() >= getMinLng() && point.getLng() <= getMaxLng();
	}

	public double getArea() {
		return (getMaxLat() - getMinLat()) * (getMaxLng() - getMinLng());
	}

	/** Area of the overlap in square degrees, 0 when the boxes are apart. */
	public double getIntersectionArea(BoundingBox other) {
		// Example: 0..2 against 1..3 gives 2 - 1 = 1; boxes that lie apart give a negative span,
		// which the return line clamps to 0.
		double lat = Math.min(getMaxLat(), other.getMaxLat()) - Math.max(getMinLat(), other.getMinLat());
		double lng = Math.min(getMaxLng(), other.getMaxLng()) - Math.max(getMinLng(), other.getMinLng());
		return Math.max(0, lat) * Math.max(0, lng);
	}
}
