/*
 * Holds one catalogue map as read from a cursor row: id, localized name, starting point, version,
 * unpacked and download sizes, bounding box and outline. It serves as a Persistable whose
 * toContentValues writes back only the scalar columns; the box and shape are read but are not
 * among the values written. Callers compare it with a region through intersects and
 * getCoincidenceRatio, and read the unpacked sizes through a helper bound to the instance.
 */
package com.elbedor.android.lib.maps.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.poi.GeoPoint;

/** A map of the catalogue, read from a cursor of AvailableMapsContract.AvailableMaps' projection. */
public class AvailableMap extends Persistable {

	private final int mapId;
	private final String name;
	private final GeoPoint startingLocation;
	private final int version;
	private final long mapSize;
	private final long wikiSize;
	private final long downloadSize;
	private final long wikiDownloadSize;
	private final BoundingBox boundingBox;
	private final Shape shape;

	public AvailableMap(Cursor cursor) {
		// The id is taken by position, not by name, so the projection must list it first.
		mapId = cursor.getInt(0);
		name = getString(cursor, "NAME");
		startingLocation = new GeoPoint(getDouble(cursor, "LAT"), getDouble(cursor, "LNG"));
		version = (int) getLong(cursor, "VERSION");
		mapSize = getLong(cursor, "MAP_SIZE");
		wikiSize = getLong(cursor, "WIKI_SIZE");
		downloadSize = getLong(cursor, "DOWNLOAD_SIZE");
		wikiDownloadSize = getLong(cursor, "WIKI_DOWNLOAD_SIZE");
		// Null when the row has no MIN_LAT; the methods that use the box test for that.
		boundingBox = BoundingBox.fromCursor(cursor);
		shape = new Shape(cursor);
		// Runs after every field is assigned, so the cached object is complete.
		putInCache();
	}

	@Override
	protected Uri getContentUri() {
		return AvailableMapsContract.AvailableMaps.getContentUri();
	}

	@Override
	protected long getId() {
		return mapId;
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("MAP_ID", mapId);
		values.put("NAME", name);
		values.put("LAT", startingLocation.getLat());
		values.put("LNG", startingLocation.getLng());
		values.put("VERSION", version);
		values.put("MAP_SIZE", mapSize);
		values.put("WIKI_SIZE", wikiSize);
		values.put("DOWNLOAD_SIZE", downloadSize);
		values.put("WIKI_DOWNLOAD_SIZE", wikiDownloadSize);
		return values;
	}

	public int getMapId() {
		return mapId;
	}

	public String getNameLocalized() {
		return name;
	}

	public GeoPoint getStartingLocation() {
		return startingLocation;
	}

	/** The version of the map data the catalogue offers. */
	public int getVersion() {
		return version;
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public Shape getShape() {
		return shape;
	}

	public boolean intersects(BoundingBox other) {
		return boundingBox != null && boundingBox.intersects(other);
	}

	/**
	 * 1 less the share of the two boxes' union that both cover: 0 when the map's box is the given
	 * one, 1 when they do not overlap.
	 */
	public double getCoincidenceRatio(BoundingBox other) {
		if (boundingBox == null)
			return 1;
		// Example: this box 0..2 by 0..2 (area 4) and another 1..3 by 1..3 (area 4) overlap in 1,
		// so the union is 7 and the ratio is 1 - 1/7, about 0.857.
		double intersection = boundingBox.getIntersectionArea(other);
		double union = boundingBox.getArea() + other.getArea() - intersection;
		// Two boxes of zero area give a union of 0; that case returns 1 instead of dividing by
		// zero.
		return union > 0 ? 1 - intersection / union : 1;
	}

	/** Bytes of the download. */
	public long getDownloadSizeLocalized() {
		return downloadSize;
	}

	/** Bytes of the articles' download. */
	public long getWikiDownloadSizeLocalized() {
		return wikiDownloadSize;
	}

	/**
	 * A new helper is made on each call; being an inner class, it reads this map's sizes directly.
	 */
	public AvailableMapSizeHelper getSizeHelper() {
		return new AvailableMapSizeHelper();
	}

	/** Space the map takes on disk once unpacked. */
	public class AvailableMapSizeHelper {
		public long getMapSizeByte() {
			return mapSize;
		}

		public long getWikiSizeByte() {
			return wikiSize;
		}

		public long getTotalSizeByte() {
			return mapSize + wikiSize;
		}
	}

	@Override
	public String toString() {
		return "AvailableMap{" + mapId + ", " + name + '}';
	}
}
