/*
 * Checks where the map manager keeps its files when the application starts. By default it uses the
 * canonical external files directory, with downloads under maps/v12. A root saved in preferences
 * wins after a restart. A stored bucket version of 11 makes startup delete the legacy map files in
 * maps/, keep any other file there, and save 12.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;

import java.io.File;

import org.junit.Test;

public class StartTest extends MapManagerTestBase {

	@Test
	public void theApplicationStartsTheMapManagerOnTheExternalFilesDir() throws Exception {
		assertTrue(app instanceof CityMaps2GoApplication);
		assertEquals(app.getExternalFilesDir(null).getCanonicalFile(), mapManager.getMapsRootDir());
		assertEquals(new File(new File(mapManager.getMapsRootDir(), "maps"), "v12"), mapManager.getDownloadedMapsDirectory());
	}

	@Test
	public void theSavedRootWins() throws Exception {
		// The saved path is compared as given, not canonicalised.
		File saved = new File(app.getFilesDir(), "elsewhere");
		PreferenceHelper.getInstance(app).setMapRootDirectory(saved.getAbsolutePath());
		restart();
		assertEquals(saved, mapManager.getMapsRootDir());
	}

	@Test
	public void theBucketMigrationDeletesTheLegacyMapFilesAndStoresTheVersion() throws Exception {
		File legacy = new File(mapManager.getMapsRootDir(), "maps");
		legacy.mkdirs();
		// Upper-case extensions such as ULMBIN are deleted as well.
		String[] deleted = {"1.ulmdb", "1.ULMBIN", "1.ulmdbAddon", "1.idx", "1.bidx"};
		for (String name : deleted)
			new File(legacy, name).createNewFile();
		// A file without a map extension must survive the migration.
		File kept = new File(legacy, "notes.txt");
		kept.createNewFile();
		PreferenceHelper.getInstance(app).setMapDownloadBucketVersion(11);

		restart();

		for (String name : deleted)
			assertFalse(name, new File(legacy, name).exists());
		assertTrue(kept.exists());
		assertEquals(12, PreferenceHelper.getInstance(app).getMapDownloadBucketVersion());
	}
}
