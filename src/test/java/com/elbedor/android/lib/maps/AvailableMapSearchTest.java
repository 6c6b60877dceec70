/*
 * Checks the search over the available-maps catalogue by comparing each query's matches as lists
 * of map ids. One test covers word-start matching, the cap on result count, deletion and the
 * default locale. The other covers a corrupt index file found at start.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.maps.model.AvailableMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class AvailableMapSearchTest extends MapManagerTestBase {

	private List<Integer> search(String text) {
		return ids(mapManager.searchForAvailableMaps(text), AvailableMap::getMapId);
	}

	@Test
	public void availableMapsAreFoundByTheStartsOfTheirNamesWords() throws Exception {
		insertMap(1, "San Francisco", 37, -123, 38, -122);
		insertMap(2, "Santa Cruz", 36, -122, 37, -121);
		insertMap(3, "Frankfurt am Main", 50, 8, 51, 9);
		// Fifty-five villages, ids 10 to 64, so the "vill" query below has more matches than the
		// 50 it expects back.
		for (int mapId = 10; mapId < 65; mapId++)
			insertMap(mapId, "Village " + mapId, 50, 8, 51, 9);
		// The catalogue changed: it is indexed anew, and the next start opens the new index.
		OfflineAlgoliaManager.getInstance().updateAvailableMapsIndex(app, true);
		restart();

		// Case is ignored and each query word must start a word of the name, in any order. So
		// "main frank" finds Frankfurt am Main, while "cruz" rules out San Francisco and "fra"
		// rules out Santa Cruz.
		assertEquals(Arrays.asList(1, 2), search("SAN"));
		assertEquals(Arrays.asList(3), search("main frank"));
		assertTrue(search("san fra cruz").isEmpty());
		assertEquals(50, search("vill").size());

		// A delete through the content provider is expected to drop the map from results without a
		// restart.
		cr.delete(AvailableMapsContract.AvailableMaps.buildUri(3), null, null);
		assertTrue(search("frank").isEmpty());

		Locale locale = Locale.getDefault();
		// Under a German default locale "san" finds nothing; finally restores the old locale so
		// later tests are unaffected.
		Locale.setDefault(Locale.GERMAN);
		try {
			assertTrue(search("san").isEmpty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void anUnreadableIndexIsBuiltAgainAtTheStart() throws Exception {
		insertMap(1, "San Francisco", 37, -123, 38, -122);
		// Overwrites the English index file with plain text; the restart is expected to rebuild it
		// from the catalogue.
		Files.write(new File(app.getFilesDir(), "available_maps_en.idx").toPath(), "not an index".getBytes());
		restart();
		assertEquals(Arrays.asList(1), search("fran"));
	}
}
