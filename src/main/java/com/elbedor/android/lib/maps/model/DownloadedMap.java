/*
 * Tracks one map on the device through its install life: a Status, the root dir and bucket version
 * that locate its files, the articles' language, and the catalogue data copied in by
 * update(AvailableMap). As a Persistable it is read from a cursor row and written back through
 * toContentValues, with the status stored by name. The file helpers derive paths from rootDir and
 * bucketVersion, then list, measure and delete the map's files and article directories. They
 * return null or empty results when those two are unset. sendChangeBroadcast announces a change by
 * map id to local listeners.
 */
package com.elbedor.android.lib.maps.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.maps.DownloadedMapsContract;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapVersionUnsupportedException;
import com.elbedor.android.lib.poi.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A map the user has (or had) on the device. Its files are the map's files {@code <mapId>.*} under
 * {@link MapManager#getDownloadedMapsDirectory(File, int)} and its articles in
 * {@code <wiki dir>/<lang>/<mapId>/}, both under its root dir.
 */
public class DownloadedMap extends Persistable implements Comparable<DownloadedMap> {

	public static final String BROADCAST_DOWNLOADED_MAP_CHANGED = "downloadedMapChanged";
	public static final String EXTRA_MAP_ID = "map_id";

	/** The oldest map database the renderer reads. */
	public static final int MIN_SUPPORTED_VERSION = 50;

	/**
	 * Each constant fixes four flags in the column order above. Constants are stored by name, so
	 * renaming one leaves stored rows that valueOf cannot read.
	 */
	public enum Status {
		//                                    transient, renderable, installed, displayable
		NOT_INSTALLED(false, false, false, false),
		/**
		 * Has the same flags as NOT_INSTALLED.
		 */
		GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD(false, false, false, false),
		WAITING_FOR_DOWNLOAD(true, false, false, true),
		DOWNLOADING(true, false, false, true),
		UNZIPPING(true, false, false, true),
		DOWNLOAD_FAILED(false, false, false, true),
		DOWNLOADED_UPTODATE(false, true, true, true),
		/**
		 * Installed but not renderable: the user keeps the map while its files cannot be read.
		 */
		MEDIA_MISSING(false, false, true, true),
		UNEXPECTEDLY_MISSING(false, false, true, true),
		WAITING_FOR_MOVE(true, false, true, true),
		MOVING(true, false, true, true),
		MOVE_FAILED(false, false, true, true),
		/**
		 * Transient, yet hidden from the list while its deletion is pending.
		 */
		WAITING_FOR_DELETION(true, false, false, false),
		NOT_RENDERABLE_REMOVED(false, false, false, false);

		private final boolean isTransient;
		private final boolean renderable;
		private final boolean installed;
		private final boolean uiDisplayable;

		Status(boolean isTransient, boolean renderable, boolean installed, boolean uiDisplayable) {
			this.isTransient = isTransient;
			this.renderable = renderable;
			this.installed = installed;
			this.uiDisplayable = uiDisplayable;
		}

		/** A running task is working on the map. */
		public boolean isTransient() {
			return isTransient;
		}

		/** The map's files are in place for the renderer. */
		public boolean isRenderable() {
			return renderable;
		}

		/** The user has the map, whether or not its files can be read now. */
		public boolean isInstalled() {
			return installed;
		}

		/** The map shows in the user's list of maps. */
		public boolean isUIDisplayable() {
			return uiDisplayable;
		}
	}

	private int mapId;
	private Status status = Status.NOT_INSTALLED;
	private File rootDir;
	/**
	 * Null until set from a row or by update(int, String); the file helpers return null or empty
	 * lists without it.
	 */
	private Integer bucketVersion;
	private Integer version;
	private String lang;
	private String name;
	private Double lat;
	private Double lng;
	private BoundingBox boundingBox;
	private boolean wikiEverIntended;

	/**
	 * Leaves mapId at 0, so isSaneForPersistence is false until update(AvailableMap) sets an id.
	 */
	public DownloadedMap() {
	}

	public DownloadedMap(Cursor cursor) {
		mapId = (int) getLong(cursor, "MAP_ID");
		String statusName = getString(cursor, "STATUS");
		// A null column means NOT_INSTALLED; an unknown name makes valueOf throw
		// IllegalArgumentException.
		status = statusName == null ? Status.NOT_INSTALLED : Status.valueOf(statusName);
		String rootDirPath = getString(cursor, "ROOT_DIR");
		rootDir = rootDirPath == null ? null : new File(rootDirPath);
		bucketVersion = getInteger(cursor, "BUCKET_VERSION");
		version = getInteger(cursor, "VERSION");
		lang = getString(cursor, "LANG");
		name = getString(cursor, "NAME");
		lat = getDouble(cursor, "LAT");
		lng = getDouble(cursor, "LNG");
		boundingBox = BoundingBox.fromCursor(cursor);
		Integer intended = getInteger(cursor, "WIKI_EVER_INTENDED");
		// Any nonzero stored value counts as true, matching the 1 or 0 that toContentValues
		// writes.
		wikiEverIntended = intended != null && intended != 0;
	}

	@Override
	protected Uri getContentUri() {
		return DownloadedMapsContract.DownloadedMaps.getContentUri();
	}

	@Override
	protected long getId() {
		return mapId;
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("MAP_ID", mapId);
		values.put("STATUS", status.name());
		values.put("ROOT_DIR", rootDir == null ? null : rootDir.getAbsolutePath());
		values.put("BUCKET_VERSION", bucketVersion);
		values.put("VERSION", version);
		values.put("LANG", lang);
		values.put("NAME", name);
		values.put("LAT", lat);
		values.put("LNG", lng);
		// A null box is written as four nulls, which fromCursor reads back as no box because
		// MIN_LAT is null.
		values.put("MIN_LAT", boundingBox == null ? null : boundingBox.getMinLat());
		values.put("MIN_LNG", boundingBox == null ? null : boundingBox.getMinLng());
		values.put("MAX_LAT", boundingBox == null ? null : boundingBox.getMaxLat());
		values.put("MAX_LNG", boundingBox == null ? null : boundingBox.getMaxLng());
		values.put("WIKI_EVER_INTENDED", wikiEverIntended ? 1 : 0);
		return values;
	}

	/**
	 * Copies only the catalogue's data; the status, root dir, bucket and language stay as they
	 * were.
	 */
	public void update(AvailableMap availableMap) {
		mapId = availableMap.getMapId();
		name = availableMap.getNameLocalized();
		lat = availableMap.getStartingLocation().getLat();
		lng = availableMap.getStartingLocation().getLng();
		boundingBox = availableMap.getBoundingBox();
		version = availableMap.getVersion();
	}

	/** Sets the bucket and the articles' language; a map without a root dir gets the current one. */
	public void update(int bucketVersion, String lang) {
		this.bucketVersion = bucketVersion;
		this.lang = lang;
		// A root dir that is already set is kept, so a moved map stays where it is.
		if (rootDir == null)
			rootDir = MapManager.getInstance().getMapsRootDir();
	}

	/** Reads the version from the map database's METADATA table. */
	public void update(SQLiteDatabase db) throws MapVersionUnsupportedException {
		Integer dbVersion = null;
		// The version is stored as text under the key version; when no row matches, dbVersion
		// stays null.
		try (Cursor cursor = db.rawQuery("SELECT VALUE FROM METADATA WHERE KEY = ?", new String[]{"version"})) {
			if (cursor.moveToFirst())
				dbVersion = Integer.valueOf(cursor.getString(0).trim());
		} catch (NumberFormatException e) {
			dbVersion = null;
		}
		// A missing, unparsable or too old value throws. For example, 49 fails, and " 52 " passes
		// as 52 after the trim. The field is set only after this check, so a failure keeps the old
		// version.
		if (dbVersion == null || dbVersion < MIN_SUPPORTED_VERSION)
			throw new MapVersionUnsupportedException("Map " + mapId + " has version " + dbVersion);
		version = dbVersion;
	}

	public int getMapId() {
		return mapId;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public File getRootDir() {
		return rootDir;
	}

	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	public Integer getBucketVersion() {
		return bucketVersion;
	}

	public void setBucketVersion(Integer bucketVersion) {
		this.bucketVersion = bucketVersion;
	}

	public Integer getVersion() {
		return version;
	}

	public String getLang() {
		return lang;
	}

	public boolean isWikiEverIntended() {
		return wikiEverIntended;
	}

	public void setWikiEverIntended(boolean wikiEverIntended) {
		this.wikiEverIntended = wikiEverIntended;
	}

	public GeoPoint getStartingLocation() {
		// Missing coordinates become 0.
		return new GeoPoint(lat == null ? 0 : lat, lng == null ? 0 : lng);
	}

	public boolean covers(GeoPoint point) {
		return boundingBox != null && boundingBox.contains(point);
	}

	public boolean isSaneForPersistence() {
		return mapId > 0 && status != null && rootDir != null && bucketVersion != null;
	}

	/** The directory of the map's files under its root, or null when it cannot be made. */
	public File getMapsDirectory() {
		if (rootDir == null || bucketVersion == null)
			return null;
		return MapManager.getInstance().getDownloadedMapsDirectory(rootDir, bucketVersion);
	}

	public File getUlmdbFile() {
		File directory = getMapsDirectory();
		return directory == null ? null : new File(directory, mapId + ".ulmdb");
	}

	/** The map's files, {@code <mapId>.*}. */
	public List<File> getMapFiles() {
		File directory = getMapsDirectory();
		// The dot in the prefix keeps map 12 from matching 123.ulmdb. The download-12.zip.part
		// archives do not start with "12." either.
		File[] files = directory == null ? null : directory.listFiles((dir, fileName) -> fileName.startsWith(mapId + "."));
		// listFiles gives null when the directory is missing, hence the empty list. Arrays.asList
		// is fixed-size, so getTotalSizeOnDisk copies the list before adding to it.
		return files == null ? new ArrayList<>() : Arrays.asList(files);
	}

	/** The directory of the map's articles in one language, or null without a wiki dir. */
	public File getWikiDirectory(String language) {
		File wikiDirectory = rootDir == null ? null : MapManager.getInstance().getDownloadedWikiDirectory(rootDir);
		return wikiDirectory == null ? null : new File(new File(wikiDirectory, language), String.valueOf(mapId));
	}

	/** The directories of the map's articles, in every language. */
	public List<File> getWikiDirectories() {
		List<File> directories = new ArrayList<>();
		File wikiDirectory = rootDir == null ? null : MapManager.getInstance().getDownloadedWikiDirectory(rootDir);
		// Each child of the wiki dir is taken as a language dir; only those that hold a directory
		// named by the map id are returned.
		File[] languages = wikiDirectory == null ? null : wikiDirectory.listFiles();
		if (languages != null) {
			for (File language : languages) {
				File directory = new File(language, String.valueOf(mapId));
				if (directory.exists())
					directories.add(directory);
			}
		}
		return directories;
	}

	public boolean filesExist() {
		File ulmdbFile = getUlmdbFile();
		// Only the .ulmdb file decides whether the map's files exist.
		return ulmdbFile != null && ulmdbFile.isFile();
	}

	public long getTotalSizeOnDisk() {
		List<File> files = new ArrayList<>(getMapFiles());
		files.addAll(getWikiDirectories());
		long size = 0;
		for (File file : files) {
			size += sizeOf(file);
		}
		return size;
	}

	private static long sizeOf(File file) {
		// listFiles is null for a plain file, which ends the recursion with that file's length.
		File[] children = file.listFiles();
		if (children == null)
			return file.length();
		long size = 0;
		for (File child : children) {
			size += sizeOf(child);
		}
		return size;
	}

	public void deleteFiles(boolean async) {
		// Map files go first, then articles; when async, the two run as separate tasks on the map
		// worker.
		deleteMap(async);
		deleteWiki(async);
	}

	public void deleteMap(boolean async) {
		delete(getMapFiles(), async);
	}

	public void deleteWiki(boolean async) {
		delete(getWikiDirectories(), async);
	}

	public void deleteWikiLocalized(boolean async) {
		// Only the directory of the stored language, not the others that getWikiDirectories would
		// find.
		File directory = lang == null ? null : getWikiDirectory(lang);
		if (directory != null)
			delete(Arrays.asList(directory), async);
	}

	/** Deletes the files now, or on the map worker when async. */
	private static void delete(final List<File> files, boolean async) {
		// The file list is fixed when the call is made; an async deletion removes those files
		// later on the worker.
		Runnable deletion = () -> {
			for (File file : files) {
				FileHelper.delete(file);
			}
		};
		if (async)
			MapManager.getInstance().getMapExecutorService().execute(deletion);
		else
			deletion.run();
	}

	public void sendChangeBroadcast(LocalBroadcastManager localBroadcastManager) {
		localBroadcastManager.sendBroadcast(new Intent(BROADCAST_DOWNLOADED_MAP_CHANGED).putExtra(EXTRA_MAP_ID, mapId));
	}

	@Override
	public int compareTo(DownloadedMap other) {
		// String.valueOf turns a null name into the text null, so nameless maps sort as if they
		// had that name. Equal names fall back to the id, so distinct maps never compare equal.
		int byName = String.valueOf(name).compareTo(String.valueOf(other.name));
		return byName != 0 ? byName : Integer.compare(mapId, other.mapId);
	}

	@Override
	public String toString() {
		return "DownloadedMap{" + mapId + ", " + name + ", " + status + ", " + rootDir + ", bucket " + bucketVersion
				+ ", version " + version + '}';
	}
}
