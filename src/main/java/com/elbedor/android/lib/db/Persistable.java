/*
 * Base of the models kept one per row in the maps provider. A subclass supplies the table URI, its
 * row id and its column values, and in return gets an update-or-insert plus cursor readers. A
 * process-wide cache keyed by item URI holds the instance registered for each row; this class adds
 * entries but never removes them.
 */
package com.elbedor.android.lib.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base of the models stored through the maps ContentProvider, one row each. */
public abstract class Persistable {

	/**
	 * Keys are the table URI with the id appended, such as downloaded_maps/100; a later putInCache
	 * for the same row replaces the earlier instance.
	 */
	private static final Map<Uri, Persistable> cache = new ConcurrentHashMap<>();

	/** The instance made earlier for that row, or null. */
	public static Persistable getFromCache(Uri contentUri, long id) {
		return cache.get(ContentUris.withAppendedId(contentUri, id));
	}

	protected void putInCache() {
		cache.put(getItemContentUri(), this);
	}

	protected abstract Uri getContentUri();

	protected abstract long getId();

	protected abstract ContentValues toContentValues();

	public Uri getItemContentUri() {
		return ContentUris.withAppendedId(getContentUri(), getId());
	}

	/** Updates the row, or inserts it when there is none yet. */
	public void persist(ContentResolver cr) {
		ContentValues values = toContentValues();
		// With a two-segment URI the provider updates the row whose MAP_ID is the id. When it
		// reports 0 rows, the same values are inserted as a new row.
		if (cr.update(getItemContentUri(), values, null, null) == 0) {
			cr.insert(getContentUri(), values);
		}
	}

	/**
	 * The Integer and Double readers return null for SQL NULL, but getLong and getString make no
	 * such check. Every reader throws IllegalArgumentException when the column is missing from the
	 * cursor.
	 */
	protected static Integer getInteger(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : cursor.getInt(index);
	}

	protected static Double getDouble(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(index) ? null : cursor.getDouble(index);
	}

	protected static long getLong(Cursor cursor, String column) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(column));
	}

	protected static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
