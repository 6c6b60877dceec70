/*
 * Routes each query by matching its URI to a row of QUERIES. That row's FROM clause and id
 * condition are combined with the caller's selection, projection and sort order into one SQL
 * string. Inserts, updates and deletes instead take the table straight from the first path
 * segment. The URI patterns and the database helper are set up in onCreate, and the database file
 * with its schema is made on first use.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the map catalogue ({@link AvailableMapsContract}) and the downloaded maps
 * ({@link DownloadedMapsContract}) from one SQLite database. The catalogue's rows come from
 * outside: they are inserted into the tables below, one path per table.
 */
public class MapsContentProvider extends ContentProvider {

	/**
	 * Run in order when the database file is first created. The link tables have no key, so the
	 * same pair can be inserted twice.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE CONTINENTS (CONTINENT_ID INTEGER PRIMARY KEY, NAME TEXT)",
			"CREATE TABLE COUNTRIES (COUNTRY_ID INTEGER PRIMARY KEY, CONTINENT_ID INTEGER, NAME TEXT)",
			"CREATE TABLE STATES (STATE_ID INTEGER PRIMARY KEY, COUNTRY_ID INTEGER, NAME TEXT)",
			"CREATE TABLE CATEGORIES (CATEGORY_ID INTEGER PRIMARY KEY, NAME TEXT)",
			"CREATE TABLE MAPS (MAP_ID INTEGER PRIMARY KEY, NAME TEXT, LAT REAL, LNG REAL, VERSION INTEGER,"
					+ " MAP_SIZE INTEGER, WIKI_SIZE INTEGER, DOWNLOAD_SIZE INTEGER, WIKI_DOWNLOAD_SIZE INTEGER)",
			"CREATE TABLE BOUNDING_BOXES (MAP_ID INTEGER PRIMARY KEY, MIN_LAT REAL, MIN_LNG REAL, MAX_LAT REAL, MAX_LNG REAL)",
			"CREATE TABLE SHAPES (MAP_ID INTEGER PRIMARY KEY, SHAPE BLOB)",
			"CREATE TABLE MAP_COVERS_MAP (COVERING_MAP_ID INTEGER, COVERED_MAP_ID INTEGER)",
			"CREATE TABLE MAP_COUNTRIES (MAP_ID INTEGER, COUNTRY_ID INTEGER)",
			"CREATE TABLE MAP_STATES (MAP_ID INTEGER, STATE_ID INTEGER)",
			"CREATE TABLE MAP_CATEGORIES (MAP_ID INTEGER, CATEGORY_ID INTEGER)",
			"CREATE TABLE DOWNLOADED_MAPS (MAP_ID INTEGER PRIMARY KEY, STATUS TEXT, ROOT_DIR TEXT, BUCKET_VERSION INTEGER,"
					+ " VERSION INTEGER, LANG TEXT, NAME TEXT, LAT REAL, LNG REAL, MIN_LAT REAL, MIN_LNG REAL, MAX_LAT REAL,"
					+ " MAX_LNG REAL, WIKI_EVER_INTENDED INTEGER)"
	};

	/**
	 * The path names that writes accept; SQLite matches table names case-insensitively, so "maps"
	 * writes to MAPS.
	 */
	private static final List<String> TABLES = Arrays.asList("continents", "countries", "states", "categories", "maps",
			"bounding_boxes", "shapes", "map_covers_map", "map_countries", "map_states", "map_categories", "downloaded_maps");

	/**
	 * Left joins keep maps that have no bounding box or shape, with nulls in those columns.
	 */
	private static final String MAPS_JOIN = "MAPS LEFT JOIN BOUNDING_BOXES ON BOUNDING_BOXES.MAP_ID = MAPS.MAP_ID"
			+ " LEFT JOIN SHAPES ON SHAPES.MAP_ID = MAPS.MAP_ID";

