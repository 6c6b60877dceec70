package com.elbedor.android.lib.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.service.MapManageService;

import java.io.File;
import java.io.IOException;

import renderer.MapRenderer;

/**
 * Hands the renderable downloaded maps to the renderer. The renderer is initialized with the style
 * file, fetched first when absent, once MapManager is up; then BROADCAST_RENDERER_INITIALIZED is
 * sent, upon which MapManager calls {@link #addMaps()}. On BROADCAST_RENDERABLE_MAPS_CHANGED the
 * renderer follows the renderable maps, or, not initialized yet, is tried again.
 */
public class MapRendererGlue {

	/**
	 * Created on first use and kept for the life of the process.
	 */
	private static MapRendererGlue instance;

	private final Context context;
	private final MapRenderer renderer = new MapRenderer();
	/** The map file handed to the renderer, by map id. */
	private final SparseArray<File> addedMaps = new SparseArray<>();
	/**
	 * A lock apart from the object's monitor, so a slow style download does not hold up addMaps or
	 * removeMapFromRenderer.
	 */
	private final Object styleLock = new Object();

	private MapRendererGlue(Context context) {
		this.context = context;
		// Posted: MapManager creates the glue in its constructor and is only there once that returns.
		new Handler(Looper.getMainLooper()).post(this::startInitialization);
		// Registered with the application context for as long as the singleton lives.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// LocalBroadcastManager delivers on the main thread, so this takes the object's
				// lock there.
				if (renderer.isInitialized())
					followRenderableMaps();
				else
					startInitialization();
			}
		}, new IntentFilter(MapManager.BROADCAST_RENDERABLE_MAPS_CHANGED));
	}

	/** On the main thread: initializes the renderer on a thread of its own. */
	private void startInitialization() {
		// The style file and URI are read on the main thread, and the download and initialization
		// run off it. A failed try is repeated only on the next BROADCAST_RENDERABLE_MAPS_CHANGED.
		MapManager mapManager = MapManager.getInstance();
		File styleFile = mapManager.getRendererStyleFile();
		String styleUri = mapManager.getRendererStyleUri().toString();
		new Thread(() -> initializeRenderer(styleFile, styleUri), "renderer-init").start();
	}

	/**
	 * Synchronized so that two first callers still share one instance.
	 */
	public static synchronized MapRendererGlue getInstance(Context context) {
		if (instance == null)
			instance = new MapRendererGlue(context.getApplicationContext());
		return instance;
	}

	private void initializeRenderer(File styleFile, String styleUri) {
		// One try at a time: a failed fetch deletes the style file that another may be writing.
		synchronized (styleLock) {
			try {
				// A null style file means MapManager has no directory to put the style file in.
				if (styleFile == null)
					throw new IOException("No style directory");
				if (!styleFile.isFile())
					MapManageService.downloadFile(styleUri, styleFile, null);
				renderer.initialize(styleFile);
			} catch (IOException e) {
				Logger.e("MapRendererGlue.initializeRenderer", "Renderer not initialized", e);
				return;
			}
		}
		// Sent outside the lock and only after initialize succeeded.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MapManager.BROADCAST_RENDERER_INITIALIZED));
	}

	/** Hands every renderable downloaded map that the renderer does not hold yet to it. */
	public synchronized void addMaps() {
		// Before initialization nothing is handed over. The initialized broadcast leads to this
		// being called again.
		if (!renderer.isInitialized())
			return;

		for (DownloadedMap downloadedMap : MapManager.getInstance().getRenderableDownloadedMaps()) {
			File ulmdbFile = downloadedMap.getUlmdbFile();
			// Skips maps that have no file, and a file the renderer already holds for that id. A
			// map whose file changed is added again.
			if (ulmdbFile == null || ulmdbFile.equals(addedMaps.get(downloadedMap.getMapId())))
				continue;
			try {
				renderer.addMap(ulmdbFile);
				// Recorded only after addMap succeeded, so a map that failed is tried again on the
				// next call.
				addedMaps.put(downloadedMap.getMapId(), ulmdbFile);
			} catch (IOException e) {
				Logger.e("MapRendererGlue.addMaps", "Could not add map " + downloadedMap.getMapId(), e);
			}
		}
	}

	/** Takes back the maps that are no longer renderable, and hands over those the renderer lacks. */
	private synchronized void followRenderableMaps() {
		// Runs backwards so that removeAt does not shift entries not yet visited.
		for (int i = addedMaps.size() - 1; i >= 0; i--) {
			if (MapManager.getInstance().getRenderableDownloadedMap(addedMaps.keyAt(i)) == null) {
				renderer.removeMap(addedMaps.valueAt(i));
				addedMaps.removeAt(i);
			}
		}
		addMaps();
	}

	/**
	 * Does nothing for a map the renderer does not hold.
	 */
	public synchronized void removeMapFromRenderer(DownloadedMap downloadedMap) {
		File ulmdbFile = addedMaps.get(downloadedMap.getMapId());
		if (ulmdbFile != null) {
			renderer.removeMap(ulmdbFile);
			addedMaps.remove(downloadedMap.getMapId());
		}
	}

	public synchronized MapRenderer getRenderer() {
		return renderer;
	}
}
