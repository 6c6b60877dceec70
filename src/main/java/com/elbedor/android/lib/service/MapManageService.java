/*
 * Runs map downloads and moves as queued tasks on MapManager's executor, driven through the bound
 * MapManageBinder. Each step of a task changes the DownloadedMap's status through setStatus, which
 * stores the record and broadcasts the change, so listeners can follow the progress. A download
 * fetches the requested archives to .part files and unpacks them into the map's directories; only
 * then is the map registered as up to date. Cancellation is a per-map flag that the copy loop
 * checks while fetching. A move takes the map out of the renderer, moves its files to another root
 * dir and adds the maps back.
 */
package com.elbedor.android.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.MapRendererGlue;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads and moves maps for MapManager, one task at a time on its map worker. The map server
 * holds {@code <base>/<mapId>.zip} with the map's files and {@code <base>/wiki/<lang>/<mapId>.zip}
 * with its articles in one language.
 */
public class MapManageService extends Service {

	private final MapManageBinder binder = new MapManageBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static class MapManageBinder extends Binder {

		public interface TaskFinishedListener {
			void onTaskStarted();

			void onTaskFinished();
		}

		/** The cancel flag of each download not finished yet, by map id. */
		private final Map<Integer, AtomicBoolean> downloads = new ConcurrentHashMap<>();

		/**
		 * Only logs and returns when the map is not in the catalogue. Otherwise the record is
		 * marked WAITING_FOR_DOWNLOAD and stored before the task is queued. A new record is added
		 * to MapManager only when none existed.
		 */
		public void downloadMap(final int mapId, final boolean withWiki, final boolean withMap, String mapDiscoverChannel,
								String mapPaywallStatus, TaskFinishedListener listener) {
			Logger.d("MapManageBinder.downloadMap", "map " + mapId + ", channel " + mapDiscoverChannel + ", paywall " + mapPaywallStatus);
			final MapManager mapManager = MapManager.getInstance();
			final AvailableMap availableMap = mapManager.getAvailableMap(mapId);
			if (availableMap == null) {
				Logger.e("MapManageBinder.downloadMap", "Map " + mapId + " is not in the catalogue");
				return;
			}

			DownloadedMap existing = mapManager.getDownloadedMap(mapId);
			final DownloadedMap downloadedMap = existing != null ? existing : new DownloadedMap();
			// Null when the map had no record.
			final DownloadedMap.Status previousStatus = existing != null ? existing.getStatus() : null;
			downloadedMap.update(availableMap);
			downloadedMap.update(ElbedorBuildConfig.getMapDownloadBucketVersion(), DeviceHelper.getCurrentLanguage().getUiLang());
			setStatus(downloadedMap, DownloadedMap.Status.WAITING_FOR_DOWNLOAD);
			if (existing == null)
				mapManager.addDownloadedMap(downloadedMap);

			final AtomicBoolean cancelled = new AtomicBoolean();
			// A later download of the same map replaces this entry, so cancelDownload reaches the
			// newest one.
			downloads.put(mapId, cancelled);
			runTask(listener, () -> {
				try {
					download(mapManager, downloadedMap, availableMap, withMap, withWiki, previousStatus, cancelled);
				} finally {
					// Removes the entry only if it still holds this task's flag, which leaves a
					// newer download's flag in place.
					downloads.remove(mapId, cancelled);
				}
			});
		}

		/**
		 * Does nothing when no download of the map is pending. A set flag is seen only while bytes
		 * are fetched, not while unpacking.
		 */
		public void cancelDownload(int mapId) {
			AtomicBoolean cancelled = downloads.get(mapId);
			if (cancelled != null)
				cancelled.set(true);
		}

		public void moveMap(final int mapId, final File targetRootDir, TaskFinishedListener listener) {
			final MapManager mapManager = MapManager.getInstance();
			final DownloadedMap downloadedMap = mapManager.getDownloadedMap(mapId);
			if (downloadedMap == null)
				return;

			// Kept before WAITING_FOR_MOVE is set, so move can return to it.
			final DownloadedMap.Status previousStatus = downloadedMap.getStatus();
			setStatus(downloadedMap, DownloadedMap.Status.WAITING_FOR_MOVE);
			runTask(listener, () -> move(mapManager, downloadedMap, previousStatus, targetRootDir));
		}

		/** Counts the task as started now, and as finished once it has run on the map worker. */
		private static void runTask(final TaskFinishedListener listener, final Runnable task) {
			// onTaskStarted runs on the caller's thread before queuing. onTaskFinished runs on the
			// worker even when the task throws, so the two calls stay paired.
			listener.onTaskStarted();
			MapManager.getInstance().getMapExecutorService().execute(() -> {
				try {
					task.run();
				} catch (RuntimeException e) {
					Logger.e("MapManageBinder.runTask", "Task failed", e);
				} finally {
					listener.onTaskFinished();
				}
			});
		}

		private static void download(MapManager mapManager, DownloadedMap downloadedMap, AvailableMap availableMap,
									 boolean withMap, boolean withWiki, DownloadedMap.Status previousStatus, AtomicBoolean cancelled) {
			int mapId = downloadedMap.getMapId();
			String lang = downloadedMap.getLang();
			String base = ElbedorBuildConfig.getMapDownloadBaseUri().toString();
			File mapsDirectory = downloadedMap.getMapsDirectory();
			// Both directories must exist even when only one part is fetched; if either is null,
			// the download aborts.
			File wikiDirectory = downloadedMap.getWikiDirectory(lang);
			// Not named <mapId>.*: those are the map's own files.
			File mapArchive = new File(mapsDirectory, "download-" + mapId + ".zip.part");
			File wikiArchive = new File(mapsDirectory, "download-" + mapId + ".wiki.zip.part");
			// Tells the catch block whether the failure came while fetching or while unpacking.
			boolean unpacking = false;
			try {
				if (mapsDirectory == null || wikiDirectory == null)
					throw new IOException("No directory for map " + mapId);

				// Every archive is fetched before any is unpacked, so a failed fetch leaves the
				// map's files as they were.
				setStatus(downloadedMap, DownloadedMap.Status.DOWNLOADING);
				if (withMap)
					downloadFile(base + "/" + mapId + ".zip", mapArchive, cancelled);
				if (withWiki)
					downloadFile(base + "/wiki/" + lang + "/" + mapId + ".zip", wikiArchive, cancelled);

				setStatus(downloadedMap, DownloadedMap.Status.UNZIPPING);
				unpacking = true;
				if (withMap)
					unzip(mapArchive, mapsDirectory);
				if (withWiki) {
					unzip(wikiArchive, wikiDirectory);
					downloadedMap.setWikiEverIntended(true);
				}

				// Only after every archive is unpacked is the map passed on with
				// DOWNLOADED_UPTODATE, stored, added, announced and handed to the renderer.
				mapManager.createOrUpdateDownloadedMap(downloadedMap, availableMap, DownloadedMap.Status.DOWNLOADED_UPTODATE);
				downloadedMap.persist(CityMaps2GoApplication.get().getContentResolver());
				mapManager.addDownloadedMap(downloadedMap);
				downloadedMap.sendChangeBroadcast(getLocalBroadcastManager());
				MapRendererGlue.getInstance(CityMaps2GoApplication.get()).addMaps();
			} catch (IOException e) {
				// Example: an up-to-date map whose update fetch gets HTTP 404 has unpacking false
				// and a renderable previous status, so it returns to DOWNLOADED_UPTODATE. The same
				// failure during unzip marks it DOWNLOAD_FAILED.
				Logger.e("MapManageBinder.download", "Download of map " + mapId + " failed", e);
				// A cancelled download is stopped before anything is unpacked: the map is as it was, and
				// one that had no record has none again, so that it counts as no map ever intended.
				if (cancelled.get() && previousStatus == null)
					mapManager.hardDeleteDownloadedMap(downloadedMap, false, false, false, true);
				else if (cancelled.get() || !unpacking && previousStatus != null && previousStatus.isRenderable())
					// A failed fetch leaves the map's files untouched: a map that worked still does.
					setStatus(downloadedMap, previousStatus);
				else
					setStatus(downloadedMap, DownloadedMap.Status.DOWNLOAD_FAILED);
			} finally {
				// The archives are removed whatever the outcome.
				FileHelper.delete(mapArchive);
				FileHelper.delete(wikiArchive);
			}
		}

		private static void move(MapManager mapManager, DownloadedMap downloadedMap, DownloadedMap.Status previousStatus,
								 File targetRootDir) {
			// A map left in a move state by an earlier attempt counts as up to date. Any other
			// status, such as MEDIA_MISSING, is restored as it was.
			DownloadedMap.Status status = previousStatus == DownloadedMap.Status.MOVE_FAILED
					|| previousStatus == DownloadedMap.Status.MOVING || previousStatus == DownloadedMap.Status.WAITING_FOR_MOVE
					? DownloadedMap.Status.DOWNLOADED_UPTODATE : previousStatus;
			setStatus(downloadedMap, DownloadedMap.Status.MOVING);
			// The renderer drops the map before its files move and gets the maps back at the end,
			// whether or not the move worked.
			MapRendererGlue.getInstance(CityMaps2GoApplication.get()).removeMapFromRenderer(downloadedMap);
			try {
				// Canonical paths turn a target reached by another path into a no-op; resolving
				// them can itself throw, which marks the move failed.
				if (!downloadedMap.getRootDir().getCanonicalFile().equals(targetRootDir.getCanonicalFile())) {
					File targetMapsDirectory = mapManager.getDownloadedMapsDirectory(targetRootDir, downloadedMap.getBucketVersion());
					File targetWikiDirectory = mapManager.getDownloadedWikiDirectory(targetRootDir);
					if (targetMapsDirectory == null || targetWikiDirectory == null)
						throw new IOException("Cannot write to " + targetRootDir);

					for (File mapFile : downloadedMap.getMapFiles()) {
						moveFile(mapFile, new File(targetMapsDirectory, mapFile.getName()));
					}
					for (File wikiDirectory : downloadedMap.getWikiDirectories()) {
						moveFile(wikiDirectory, new File(new File(targetWikiDirectory, wikiDirectory.getParentFile().getName()),
								wikiDirectory.getName()));
					}
					// The root dir changes only after every file has moved. A failure midway
					// leaves the old root dir in place, with the status MOVE_FAILED.
					downloadedMap.setRootDir(targetRootDir);
				}
			} catch (IOException e) {
				Logger.e("MapManageBinder.move", "Move of map " + downloadedMap.getMapId() + " failed", e);
				status = DownloadedMap.Status.MOVE_FAILED;
			}

			// Only a renderable status is checked again by MapManager, and its returned status is
			// then used; MOVE_FAILED skips this step.
			if (status.isRenderable()) {
				status = mapManager.createOrUpdateDownloadedMap(downloadedMap, null, status).getStatus();
			}
			setStatus(downloadedMap, status);
			MapRendererGlue.getInstance(CityMaps2GoApplication.get()).addMaps();
		}

		/**
		 * Every status change is set, stored and broadcast, in that order.
		 */
		private static void setStatus(DownloadedMap downloadedMap, DownloadedMap.Status status) {
			downloadedMap.setStatus(status);
			downloadedMap.persist(CityMaps2GoApplication.get().getContentResolver());
			downloadedMap.sendChangeBroadcast(getLocalBroadcastManager());
		}

		private static LocalBroadcastManager getLocalBroadcastManager() {
			return LocalBroadcastManager.getInstance(CityMaps2GoApplication.get());
		}
	}

