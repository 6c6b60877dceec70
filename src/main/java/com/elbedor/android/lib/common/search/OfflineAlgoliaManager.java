package com.elbedor.android.lib.common.search;

import android.content.Context;
import android.database.Cursor;

import com.algolia.search.Index;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.maps.AvailableMapsContract;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.AvailableMapIdIndexable;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the offline search index of the catalogue's maps: each map's localized name, tagged with
 * the UI language the index was built for. There is one index file per language.
 */
public class OfflineAlgoliaManager {

	private static final OfflineAlgoliaManager instance = new OfflineAlgoliaManager();

	public static OfflineAlgoliaManager getInstance() {
		return instance;
	}

	/**
	 * One file per UI language. After a language change this names a file that does not exist yet,
	 * so updateAvailableMapsIndex builds it.
	 */
	private static File getAvailableMapsIndexFile(Context context) {
		return new File(context.getFilesDir(), "available_maps_" + DeviceHelper.getCurrentLanguage().getUiLang() + ".idx");
	}

	/**
	 * Builds only when there is no file for the current UI language.
	 */
	public void updateAvailableMapsIndex(Context context) {
		updateAvailableMapsIndex(context, false);
	}

	/** Builds the index when forced, or when there is none for the UI language. */
	public void updateAvailableMapsIndex(Context context, boolean force) {
		File indexFile = getAvailableMapsIndexFile(context);
		// An existing file is kept as it is, even when the catalogue has changed since. Pass force
		// to rebuild.
		if (!force && indexFile.exists())
			return;

		// Read again here. A language switch between the two reads would tag the entries with a
		// language other than the file's.
		String language = DeviceHelper.getCurrentLanguage().getUiLang();
		Index<AvailableMapIdIndexable> index = new Index<>();
		try (Cursor cursor = context.getContentResolver().query(AvailableMapsContract.AvailableMaps.getContentUri(),
				AvailableMapsContract.AvailableMaps.Projection.projection, null, null,
				AvailableMapsContract.AvailableMaps.getDefaultSortOrder())) {
			// A null cursor is taken as no rows, so an empty index is saved.
			while (cursor != null && cursor.moveToNext()) {
				AvailableMap availableMap = new AvailableMap(cursor);
				index.addEntry(new AvailableMapIdIndexable(availableMap.getMapId()), availableMap.getNameLocalized(), language);
			}
			// Saved inside the try so that a failed write is only logged. The caller is not told.
			index.save(indexFile);
		} catch (IOException e) {
			Logger.e("OfflineAlgoliaManager.updateAvailableMapsIndex", "Could not write " + indexFile, e);
		}
	}

	/** The index for the UI language, or null when it cannot be opened. */
	public Index<AvailableMapIdIndexable> getAvailableMapsIndex(Context context) {
		File indexFile = getAvailableMapsIndexFile(context);
		try {
			// Callers must handle null: any IOException ends up as null here.
			return Index.open(indexFile);
		} catch (IOException e) {
			Logger.e("OfflineAlgoliaManager.getAvailableMapsIndex", "Could not open " + indexFile, e);
			return null;
		}
	}
}
