package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.CatalogueItem;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.GeoPoint;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/**
 * Checks the map manager's catalogue queries against a small fixed catalogue: two continents,
 * countries, states and categories, and four maps with their links, boxes and shapes. The tests
 * browse this hierarchy, look maps up by id and by box, and rank maps near a Munich view. They
 * also drop suggestions that a renderable downloaded map covers.
 */
public class CatalogueTest extends MapManagerTestBase {

	/**
	 * Wholly holds Munich's box (48.0..48.3, 11.3..11.8) and lies inside the boxes of Bavaria and
	 * the Alps.
	 */
	private static final BoundingBox MUNICH_VIEW = new BoundingBox(new GeoPoint(47.9, 11.2), new GeoPoint(48.4, 11.9));

	/**
	 * Runs before each test, so every test starts from the same rows.
	 */
	@Before
	public void insertCatalogue() {
		insert("continents", "CONTINENT_ID", 1, "NAME", "Europe");
		insert("continents", "CONTINENT_ID", 2, "NAME", "Asia");
		insert("countries", "COUNTRY_ID", 10, "CONTINENT_ID", 1, "NAME", "Germany");
		insert("countries", "COUNTRY_ID", 11, "CONTINENT_ID", 1, "NAME", "Austria");
		insert("states", "STATE_ID", 100, "COUNTRY_ID", 10, "NAME", "Bavaria");
		insert("states", "STATE_ID", 101, "COUNTRY_ID", 10, "NAME", "Berlin");
		insert("categories", "CATEGORY_ID", 1, "NAME", "Cities");
		insert("categories", "CATEGORY_ID", 2, "NAME", "Regions");
		insertMap(1, "Munich", 48.0, 11.3, 48.3, 11.8);
		insertMap(2, "Bavaria", 47.2, 8.9, 50.6, 13.9);
		insertMap(3, "Berlin", 52.3, 13.0, 52.7, 13.8);
		// The Alps' box reaches Munich, their shape does not.
		insertMap(4, "Alps", 46.0, 10.0, 48.5, 12.0);
		// The Alps' shape is a triangle with its top at latitude 47, below the view's 47.9.
		// Munich's shape is its own box as a closed ring. Bavaria and Berlin get no shape row.
		insert("shapes", "MAP_ID", 4, "SHAPE", polygon(10, 46, 12, 46, 11, 47, 10, 46));
		insert("shapes", "MAP_ID", 1, "SHAPE", polygon(11.3, 48.0, 11.8, 48.0, 11.8, 48.3, 11.3, 48.3, 11.3, 48.0));
		// Bavaria covers Munich, which the suggestion test relies on.
		insert("map_covers_map", "COVERING_MAP_ID", 2, "COVERED_MAP_ID", 1);
		// Each triple is map, country and state: Munich and Bavaria lie in Germany and Bavaria,
		// Berlin in Germany and Berlin; the Alps get neither.
		for (int[] mapCountryState : new int[][]{{1, 10, 100}, {2, 10, 100}, {3, 10, 101}}) {
			insert("map_countries", "MAP_ID", mapCountryState[0], "COUNTRY_ID", mapCountryState[1]);
			insert("map_states", "MAP_ID", mapCountryState[0], "STATE_ID", mapCountryState[2]);
		}
		insert("map_categories", "MAP_ID", 1, "CATEGORY_ID", 1);
		insert("map_categories", "MAP_ID", 3, "CATEGORY_ID", 1);
		insert("map_categories", "MAP_ID", 2, "CATEGORY_ID", 2);
	}

	private static List<String> names(Collection<? extends CatalogueItem> items) {
		return items.stream().map(CatalogueItem::getName).collect(Collectors.toList());
	}

	private static List<String> mapNames(Collection<AvailableMap> maps) {
		return maps.stream().map(AvailableMap::getNameLocalized).collect(Collectors.toList());
	}