	/** Moves a file, or a directory with all it holds, also to another file system. */
	private static void moveFile(File source, File target) throws IOException {
		// listFiles is null for a plain file, which Files.move places at the target, replacing any
		// file there and copying across file systems. A directory is moved child by child, then
		// created at the target even when empty, then deleted; the delete fails if anything is
		// left in it.
		File[] children = source.listFiles();
		if (children == null) {
			Files.createDirectories(target.getParentFile().toPath());
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		for (File child : children) {
			moveFile(child, new File(target, child.getName()));
		}
		Files.createDirectories(target.toPath());
		if (!source.delete())
			throw new IOException("Cannot delete " + source);
	}

	/**
	 * Fetches url into target; stops with an InterruptedIOException once cancelled is set. Target
	 * is gone when this fails.
	 */
	public static void downloadFile(String url, File target, AtomicBoolean cancelled) throws IOException {
		// Any response code other than 200 fails.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				copy(in, out, cancelled);
			}
		} catch (IOException e) {
			// A partly written target is removed on any failure, cancellation included, before the
			// exception is passed on.
			FileHelper.delete(target);
			throw e;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Each entry is written under directory by its name, over any file already there; an archive
	 * with no entries is rejected.
	 */
	private static void unzip(File archive, File directory) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
			ZipEntry entry;
			boolean empty = true;
			while ((entry = zip.getNextEntry()) != null) {
				empty = false;
				File file = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(file.toPath());
					continue;
				}
				Files.createDirectories(file.getParentFile().toPath());
				try (OutputStream out = new FileOutputStream(file)) {
					copy(zip, out, null);
				}
			}
			if (empty)
				throw new IOException("Not a map archive: " + archive);
		}
	}

	private static void copy(InputStream in, OutputStream out, AtomicBoolean cancelled) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			// Checked after each read and before the write, so a cancel drops the chunk just read.
			// A null flag, which unzip passes, never cancels.
			if (cancelled != null && cancelled.get())
				throw new InterruptedIOException("Cancelled");
			out.write(buffer, 0, read);
		}
	}
}