	/** Path, tables, and the condition on the id in the path (null when it has none). */
	private static final String[][] QUERIES = {
			{"continents", "CONTINENTS", null},
			{"continents/#/countries", "COUNTRIES", "COUNTRIES.CONTINENT_ID = ?"},
			{"countries/#/states", "STATES", "STATES.COUNTRY_ID = ?"},
			{"countries/#/categories", "CATEGORIES", "CATEGORIES.CATEGORY_ID IN (SELECT MAP_CATEGORIES.CATEGORY_ID FROM MAP_CATEGORIES"
					+ " JOIN MAP_COUNTRIES ON MAP_COUNTRIES.MAP_ID = MAP_CATEGORIES.MAP_ID WHERE MAP_COUNTRIES.COUNTRY_ID = ?)"},
			{"states/#/categories", "CATEGORIES", "CATEGORIES.CATEGORY_ID IN (SELECT MAP_CATEGORIES.CATEGORY_ID FROM MAP_CATEGORIES"
					+ " JOIN MAP_STATES ON MAP_STATES.MAP_ID = MAP_CATEGORIES.MAP_ID WHERE MAP_STATES.STATE_ID = ?)"},
			{"maps", MAPS_JOIN, null},
			{"maps/#", MAPS_JOIN, "MAPS.MAP_ID = ?"},
			{"maps/#/countries", "COUNTRIES", "COUNTRIES.COUNTRY_ID IN (SELECT COUNTRY_ID FROM MAP_COUNTRIES WHERE MAP_ID = ?)"},
			{"maps/#/states", "STATES", "STATES.STATE_ID IN (SELECT STATE_ID FROM MAP_STATES WHERE MAP_ID = ?)"},
			{"maps/#/categories", "CATEGORIES", "CATEGORIES.CATEGORY_ID IN (SELECT CATEGORY_ID FROM MAP_CATEGORIES WHERE MAP_ID = ?)"},
			{"shapes/#", "SHAPES", "SHAPES.MAP_ID = ?"},
			{"bounding_boxes", "BOUNDING_BOXES", null},
			{"map_covers_map", "MAP_COVERS_MAP", null},
			{"map_covers_map/#", MAPS_JOIN, "MAPS.MAP_ID IN (SELECT COVERING_MAP_ID FROM MAP_COVERS_MAP WHERE COVERED_MAP_ID = ?)"},
			{"downloaded_maps", "DOWNLOADED_MAPS", null},
			{"downloaded_maps/#", "DOWNLOADED_MAPS", "DOWNLOADED_MAPS.MAP_ID = ?"},
	};

	/**
	 * The match code of each pattern is its index into QUERIES.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper openHelper;

	@Override
	public boolean onCreate() {
		for (int i = 0; i < QUERIES.length; i++) {
			// In UriMatcher patterns # matches one numeric segment, so a path such as maps/abc
			// matches no pattern.
			uriMatcher.addURI(AvailableMapsContract.AUTHORITY, QUERIES[i][0], i);
		}
		// The database is opened lazily on the first getReadableDatabase or getWritableDatabase
		// call, which runs onCreate below when the file does not exist.
		openHelper = new SQLiteOpenHelper(getContext(), "maps.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String statement : SCHEMA) {
					db.execSQL(statement);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = uriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown uri " + uri);

		List<String> conditions = new ArrayList<>();
		List<String> args = new ArrayList<>();
		// The id is always the second segment, as in continents/1/countries. Its argument goes
		// first, so the arguments follow the order of the conditions.
		if (QUERIES[match][2] != null) {
			conditions.add(QUERIES[match][2]);
			args.add(uri.getPathSegments().get(1));
		}
		if (!TextUtils.isEmpty(selection)) {
			// Parentheses keep an OR in the caller's selection from escaping the AND with the id
			// condition.
			conditions.add("(" + selection + ")");
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
		}

		// Example: continents/1/countries with Countries' projection and sort order gives SELECT
		// COUNTRIES.COUNTRY_ID, COUNTRIES.NAME FROM COUNTRIES WHERE COUNTRIES.CONTINENT_ID = ?
		// ORDER BY COUNTRIES.NAME, bound to "1". A null projection selects every column.
		String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
				+ " FROM " + QUERIES[match][1]
				+ (conditions.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", conditions))
				+ (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
		return openHelper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow throws SQLException on a constraint failure, such as a second CONTINENTS
		// row with the same CONTINENT_ID. The returned URI is the given one with the new row id
		// appended, which for tables keyed by INTEGER PRIMARY KEY is that key.
		long id = openHelper.getWritableDatabase().insertOrThrow(getTable(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// A two-segment URI such as downloaded_maps/100 replaces the caller's selection with
		// MAP_ID = 100, so only tables with a MAP_ID column can be addressed that way. Otherwise a
		// null selection updates every row.
		if (uri.getPathSegments().size() == 2) {
			selection = "MAP_ID = ?";
			selectionArgs = new String[]{uri.getLastPathSegment()};
		}
		return openHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Follows the same rule as update: an id in the path deletes the rows with that MAP_ID,
		// and a null selection deletes every row.
		if (uri.getPathSegments().size() == 2) {
			selection = "MAP_ID = ?";
			selectionArgs = new String[]{uri.getLastPathSegment()};
		}
		return openHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
	}

	/** The table a path names: its first segment, for the tables of the schema only. */
	private static String getTable(Uri uri) {
		// A path with no segments gives null, which is not in TABLES and so is rejected like any
		// unknown name.
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!TABLES.contains(table))
			throw new IllegalArgumentException("Unknown uri " + uri);
		return table;
	}

}
