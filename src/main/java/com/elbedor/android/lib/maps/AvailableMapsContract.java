/*
 * Builds the content URIs and names the sort orders and projections of the catalogue. Every path
 * here must match a pattern MapsContentProvider registers, or queries on it throw. Each nested
 * class covers one table, with URIs for related rows nested under an id, such as
 * maps/100/countries. Columns carry their table's name because the provider joins tables for some
 * paths.
 */
package com.elbedor.android.lib.maps;

import android.net.Uri;

/** The map catalogue, served by {@link MapsContentProvider}. */
public final class AvailableMapsContract {

	public static final String AUTHORITY = "com.elbedor.android.lib.maps";

	private AvailableMapsContract() {
	}

	/**
	 * Each segment goes through String.valueOf and is encoded by appendPath, so uri("continents",
	 * 1, "countries") gives the path continents/1/countries under AUTHORITY. The method is
	 * package-private and shared with DownloadedMapsContract.
	 */
	static Uri uri(Object... pathSegments) {
		Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY);
		for (Object pathSegment : pathSegments) {
			builder.appendPath(String.valueOf(pathSegment));
		}
		return builder.build();
	}

	public static final class Continents {
		public static Uri getContentUri() {
			return uri("continents");
		}

		public static Uri buildCountriesUri(int continentId) {
			return uri("continents", continentId, "countries");
		}

		/**
		 * Sort orders are plain SQL placed after ORDER BY, so they must name columns of the table
		 * the path queries.
		 */
		public static String getDefaultSortOrder() {
			return "CONTINENTS.NAME";
		}

		public static final class Projection {
			public static final String[] projection = {"CONTINENTS.CONTINENT_ID", "CONTINENTS.NAME"};
		}
	}

	public static final class Countries {
		public static Uri buildStatesUri(int countryId) {
			return uri("countries", countryId, "states");
		}

		/**
		 * The categories of a country are those linked to any map that is linked to that country.
		 */
		public static Uri buildCategoriesUri(int countryId) {
			return uri("countries", countryId, "categories");
		}

		public static String getDefaultSortOrder() {
			return "COUNTRIES.NAME";
		}

		public static final class Projection {
			public static final String[] projection = {"COUNTRIES.COUNTRY_ID", "COUNTRIES.NAME"};
		}
	}

	public static final class States {
		public static Uri buildCategoriesUri(int stateId) {
			return uri("states", stateId, "categories");
		}

		public static String getDefaultSortOrder() {
			return "STATES.NAME";
		}

		public static final class Projection {
			public static final String[] projection = {"STATES.STATE_ID", "STATES.NAME"};
		}
	}

	public static final class Categories {
		public static String getDefaultSortOrder() {
			return "CATEGORIES.NAME";
		}

		public static final class Projection {
			public static final String[] projection = {"CATEGORIES.CATEGORY_ID", "CATEGORIES.NAME"};
		}
	}

	public static final class AvailableMaps {
		public static Uri getContentUri() {
			return uri("maps");
		}

		/**
		 * Reads one catalogue map, joined with its bounding box and shape in the same way as the
		 * whole-table URI.
		 */
		public static Uri buildUri(int mapId) {
			return uri("maps", mapId);
		}

		public static Uri buildCountriesUri(int mapId) {
			return uri("maps", mapId, "countries");
		}

		public static Uri buildStatesUri(int mapId) {
			return uri("maps", mapId, "states");
		}

		public static Uri buildCategoriesUri(int mapId) {
			return uri("maps", mapId, "categories");
		}

		public static String getDefaultSortOrder() {
			return "MAPS.NAME";
		}

		/** The map id comes first: callers read it as column 0. */
		public static final class Projection {
			/**
			 * The bounding-box and shape columns exist only for the maps, maps/# and
			 * map_covers_map/# paths, which left-join those tables. A map without a box or shape
			 * reads null in those columns.
			 */
			public static final String[] projection = {"MAPS.MAP_ID", "MAPS.NAME", "MAPS.LAT", "MAPS.LNG",
					"MAPS.VERSION", "MAPS.MAP_SIZE", "MAPS.WIKI_SIZE", "MAPS.DOWNLOAD_SIZE", "MAPS.WIKI_DOWNLOAD_SIZE",
					"BOUNDING_BOXES.MIN_LAT", "BOUNDING_BOXES.MIN_LNG", "BOUNDING_BOXES.MAX_LAT", "BOUNDING_BOXES.MAX_LNG",
					"SHAPES.SHAPE"};
		}
	}

	public static final class Shapes {
		public static Uri buildUri(int mapId) {
			return uri("shapes", mapId);
		}

		public static final class Projection {
			public static final String[] projection = {"SHAPES.MAP_ID", "SHAPES.SHAPE"};
		}
	}

	public static final class BoundingBoxes {
		public static Uri getContentUri() {
			return uri("bounding_boxes");
		}
	}

	public static final class MapCoversMap {
		public static Uri getContentUri() {
			// Each row links one covering map to one covered map.
			return uri("map_covers_map");
		}

		/** The catalogue rows of the maps that cover the given one. */
		public static Uri buildUriForCoveredMapId(int coveredMapId) {
			return uri("map_covers_map", coveredMapId);
		}

		public static final class Projection {
			public static final String[] projection = {"MAP_COVERS_MAP.COVERING_MAP_ID", "MAP_COVERS_MAP.COVERED_MAP_ID"};
		}
	}
}