	@Test
	public void theCatalogueIsBrowsedByContinentCountryStateAndCategory() {
		// Lists come back in name order, not id order: Asia (2) precedes Europe (1), Austria (11)
		// precedes Germany (10).
		assertEquals(Arrays.asList("Asia", "Europe"), names(mapManager.getContinents()));
		assertEquals(Arrays.asList("Austria", "Germany"), names(mapManager.getCountriesForContinent(1)));
		assertEquals(Arrays.asList("Bavaria", "Berlin"), names(mapManager.getStatesForCountry(10)));
		// A country's categories come from its maps: Munich and Berlin give Cities, Bavaria gives
		// Regions. State 101 holds only Berlin, hence only Cities.
		assertEquals(Arrays.asList("Cities", "Regions"), names(mapManager.getCategoriesForCountry(10)));
		assertEquals(Arrays.asList("Cities"), names(mapManager.getCategoriesForState(101)));
		assertEquals(Arrays.asList("Germany"), names(mapManager.getCountriesForAvailableMap(3)));
		assertEquals(Arrays.asList("Berlin"), names(mapManager.getStatesForAvailableMap(3)));
		assertEquals(Arrays.asList("Regions"), names(mapManager.getCategoriesForAvailableMap(2)));

		// A map without a shape row gets null from getShapeForMapId, yet its AvailableMap still
		// has a shape object whose polygon is null.
		assertNotNull(mapManager.getShapeForMapId(4).getMultiPolygon());
		assertNull(mapManager.getShapeForMapId(3));
		assertNull(mapManager.getAvailableMap(3).getShape().getMultiPolygon());

		assertEquals("Munich", mapManager.getAvailableMap(1).getNameLocalized());
		// Unknown id 99 yields null alone and is skipped in the batch lookup; the batch order is
		// not promised, hence the sort.
		assertNull(mapManager.getAvailableMap(99));
		assertEquals(Arrays.asList("Berlin", "Munich"), mapNames(mapManager.getAvailableMaps(Arrays.asList(1, 3, 99)))
				.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void mapsAreFoundByBox() {
		// Box 48.1..48.2, 11.4..11.5 lies inside the boxes of Munich, Bavaria and the Alps. The
		// Alps count though their triangle misses it, so this lookup goes by box alone.
		GeoPoint min = new GeoPoint(48.1, 11.4), max = new GeoPoint(48.2, 11.5);
		assertEquals(Arrays.asList(1, 2, 4), mapManager.getMapIdsIntersectingBox(min, max).stream().sorted().collect(Collectors.toList()));
		// Box 47.5..53, 11..14 wholly holds Munich and Berlin. Bavaria reaches down to 47.2 and
		// 8.9 and the Alps to 46, so both stick out.
		assertEquals(Arrays.asList(1, 3), mapManager.getMapIdsInsideBox(new GeoPoint(47.5, 11), new GeoPoint(53, 14))
				.stream().sorted().collect(Collectors.toList()));
		// Swapped corners, with min above max, are rejected.
		assertThrows(IllegalArgumentException.class, () -> mapManager.getMapIdsIntersectingBox(max, min));
		assertThrows(IllegalArgumentException.class, () -> mapManager.getMapIdsInsideBox(max, min));

		BoundingBox berlin = new BoundingBox(new GeoPoint(52.4, 13.2), new GeoPoint(52.6, 13.6));
		// With no filter the Berlin box picks Berlin; a filter dropping Munich leaves Bavaria
		// closest to the Munich view.
		assertEquals(3, mapManager.getAvailableMapClosestTo(null, berlin).getMapId());
		assertEquals(2, mapManager.getAvailableMapClosestTo(map -> map.getMapId() != 1, MUNICH_VIEW).getMapId());
	}

	@Test
	public void nearbyMapsBestFitFirstLeaveOutShapesThatMissTheView() {
		// Munich fits best and comes first, then Bavaria. The Alps drop out because their triangle
		// misses the view though their box covers it, and Berlin does not reach it.
		assertEquals(Arrays.asList("Munich", "Bavaria"), mapNames(mapManager.getSortedNearbyAvailableMaps(MUNICH_VIEW)));
	}

	@Test
	public void suggestionsLeaveOutMapsThatARenderableMapCovers() throws Exception {
		// Bavaria is up to date with a version-60 file, so it is renderable and its covered Munich
		// is left out.
		insertDownloaded(2, DownloadedMap.Status.DOWNLOADED_UPTODATE, 60);
		writeMapDatabase(ulmdbFile(2), 60);
		assertEquals(Arrays.asList("Bavaria"), mapNames(mapManager.getSortedNearbyAvailableMapSuggestions(MUNICH_VIEW)));
	}
}
