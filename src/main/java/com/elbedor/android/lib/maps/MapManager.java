/*
 * Keeps track of the app's offline maps. It holds a cache of downloaded-map records, guarded by a
 * lock and loaded on first use from a content provider, and it broadcasts locally whenever a map
 * becomes or stops being installed, renderable or displayable. It also queries the catalogue of
 * available maps through a content provider and a local search index. It picks where map files
 * live and hands downloads and moves to a background service. Service work goes through
 * runOnService, which queues runnables until the binder arrives and unbinds once the service's
 * task counter falls back to zero. The single instance is built by getInstance; its constructor
 * resolves the maps root, registers receivers and runs the bucket-version migration, so building
 * it does disk and index work.
 */
package com.elbedor.android.lib.maps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.algolia.search.Hit;
import com.algolia.search.Index;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.AvailableMapIdIndexable;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.Category;
import com.elbedor.android.lib.maps.model.Continent;
import com.elbedor.android.lib.maps.model.Country;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.MapCoversMap;
import com.elbedor.android.lib.maps.model.Shape;
import com.elbedor.android.lib.maps.model.State;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.wkb.MultiPolygon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Most downloaded-map queries below share one in-memory cache, filled in one pass by
 * loadDownloadedMaps. Each record it holds is the same object that the broadcast receivers and the
 * service callbacks update later.
 */
public class MapManager {

	/**
	 * The name is used twice: appended to the remote download base URI by getRendererStyleUri, and
	 * resolved inside the versioned style directory by getRendererStyleFile.
	 */
	private static final String RENDERER_STYLE_FILE_NAME = "style.db";
	public static final String WIKI_CSS_FILE_NAME = "article.css";
	/**
	 * A relative path, www/article.css, that is not resolved against any directory here.
	 */
	public static final File ASSETS_WIKI_CSS_FILE = new File("www",WIKI_CSS_FILE_NAME);

	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static MapManager instance = null;

	private final ContentResolver cr;
	private final PreferenceHelper preferenceHelper;
	private final LocalBroadcastManager localBroadcastManager;
	/**
	 * A single worker thread. It also runs the map substitution AsyncTask, so that work is
	 * serialised with anything else callers submit here.
	 */
	private final ExecutorService mapExecutorService;

	/**
	 * Guards downloadedMapsById and downloadedMapsStatusCache. Both stay null until the first
	 * loadDownloadedMaps.
	 */
	private final Object downloadedMapsLock = new Object();
	/**
	 * While this is null the cache is not loaded. Most readers load it on demand;
	 * getDownloadedMap(id, false) returns null instead.
	 */
	private SparseArray<DownloadedMap> downloadedMapsById;
	/**
	 * The last status seen for each map id. updateStatusCache compares against it to detect when
	 * one of the three category flags flips.
	 */
	private SparseArray<DownloadedMap.Status> downloadedMapsStatusCache;
	/**
	 * Lazily cached by getRendererStyleFile and reset by setStorageLocation.
	 */
	private File rendererStyleFile;

	private final MapRendererGlue rendererGlue;

	/**
	 * Fixed to the external files directory at construction, so the style file does not follow the
	 * user's choice of map storage.
	 */
	private final File styleRootDir;
	/**
	 * Taken from the stored preference or from the fallback chain in the constructor.
	 * setStorageLocation replaces it at runtime.
	 */
	private File mapsRootDir;
	private File downloadedMapsDirectory;

	/**
	 * A sentinel returned by the free-download counters in place of a count.
	 */
	public static final int UNLIMITED_DOWNLOADS = -1;
	public static final int NUM_EXTRA_MAP_DOWNLOADS_FOR_PRE_10_1_USERS = 3;

	/**
	 * These three actions are sent only by updateStatusCache, and only when a map enters or leaves
	 * the matching category.
	 */
	public static final String BROADCAST_INSTALLED_MAPS_CHANGED = "installedMapsChanged";
	public static final String BROADCAST_RENDERABLE_MAPS_CHANGED = "renderableMapsChanged";
	public static final String BROADCAST_UIDISPLAYABLE_MAPS_CHANGED = "uiDisplayableMapsChanged";
	public static final String BROADCAST_RENDERER_INITIALIZED = "rendererInitialized";

	/**
	 * Guards lastMapSubstitutionTask, so that starting a new substitution run and clearing the
	 * finished one do not interleave.
	 */
	private final Object mapSubstitutionLock = new Object();
	private MapSubstitutionAsyncTask lastMapSubstitutionTask;
	/**
	 * Can stay null if the index cannot be opened even after a forced rebuild.
	 * searchForAvailableMaps then returns an empty list.
	 */
	private Index<AvailableMapIdIndexable> availableMapsIndex;

	/**
	 * Guards serviceBinder, serviceConnection, serviceRunnableQueue and serviceNumActiveTasks. It
	 * is a plain monitor, so a holder can reenter it through the listener below.
	 */
	private final Object serviceLock = new Object();
	private MapManageService.MapManageBinder serviceBinder = null;
	private ServiceConnection serviceConnection = null;
	/**
	 * Runnables submitted while no binder is present. onServiceConnected runs them in submission
	 * order, then removes them.
	 */
	private List<Runnable> serviceRunnableQueue = new LinkedList<Runnable>();
	/**
	 * Tasks the service has reported started but not yet finished. When it drops back to zero, the
	 * service is unbound.
	 */
	private int serviceNumActiveTasks = 0;
	/**
	 * Passed to the service with every download and move. Cancel requests do not pass it, so they
	 * do not touch the counter.
	 */
	private final MapManageService.MapManageBinder.TaskFinishedListener serviceListener = new MapManageService.MapManageBinder.TaskFinishedListener() {
		@Override
		public void onTaskStarted() {
			synchronized (serviceLock) {
				serviceNumActiveTasks++;
			}
		}

		@Override
		public void onTaskFinished() {
			synchronized (serviceLock) {
				// Example: two downloads start and the counter goes 0→1→2. The first finish brings
				// it to 1 and the second to 0, and only then is the binding released.
				if (--serviceNumActiveTasks == 0) {

					// No tasks left: unbind as we don't need the service anymore.
					Context context = CityMaps2GoApplication.get().getApplicationContext();

					context.unbindService(serviceConnection);

					// Clearing both fields makes the next runOnService queue its work and bind a
					// fresh connection.
					serviceBinder = null;
					serviceConnection = null;

					Logger.d("MapManager.onTaskFinished()", "unbinding service");
				}
			}
		}
	};

	/**
	 * Order matters here. mapsRootDir must be set before the migration at the end, which builds
	 * the legacy directory under it. The receivers registered here may fire at any time
	 * afterwards.
	 */
	private MapManager() {
		Context context = CityMaps2GoApplication.get().getApplicationContext();

		cr = context.getContentResolver();
		preferenceHelper = PreferenceHelper.getInstance(context);
		this.styleRootDir = context.getExternalFilesDir(null);

		{
			// A stored root wins without any check that the directory still exists. The fallbacks
			// below are tried only when no root was ever stored.
			String mapRootDir = preferenceHelper.getMapRootDirectory();
			if (mapRootDir != null) {
				mapsRootDir = new File(mapRootDir);
			} else {
				// The fallback chain: the canonical external files directory, then the canonical
				// internal files directory. A null directory, an IOException or a
				// NullPointerException moves on to the next step.
				try {
					File externalDirectory = context.getExternalFilesDir(null);
					if (externalDirectory != null) {
						externalDirectory = externalDirectory.getCanonicalFile();
					}
					mapsRootDir = externalDirectory;
				} catch (IOException | NullPointerException e) {
					mapsRootDir = null;
				}
				if (mapsRootDir == null) {
					try {
						File internalDir = context.getFilesDir();
						if (internalDir != null) {
							internalDir = internalDir.getCanonicalFile();
						}
						mapsRootDir = internalDir;
					} catch (IOException | NullPointerException e) {
						mapsRootDir = null;
					}
					if (mapsRootDir == null) {
						// The instance is never assigned when this throws, so getInstance rethrows
						// it on every call.
						throw new IllegalArgumentException("MapManager cannot be initialized as we coudln't find a mapsRootDir");
					}
				}
			}
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		rendererGlue = MapRendererGlue.getInstance(context);

		// The index is first updated normally. If it still cannot be opened, a forced rebuild (the
		// true argument) is tried once more before giving up.
		OfflineAlgoliaManager offlineAlgoliaManager = OfflineAlgoliaManager.getInstance();
		offlineAlgoliaManager.updateAvailableMapsIndex(context);
		availableMapsIndex = offlineAlgoliaManager.getAvailableMapsIndex(context);
		if (availableMapsIndex == null) {
			Logger.e("MapManager.MapManager", "Could not open Algolia Index");
			offlineAlgoliaManager.updateAvailableMapsIndex(context, true);
			availableMapsIndex = offlineAlgoliaManager.getAvailableMapsIndex(context);
		}


		/*
		 * State of the background service used for downloading and moving maps
		 */
		{
			// Resets the service state to unbound with an empty queue and a zero counter, matching
			// what runOnService expects on its first call.
			serviceBinder = null;
			serviceConnection = null;

			serviceRunnableQueue = new LinkedList<>();
			serviceNumActiveTasks = 0;
		}

		// One core thread and one maximum thread over a queue of 1000 slots. Once 1000 tasks are
		// waiting, CallerRunsPolicy runs the next task on the submitting thread instead of
		// rejecting it.
		mapExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(1000), new NamedThreadFactory("map-worker-%1$d"),
				new ThreadPoolExecutor.CallerRunsPolicy());


		/*
		 * Keep the status cache up to date when maps have changed and add maps once the renderer is initialized
		 */
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("downloadedMapChanged");
			intentFilter.addAction(BROADCAST_RENDERER_INITIALIZED);

			localBroadcastManager.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null)
						return;

					String action = intent.getAction();
					if (action == null)
						return;

					switch (action) {
						case "downloadedMapChanged": {
								// A missing extra reads as map id 0. allowLoad is false, so a
								// broadcast never triggers the full cache load from this receiver.
								// A map that is not cached is simply ignored.
								int mapId = intent.getIntExtra("map_id", 0);
								DownloadedMap downloadedMap = MapManager.this.getDownloadedMap(mapId, false);
								if (downloadedMap != null) {
									updateStatusCache(downloadedMap);
								}
							}
							break;

						case BROADCAST_RENDERER_INITIALIZED:
							// Once the renderer reports it is ready, the maps are handed to it
							// through the glue.
							rendererGlue.addMaps();
							break;
					}
				}
			}, intentFilter);
		}

		{
			/*
			 * Re-check the downloaded maps after every media mount/unmount event in the system.
			 */
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI as their data. An IntentFilter with actions but
			// no data scheme would not match them.
			intentFilter.addDataScheme("file");

			// Registered on the system context rather than the local broadcast manager, because
			// media events come from the platform.
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null)
						return;

					String action = intent.getAction();
					if (action == null)
						return;

					switch (action) {
						case Intent.ACTION_MEDIA_BAD_REMOVAL:
						case Intent.ACTION_MEDIA_EJECT:
						case Intent.ACTION_MEDIA_MOUNTED:
						case Intent.ACTION_MEDIA_NOFS:
						case Intent.ACTION_MEDIA_REMOVED:
						case Intent.ACTION_MEDIA_UNMOUNTABLE:
						case Intent.ACTION_MEDIA_UNMOUNTED:
							Logger.d("MapManager.MediaBroadcastReceiver", "Received Media action: " + action);

							// Runs on each UI-displayable map. Transient statuses are left alone
							// because an operation is still working on that map.
							for (DownloadedMap downloadedMap : MapManager.this.getUIDisplayableDownloadedMaps()) {
								DownloadedMap.Status status = downloadedMap.getStatus();
								if (status.isTransient())
									continue;

								// Files present but marked missing: the status goes back to
								// DOWNLOADED_UPTODATE and is persisted and broadcast. Files absent
								// on a renderable map: detectedMapFilesMissing chooses the missing
								// status. Every other combination is left unchanged.
								if (downloadedMap.filesExist()) {
									if (status != DownloadedMap.Status.MEDIA_MISSING && status != DownloadedMap.Status.UNEXPECTEDLY_MISSING)
										continue;

									Logger.d("MapManager.MediaBroadcastReceiver", "Map " + downloadedMap.getMapId() + " has files but is marked as missing: will be retried");
									downloadedMap.setStatus(DownloadedMap.Status.DOWNLOADED_UPTODATE);
									downloadedMap.persist(MapManager.this.cr);
									downloadedMap.sendChangeBroadcast(localBroadcastManager);
								} else if (status.isRenderable()) {
									Logger.d("MapManager.MediaBroadcastReceiver", "Map " + downloadedMap.getMapId() + " has no files but is marked as renderable: will be marked missing");
									MapManager.this.detectedMapFilesMissing(downloadedMap);
								}
							}
					}
				}
			}, intentFilter);
		}

		/*
		 * Check if the current map version is newer than what is in the preference,
		 * if so, do updates that need to be processed
		 */
		{
			// The migration runs only when the stored bucket version is older than the built one.
			// The preference is written afterwards, so a crash during the migration repeats it on
			// the next start.
			int currentMapDownloadBucketVersion = ElbedorBuildConfig.getMapDownloadBucketVersion();
			int preferenceMapDownloadBucketVersion = preferenceHelper.getMapDownloadBucketVersion();

			if (preferenceMapDownloadBucketVersion < currentMapDownloadBucketVersion) {
				migrateMapDownloadBucketVersion(preferenceMapDownloadBucketVersion, currentMapDownloadBucketVersion);

				// Now set preference as we have handled this version
				preferenceHelper.setMapDownloadBucketVersion(currentMapDownloadBucketVersion);
			}
		}
	}

	/**
	 * Builds the manager on first use. Construction needs the application singleton to be ready,
	 * because the constructor reads its context.
	 */
	public static MapManager getInstance() {
		if (instance == null)
			instance = new MapManager();

		return instance;
	}

	public ExecutorService getMapExecutorService() {
		return mapExecutorService;
	}


	/*
	 * Handling communication with maps service
	 */

	private ServiceConnection startService() {
		// Created for each bind. The callbacks run under serviceLock so they cannot interleave
		// with runOnService adding to the queue.
		ServiceConnection serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				synchronized (serviceLock) {
					if (service instanceof MapManageService.MapManageBinder) {
						MapManager.this.serviceBinder = (MapManageService.MapManageBinder) service;

						// With the binder in place, each queued runnable can call serviceBinder
						// directly. They run in the order they were queued.
						for (Iterator<Runnable> iterator = serviceRunnableQueue.iterator(); iterator.hasNext(); ) {
							Runnable runnable = iterator.next();
							runnable.run();
							iterator.remove();
						}
					} else {
						// A binder of the wrong type cannot take the queued work, so the work is
						// dropped. Raising the counter once for each queued item and lowering it
						// again drives it to zero. onTaskFinished then unbinds and clears the
						// connection. Example: with 3 items the counter goes 0→3→0, and it unbinds
						// at the last step. An empty queue leaves the binding in place.
						for (Iterator<Runnable> iterator = serviceRunnableQueue.iterator(); iterator.hasNext(); ) {
							iterator.next();
							serviceListener.onTaskStarted();
						}
						for (Iterator<Runnable> iterator = serviceRunnableQueue.iterator(); iterator.hasNext(); ) {
							iterator.next();
							serviceListener.onTaskFinished();
						}
						serviceRunnableQueue.clear();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// The service's process died: its binding is released and the task count reset, so
				// the next runOnService binds a fresh connection rather than waiting on a dead one.
				// A connection unbound already is not the current one, and stays as it is.
				synchronized (serviceLock) {
					if (MapManager.this.serviceConnection != this) {
						return;
					}
					CityMaps2GoApplication.get().getApplicationContext().unbindService(this);
					MapManager.this.serviceBinder = null;
					MapManager.this.serviceConnection = null;
					MapManager.this.serviceNumActiveTasks = 0;
				}
			}
		};

		Context context = CityMaps2GoApplication.get().getApplicationContext();
		Intent intent = new Intent(context, MapManageService.class);
		// BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
		// onServiceConnected, so the caller gets the connection before any queued work has run.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		return serviceConnection;
    }


	/**
	 * The runnable is dropped silently outside the app's main process. With a binder it runs at
	 * once on the caller's thread, still under serviceLock. Without one it is queued, and a bind
	 * starts only if none is already pending.
	 */
	private void runOnService(Runnable runnable) {
		synchronized (serviceLock) {
			if (!ElbedorRuntimeHelper.isMainProcess()) {
				return;
			}

			if (this.serviceBinder != null) {
				runnable.run();
			} else {
				this.serviceRunnableQueue.add(runnable);
				if (this.serviceConnection == null) {
					this.serviceConnection = startService();
				}
			}
		}
    }

    private void serviceDownloadMap(final int mapId, final boolean withWiki, final boolean withMap, final String mapDiscoverChannel, final String mapPaywallStatus) {
		runOnService(new Runnable() {
			@Override
			public void run() {
				// serviceBinder is read when the runnable runs, not when it is created, so a
				// queued download uses the binder that arrives later.
				serviceBinder.downloadMap(mapId, withWiki, withMap, mapDiscoverChannel, mapPaywallStatus, serviceListener);
			}
		});
	}

	/**
	 * Goes through the same queue. If no binding exists, a cancel alone starts one.
	 */
	void serviceCancelDownload(final int mapId) {
		runOnService(new Runnable() {
			@Override
			public void run() {
				serviceBinder.cancelDownload(mapId);
			}
		});
    }

	private void serviceMoveMap(final int mapId, final File targetRootDir) {
		runOnService(new Runnable() {
			@Override
			public void run() {
				// targetRootDir is the root captured at request time. A later change of storage
				// location issues its own moves.
				serviceBinder.moveMap(mapId, targetRootDir, serviceListener);
			}
		});
    }


	/*
	 * Downloaded map storage/directory handling
	 */

	private File getLegacyDownloadedMapsDirectory() {
		// The unversioned legacy directory directly under mapsRootDir. Only the bucket-version
		// migration uses it, and calling this creates the directory if it is absent.
		File directory = new File(mapsRootDir, "maps");

		// A plain file in the way is deleted so the directory can be created. If the delete fails,
		// the result is null.
		if (directory.exists() && directory.isFile())
			if (!directory.delete())
				return null;

		if (!directory.exists())
			if (!directory.mkdirs())
				return null;

		// Writability probe: a canary file is created and deleted. A failure at any step is
		// logged, reported to tracking and turns into a null result.
		File canary = new File(directory, ".canary");
		try {
			if (canary.exists())
				if (!canary.delete())
					throw new IOException("Canary file existed and could not be deleted");

			if (!canary.createNewFile())
				throw new IOException("Canary file could not be created");

			if (!canary.delete())
				throw new IOException("Canary file could not be deleted");
		} catch (IOException e) {
			Logger.e("MapManager.getDownloadedMapsDirectory", "Canary file exception", e);
			TrackingManager.getInstance().logException(e);
			return null;
		}

		return directory;
    }

	/**
	 * The versioned directory rootDir/maps/v<n>. Example: root /r with version 12 gives
	 * /r/maps/v12. It is synchronized on the manager, so concurrent callers cannot race on
	 * creating it.
	 */
	public synchronized File getDownloadedMapsDirectory(File rootDir, int mapDownloadBucketVersion) {
		File directory = new File(new File(rootDir, "maps"), "v" + mapDownloadBucketVersion);

		if (directory.exists() && directory.isFile())
			if (!directory.delete())
				return null;

		if (!directory.exists())
			if (!directory.mkdirs())
				return null;

		File canary = new File(directory, ".canary");
		try {
			if (canary.exists())
				if (!canary.delete())
					throw new IOException("Canary file existed and could not be deleted");

			if (!canary.createNewFile())
				throw new IOException("Canary file could not be created");

			if (!canary.delete())
				throw new IOException("Canary file could not be deleted");
		} catch (IOException e) {
			Logger.e("MapManager.getDownloadedMapsDirectory", "Canary file exception: " + canary.getAbsolutePath(), e);
			TrackingManager.getInstance().logException(e);
			return null;
		}

		return directory;
	}

	public File getMapsRootDir() {
		return mapsRootDir;
	}

	/**
	 * True when the platform reports more than one external files directory, or when the single
	 * one differs canonically from mapsRootDir, for example when maps sit in internal storage. An
	 * empty array or an IOException gives false.
	 */
	public boolean supportsMultipleStorageLocations(Context context) {
		boolean supportsMultipleMapLocations = false;

		try {
			String canonicalRoot = mapsRootDir.getCanonicalPath();

			File[] externalFileDirs = context.getExternalFilesDirs(null);

			if (externalFileDirs.length > 1) {
				supportsMultipleMapLocations = true;
			} else if (externalFileDirs.length > 0 && externalFileDirs[0] != null) {
				String canonicalFile = externalFileDirs[0].getCanonicalPath();
				supportsMultipleMapLocations = !canonicalRoot.equals(canonicalFile);
			}
		} catch (IOException e) {
			Logger.e("MapManager.supportsMultipleStorageLocations()", e);
		}

		return supportsMultipleMapLocations;
	}

	/**
	 * A Parcelable snapshot of one candidate root directory. Free space is measured once, when the
	 * object is constructed, and is never refreshed.
	 */
	public static class StorageLocation implements Parcelable {
		private File directory;

		private boolean selected;

		private boolean available;
		private long bytesAvailable;
		private long bytesNeeded;

		@SuppressWarnings("WeakerAccess")
		public static final Creator<StorageLocation> CREATOR = new Creator<StorageLocation>() {
			@Override
			public StorageLocation createFromParcel(Parcel parcel) {
				// A null parcel gives null instead of an instance.
				return parcel == null ? null : new StorageLocation(parcel);
			}

			@Override
			public StorageLocation[] newArray(int size) {
				return new StorageLocation[size];
			}
		};

		/**
		 * The read order must match writeToParcel exactly: path string, selected byte, available
		 * byte, free bytes, needed bytes.
		 */
		@SuppressWarnings("ConstantConditions")
		private StorageLocation(Parcel parcel) {
			directory = new File(parcel.readString());
			selected = parcel.readByte() == 1;
			available = parcel.readByte() == 1;
			bytesAvailable = parcel.readLong();
			bytesNeeded = parcel.readLong();
		}

		/**
		 * If the free-space lookup throws IllegalArgumentException, the location is forced
		 * unavailable and bytesAvailable keeps its default of 0.
		 */
		private StorageLocation(File directory, boolean selected, boolean available, long bytesNeeded) {
			this.directory = directory;
			this.selected = selected;
			this.available = available;

			try {
				bytesAvailable = FileHelper.getFilesystemAvailableBytes(directory);
			} catch (IllegalArgumentException e) {
				Logger.e("MapManager.StorageLocation()", "cannot stat file " + directory, e);
				this.available = false;
			}
			this.bytesNeeded = bytesNeeded;
		}

		public File getDirectory() {
			return directory;
		}

		public boolean isSelected() {
			return selected;
		}

		public boolean isAvailable() {
			return available;
		}

		/**
		 * Uses a strict comparison. Example: with 500 bytes needed and 500 available, the location
		 * is not selectable.
		 */
		public boolean isSelectable() {
			return available && bytesNeeded < bytesAvailable;
		}

		public long getBytesNeeded() {
			return bytesNeeded;
		}

		/**
		 * Picks the external label only when some ancestor of the directory is reported removable.
		 * A non-removable volume, or one no ancestor resolves for, is labelled internal.
		 */
		public String getShortName(Context context) {
			return context.getString(MapManager.isExternalStorageRemovable(directory)
					? R.string.storage_name_external
					: R.string.storage_name_internal);
		}

		/**
		 * Free space is appended only for available locations. For unavailable ones bytesAvailable
		 * may be the unmeasured 0.
		 */
		public String getDisplayableName(Context context) {
			String shortName = getShortName(context);

			if (available) {
				String availableBytesDisplay = StringHelper.formatFileSize(bytesAvailable);
				return context.getString(R.string.storage_selector_dialog_location_name_pattern,
						shortName, availableBytesDisplay);
			} else {
				return shortName;
			}
		}

		/**
		 * Returns null when the location has no problem to report. The unavailable message takes
		 * priority over the space message.
		 */
		public String getStatusText(Context context) {
			if (!available) {
				return context.getString(R.string.storage_selector_dialog_media_unavailable);
			} else if (bytesNeeded > bytesAvailable) {
				return context.getString(R.string.storage_selector_dialog_insufficient_space);
			} else {
				return null;
			}
		}

        @Override
        public String toString() {
            return "StorageLocation{" +
                    "directory=" + directory +
                    ", selected=" + selected +
                    ", available=" + available +
                    ", bytesAvailable=" + bytesAvailable +
                    ", bytesNeeded=" + bytesNeeded +
                    '}';
        }

        @Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// Written as an absolute path, so the reading constructor rebuilds an equal File.
			parcel.writeString(directory.getAbsolutePath());
			parcel.writeByte((byte) (selected ? 1 : 0));
			parcel.writeByte((byte) (available ? 1 : 0));
			parcel.writeLong(bytesAvailable);
			parcel.writeLong(bytesNeeded);
		}
	}

	/**
	 * Builds one entry for each external files directory. Its bytesNeeded is the total on-disk
	 * size of the UI-displayable maps not already rooted there, which is what moving everything
	 * there would take. Example: map A of 100 MB on dir1 and map B of 50 MB on dir2 give dir1 a
	 * need of 50 MB and dir2 a need of 100 MB. Any IOException gives an empty list.
	 */
	public List<StorageLocation> getStorageLocations(Context context) {
		try {
			Collection<DownloadedMap> existingDownloadedMaps = getUIDisplayableDownloadedMaps();

			SparseArray<Long> mapSizeByMapId = new SparseArray<>();
			SparseArray<String> mapRootDirCanonicalPathByMapId = new SparseArray<>();
			for (DownloadedMap downloadedMap : existingDownloadedMaps) {
				// Sizes and canonical paths are computed once per map, so the loops below over
				// every directory repeat no disk work.
				mapSizeByMapId.put(downloadedMap.getMapId(), downloadedMap.getTotalSizeOnDisk());
				mapRootDirCanonicalPathByMapId.put(downloadedMap.getMapId(), downloadedMap
						.getRootDir()
						.getCanonicalPath());
			}

			String currentMapsRootDirCanonicalPath = mapsRootDir.getCanonicalPath();

			File[] externalFileDirs = context.getExternalFilesDirs(null);

			List<StorageLocation> storageLocations = new ArrayList<>(externalFileDirs.length);

			boolean foundCurrent = false;
			for (File externalFileDir : externalFileDirs) {
				// Null entries stand for volumes that are not currently usable, and they are left
				// out.
				if (externalFileDir == null)
					continue;

				String externalFileDirCanonicalPath = externalFileDir.getCanonicalPath();

				long externalFileDirBytesNeeded = 0;
				for (DownloadedMap existingDownloadedMap : existingDownloadedMaps) {
					String mapRootDirCanonicalPath = mapRootDirCanonicalPathByMapId.get(existingDownloadedMap.getMapId());
					if (mapRootDirCanonicalPath.equals(externalFileDirCanonicalPath))
						continue;

					externalFileDirBytesNeeded += mapSizeByMapId.get(existingDownloadedMap.getMapId());
				}

				// Marks the entry matching the current maps root. foundCurrent records whether the
				// current root appeared among the external directories at all.
				boolean current = currentMapsRootDirCanonicalPath.equals(externalFileDirCanonicalPath);
				foundCurrent |= current;

				storageLocations.add(new StorageLocation(new File(externalFileDirCanonicalPath), current,
						Environment.MEDIA_MOUNTED.equals(getExternalStorageState(externalFileDir)),
						externalFileDirBytesNeeded));
			}

			// When the current root is not one of the external directories, usually the internal
			// files directory, it is added as the selected entry. Its need is computed the same
			// way, against its own path.
			if (!foundCurrent) {
				long mapsRootDirBytesNeeded = 0;
				for (DownloadedMap existingDownloadedMap : existingDownloadedMaps) {
					String mapRootDirCanonicalPath = mapRootDirCanonicalPathByMapId.get(existingDownloadedMap.getMapId());
					if (mapRootDirCanonicalPath.equals(currentMapsRootDirCanonicalPath))
						continue;

					mapsRootDirBytesNeeded += mapSizeByMapId.get(existingDownloadedMap.getMapId());
				}

				// The internal files directory counts as available even though no external mount
				// state applies to it. That covers a root that is not on mounted external storage.
				String internalCanonicalFilesDir = null;
				try {
					File internalFileDir = context.getFilesDir();
					if (internalFileDir != null) {
						internalCanonicalFilesDir = internalFileDir.getCanonicalPath();
                    }
				} catch (IOException | NullPointerException e) {
					internalCanonicalFilesDir = null;
				}

				storageLocations.add(new StorageLocation(mapsRootDir, true,
						Environment.MEDIA_MOUNTED.equals(getExternalStorageState(mapsRootDir))
								|| currentMapsRootDirCanonicalPath.equals(internalCanonicalFilesDir),
                        mapsRootDirBytesNeeded));
			}

			return storageLocations;
		} catch (IOException e) {
			Logger.e("MapManager.getStorageLocations()", e);
		}

		return new ArrayList<>();
	}

	/**
	 * Does nothing if the location is already the selected one. The new root is persisted first,
	 * so moves started below and any later restart both use it.
	 */
	public void setStorageLocation(StorageLocation storageLocation) {
		Logger.d("MapManager.setStorageLocation()", storageLocation.directory.toString());

		if (storageLocation.isSelected())
			return;

		// Update the storage location
		mapsRootDir = storageLocation.directory;
		preferenceHelper.setMapRootDirectory(mapsRootDir.getAbsolutePath());

		// Reset the directory caches
		this.downloadedMapsDirectory = null;
		this.rendererStyleFile = null;
		this.downloadedWikiDirectory = null;

		// Move any already downloaded maps to the new location
		for (DownloadedMap downloadedMap : getUIDisplayableDownloadedMaps()) {
			startMapMove(downloadedMap);
		}
	}

	public synchronized File getDownloadedMapsDirectory() {
		// A null result is not cached, so a later call retries building the directory.
		if (this.downloadedMapsDirectory == null) {
			this.downloadedMapsDirectory = getDownloadedMapsDirectory(mapsRootDir, ElbedorBuildConfig.getMapDownloadBucketVersion());
		}

		return this.downloadedMapsDirectory;
	}

	/**
	 * Uses styleRootDir in place of mapsRootDir, so the style file lands in a maps/v<n> folder
	 * under the external files directory.
	 */
	private File getStyleDirectory(int mapDownloadBucketVersion) {
		return getDownloadedMapsDirectory(styleRootDir, mapDownloadBucketVersion);
	}

	/**
	 * The remote location of the style file: the build's map download base URI with style.db
	 * appended as the last path segment.
	 */
	public Uri getRendererStyleUri() {
		return ElbedorBuildConfig.getMapDownloadBaseUri()
				.buildUpon()
				.appendPath(RENDERER_STYLE_FILE_NAME)
				.build();
    }

	public synchronized File getRendererStyleFile() {
		if (this.rendererStyleFile == null) {
			// Same lazy pattern: a null result, when the style directory could not be prepared, is
			// retried on the next call.
			this.rendererStyleFile = getRendererStyleFile(ElbedorBuildConfig.getMapDownloadBucketVersion());
		}
		return this.rendererStyleFile;
	}

	/**
	 * Null when the versioned style directory could not be created or written.
	 */
	public File getRendererStyleFile(int mapDownloadBucketVersion) {
		File styleDirectory = getStyleDirectory(mapDownloadBucketVersion);
		if (styleDirectory != null) {
			return new File(styleDirectory, RENDERER_STYLE_FILE_NAME);
        } else {
			return null;
		}
    }

	/**
	 * rootDir/wiki, with no bucket version in the path. The same delete-create-canary checks
	 * apply, and any failure gives null.
	 */
	public synchronized File getDownloadedWikiDirectory(File rootDir) {
		File directory = new File(rootDir, "wiki");

		if (directory.exists() && directory.isFile())
			if (!directory.delete())
				return null;

		if (!directory.exists())
			if (!directory.mkdirs())
				return null;

		File canary = new File(directory, ".canary");
		try {
			if (canary.exists())
				if (!canary.delete())
					throw new IOException("Canary file existed and could not be deleted");

			if (!canary.createNewFile())
				throw new IOException("Canary file could not be created");

			if (!canary.delete())
				throw new IOException("Canary file could not be deleted");
		} catch (IOException e) {
			Logger.e("MapManager.getDownloadedWikiDirectory", "Canary file exception: " + canary.getAbsolutePath(), e);
			TrackingManager.getInstance().logException(e);
			return null;
		}

		return directory;
	}

	/**
	 * Lazily cached wiki directory under mapsRootDir, cleared by setStorageLocation.
	 */
	private File downloadedWikiDirectory;
	public synchronized File getDownloadedWikiDirectory() {
		if (this.downloadedWikiDirectory == null) {
			 this.downloadedWikiDirectory = getDownloadedWikiDirectory(mapsRootDir);
		}
		return this.downloadedWikiDirectory;
	}

	/*
	 * Downloaded map handling
	 */

	private void loadDownloadedMaps() {
		synchronized (downloadedMapsLock) {
			downloadedMapsById = new SparseArray<>();
			downloadedMapsStatusCache = new SparseArray<>();
		}

		List<DownloadedMap> mapDownloads = new ArrayList<>();
		List<DownloadedMap> mapsToPersist = new ArrayList<>();

		//let's load the maps from the content provider
		Cursor cursor = cr.query(DownloadedMapsContract.DownloadedMaps.getContentUri(), DownloadedMapsContract.DownloadedMaps.Projection.projection,
				null, null, DownloadedMapsContract.DownloadedMaps.getDefaultSortOrder());

		try {
			if (cursor == null) {
				TrackingManager.getInstance().logException(new IOException("Could not load downloaded maps, Cursor is null!"));
				Logger.e("MapManager.loadDownloadedMaps", "Could not load downloaded maps, Cursor is null!");
				return;
			}

			while (cursor.moveToNext()) {
				DownloadedMap downloadedMap = new DownloadedMap(cursor);

				//looking for maps whose previous installation has been killed / crashed
				switch (downloadedMap.getStatus()) {
					case WAITING_FOR_DOWNLOAD:
					case DOWNLOADING:
					case UNZIPPING:
						//let's mark these items as failed to download
						downloadedMap.setStatus(DownloadedMap.Status.DOWNLOAD_FAILED);
						mapsToPersist.add(downloadedMap);
						break;
					case WAITING_FOR_DELETION:
						//let's finish that deletion
						downloadedMap.setStatus(DownloadedMap.Status.NOT_INSTALLED);
						downloadedMap.deleteFiles(true);
						mapsToPersist.add(downloadedMap);
						break;
					case MEDIA_MISSING:
					case UNEXPECTEDLY_MISSING:
						//let's mark these items as downloaded, the files check below will do the rest
						downloadedMap.setStatus(DownloadedMap.Status.DOWNLOADED_UPTODATE);
						mapsToPersist.add(downloadedMap);
						break;
					case WAITING_FOR_MOVE:
					case MOVING:
						//Mark moves as failed
						downloadedMap.setStatus(DownloadedMap.Status.MOVE_FAILED);
						mapsToPersist.add(downloadedMap);
						break;
				}

				mapDownloads.add(downloadedMap);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		//fill in missing root dirs / bucket versions and remove maps of outdated bucket or map versions
		for (DownloadedMap downloadedMap : mapDownloads) {
			if (downloadedMap.getRootDir() == null) {
				downloadedMap.setRootDir(mapsRootDir);
				mapsToPersist.add(downloadedMap);
			}

			if (downloadedMap.getBucketVersion() == null) {
				downloadedMap.setBucketVersion(ElbedorBuildConfig.getMapDownloadBucketVersion());
				mapsToPersist.add(downloadedMap);
			}

			// Example: a record from bucket version 11 with current version 12 is marked
			// NOT_RENDERABLE_REMOVED, and its files are deleted.
			if (downloadedMap.getBucketVersion() < ElbedorBuildConfig.getMapDownloadBucketVersion()) {
				if (downloadedMap.getStatus() != DownloadedMap.Status.NOT_RENDERABLE_REMOVED) {
					downloadedMap.setStatus(DownloadedMap.Status.NOT_RENDERABLE_REMOVED);
					mapsToPersist.add(downloadedMap);
				}
				downloadedMap.deleteFiles(true);
			}

			// A UI-displayable map with no version, or one below
			// DownloadedMap.MIN_SUPPORTED_VERSION, is treated the same way as an outdated bucket.
			if (downloadedMap.getStatus().isUIDisplayable() && (downloadedMap.getVersion() == null || downloadedMap.getVersion() < DownloadedMap.MIN_SUPPORTED_VERSION)) {
				if (downloadedMap.getStatus() != DownloadedMap.Status.NOT_RENDERABLE_REMOVED) {
					downloadedMap.setStatus(DownloadedMap.Status.NOT_RENDERABLE_REMOVED);
					mapsToPersist.add(downloadedMap);
				}
				downloadedMap.deleteFiles(true);
			}

			// Records that fail the sanity check stay out of the cache and are reported to
			// tracking. They are still persisted below if they were queued.
			if (downloadedMap.isSaneForPersistence()) {
				addDownloadedMap(downloadedMap);
			} else {
				String msg = "Did not add map as it turned insane during loading." + downloadedMap;
				Logger.e("MapManager.loadDownloadedMaps", msg);
				TrackingManager.getInstance().logException(new RuntimeException(msg));
			}
		}
		for (DownloadedMap downloadedMap : mapsToPersist) {
			//we need these updates at any later check
			downloadedMap.persist(cr);
		}

		//now let's move maps located outside the current root and check the others for missing files
		String canonicalRoot = null;
		// If the root's canonical path cannot be read, no map is moved for being elsewhere. Only
		// MOVE_FAILED maps are moved then.
		try {
			canonicalRoot = mapsRootDir.getCanonicalPath();
		} catch (IOException e) {
			Logger.e("MapManager.loadDownloadedMaps()", "cannot get cannonicalRoot", e);
		}

		for (DownloadedMap downloadedMap : mapDownloads) {
			String canonicalFile = null;
			if (canonicalRoot != null) {
				// Log the exception and proceed normally.
				try {
					canonicalFile = downloadedMap.getRootDir().getCanonicalPath();
				} catch (IOException e) {
					Logger.e("MapManager.loadDownloadedMaps()", "cannot get cannonicalRoot", e);
				}
			}

			// A map rooted outside the current root, or whose earlier move failed, is moved
			// through the service. Otherwise a renderable map whose files are gone gets a missing
			// status.
			if ((canonicalFile != null && !canonicalRoot.equals(canonicalFile)) || downloadedMap.getStatus() == DownloadedMap.Status.MOVE_FAILED) {
				startMapMove(downloadedMap);
			} else {
				if (downloadedMap.getStatus().isRenderable() && !downloadedMap.filesExist()) {
					detectedMapFilesMissing(downloadedMap);
				}
			}
		}
	}

	public DownloadedMap getDownloadedMap(int mapId) {
		return getDownloadedMap(mapId, true);
	}

	/**
	 * Loads the cache if needed. It returns null both for unknown ids and for maps in a
	 * non-renderable status.
	 */
	public DownloadedMap getRenderableDownloadedMap(int mapId) {
		DownloadedMap downloadedMap = getDownloadedMap(mapId, true);
		if (downloadedMap != null && downloadedMap.getStatus().isRenderable()) {
			return downloadedMap;
		} else {
			return null;
		}
	}

	/**
	 * With allowLoad false, an unloaded cache gives null without doing the provider query.
	 */
	private DownloadedMap getDownloadedMap(int mapId, boolean allowLoad) {
		synchronized (downloadedMapsLock) {
			if (downloadedMapsById == null) {
				if (allowLoad) {
					loadDownloadedMaps();
				} else {
					return null;
				}
			}

			return downloadedMapsById.get(mapId);
		}
	}

	public interface Filter<T> {
		boolean accept(T object);
	}

	public interface DownloadedMapProcessor {
		void process(DownloadedMap downloadedMap);
	}

	/**
	 * Filters under the lock into a new TreeSet, so the result follows DownloadedMap's natural
	 * ordering. The records in it are the shared cached objects. A null filter accepts every map.
	 */
	public Collection<DownloadedMap> getDownloadedMaps(Filter<DownloadedMap> filter) {
		SortedSet<DownloadedMap> downloadedMaps = new TreeSet<>();

		synchronized (downloadedMapsLock) {
			if (downloadedMapsById == null) {
				loadDownloadedMaps();
			}

			for (int i = 0; i < downloadedMapsById.size(); ++i) {
				DownloadedMap downloadedMap = downloadedMapsById.valueAt(i);
				if (filter == null || filter.accept(downloadedMap))
					downloadedMaps.add(downloadedMap);
            }
		}

		return downloadedMaps;
	}

	public Collection<DownloadedMap> getRenderableDownloadedMaps() {
		return getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus().isRenderable();
			}
		});
	}

	public Collection<DownloadedMap> getInstalledDownloadedMaps() {
		return getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus().isInstalled();
			}
		});
	}

	public Collection<DownloadedMap> getUIDisplayableDownloadedMaps() {
		return getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus().isUIDisplayable();
			}
		});
	}

	private Collection<DownloadedMap> getNotRenderableRemovedDownloadedMaps() {
		return getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus() == DownloadedMap.Status.NOT_RENDERABLE_REMOVED;
			}
		});
	}

	/**
	 * Matches every status other than DOWNLOADED_UPTODATE, including failed, missing and
	 * NOT_INSTALLED records.
	 */
	public Collection<DownloadedMap> getDownloadedNotUpToDateMaps() {
		return getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus() != DownloadedMap.Status.DOWNLOADED_UPTODATE;
			}
		});
	}

	/**
	 * Among maps whose area covers the point and that pass the filter, returns the one with the
	 * nearest starting location. A tie keeps the map that comes first in set order. No match gives
	 * null.
	 */
	public DownloadedMap getDownloadedMapClosestTo(final Filter<DownloadedMap> filter, final GeoPoint latLng) {
		DownloadedMap downloadedMapClosest = null;
		double distanceClosest = Double.MAX_VALUE;

		Collection<DownloadedMap> downloadedMaps = getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.covers(latLng) && (filter == null || filter.accept(object));
			}
		});

		for (DownloadedMap downloadedMap : downloadedMaps) {
			if (downloadedMap == null)
				continue;

			double distance = latLng.distanceToMeters(downloadedMap.getStartingLocation());
			if (distance < distanceClosest) {
				distanceClosest = distance;
				downloadedMapClosest = downloadedMap;
			}
		}

		return downloadedMapClosest;
    }

	public DownloadedMap getUIDisplayableDownloadedMapClosestTo(final GeoPoint latLng) {
		return getDownloadedMapClosestTo(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus().isUIDisplayable();
			}
		}, latLng);
	}

	public DownloadedMap getRenderableDownloadedMapClosestTo(final GeoPoint latLng) {
		return getDownloadedMapClosestTo(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus().isRenderable();
			}
		}, latLng);
	}

	public Collection<DownloadedMap> getRenderableDownloadedMapsAt(final GeoPoint latLng) {
		return getDownloadedMaps(new Filter<DownloadedMap>() {
			@Override
			public boolean accept(DownloadedMap object) {
				return object.getStatus().isRenderable() && object.covers(latLng);
			}
		});
	}

	/**
	 * The processor runs only for a renderable map. The return value tells the caller whether it
	 * ran.
	 */
	public boolean isRenderableDownloadedMap(int mapId, DownloadedMapProcessor processor) {
		DownloadedMap downloadedMap = getRenderableDownloadedMap(mapId);

		if (downloadedMap != null) {
			if (processor != null) {
				processor.process(downloadedMap);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A map with no cached status counts as having been in none of the categories. Example: the
	 * first time an installed, renderable, displayable map is added, all three broadcasts go out.
	 * A change between two statuses with the same flags sends none.
	 */
	private void updateStatusCache(DownloadedMap downloadedMap) {
		synchronized (downloadedMapsLock) {
			DownloadedMap.Status oldStatus = downloadedMapsStatusCache.get(downloadedMap.getMapId());
			downloadedMapsStatusCache.put(downloadedMap.getMapId(), downloadedMap.getStatus());

			if ((oldStatus == null ? false : oldStatus.isInstalled()) != downloadedMap.getStatus().isInstalled()) {
				localBroadcastManager.sendBroadcast(new Intent(BROADCAST_INSTALLED_MAPS_CHANGED));
			}
			if ((oldStatus == null ? false : oldStatus.isRenderable()) != downloadedMap.getStatus().isRenderable()) {
				localBroadcastManager.sendBroadcast(new Intent(BROADCAST_RENDERABLE_MAPS_CHANGED));
			}
			if ((oldStatus == null ? false : oldStatus.isUIDisplayable()) != downloadedMap.getStatus().isUIDisplayable()) {
				localBroadcastManager.sendBroadcast(new Intent(BROADCAST_UIDISPLAYABLE_MAPS_CHANGED));
			}
		}
	}

	/**
	 * Must be called off the main thread, because it may open the map database. It does not
	 * persist the record or add it to the cache; callers do that. A null record is replaced by a
	 * new one.
	 */
	public DownloadedMap createOrUpdateDownloadedMap(DownloadedMap downloadedMap, AvailableMap availableMap, DownloadedMap.Status status) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
		}

		if (downloadedMap == null)
			downloadedMap = new DownloadedMap();

		if (availableMap != null)
			downloadedMap.update(availableMap);

		// Renderable statuses get the current bucket version and UI language stamped on the
		// record. Metadata is then read from the map database, opened read-only.
		if (status.isRenderable()) {
			downloadedMap.update(
					ElbedorBuildConfig.getMapDownloadBucketVersion(),
					DeviceHelper.getCurrentLanguage().getUiLang());

			File mapFile = downloadedMap.getUlmdbFile();
			SQLiteDatabase db = null;
			try {
				// A null file is turned into a NullPointerException so it takes the same
				// missing-files path as a database that cannot be opened.
				if (mapFile == null)
					throw new NullPointerException("ulmdbFile is null");

				db = SQLiteDatabase.openDatabase(mapFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				downloadedMap.update(db);
			} catch (NullPointerException | SQLiteException e) {
				Logger.e("MapManager.addAndUpdateDownloadedMap",
						"Came across map with missing files: " + downloadedMap.getMapId(), e);
				// The requested status is replaced by MEDIA_MISSING or UNEXPECTEDLY_MISSING, which
				// detectedMapFilesMissing has already persisted and broadcast if it changed.
				status = detectedMapFilesMissing(downloadedMap);
			} catch (MapVersionUnsupportedException | SQLException e) {
				Logger.e("MapManager.addAndUpdateDownloadedMap",
						"Came across an unsupported map: " + downloadedMap.getMapId(), e);
				status = DownloadedMap.Status.NOT_RENDERABLE_REMOVED;
				// close the database before its files get deleted
				if (db != null) {
					db.close();
					// Nulling the handle keeps the finally block from closing it a second time.
					db = null;
				}
				downloadedMap.deleteWiki(true);
				downloadedMap.deleteMap(false);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}

		// The final status is set here and may differ from the one requested. Nothing is broadcast
		// at this point.
		downloadedMap.setStatus(status);

		return downloadedMap;
	}

	/**
	 * Insane records are rejected with an exception. A record with an id already cached replaces
	 * the older one. The status cache is updated after the map lock is released, and it takes the
	 * lock again itself.
	 */
	public void addDownloadedMap(DownloadedMap downloadedMap) {
		if (!downloadedMap.isSaneForPersistence()) {
			throw new IllegalArgumentException("Cannot add a map that is not sane!");
		}

		synchronized (downloadedMapsLock) {
			if (downloadedMapsById == null) {
				loadDownloadedMaps();
			}

			downloadedMapsById.put(downloadedMap.getMapId(), downloadedMap);
		}
		updateStatusCache(downloadedMap);
	}

	/**
	 * The platform lookup throws IllegalArgumentException for paths it cannot place on a volume.
	 * The loop walks up parent directories until one is accepted. If none is, the result stays
	 * false.
	 */
	private static boolean isExternalStorageRemovable(File rootDir) {
		boolean removable = false;

		File possibleRootDir = rootDir;
		do {
			try {
				Logger.d("MapManager.isExternalStorageRemovable()", "Trying file " + possibleRootDir.getAbsolutePath());
				removable = Environment.isExternalStorageRemovable(possibleRootDir);
				Logger.d("MapManager.isExternalStorageRemovable()", "File " + possibleRootDir.getAbsolutePath() + " removable: " + removable);
				break;
			} catch (IllegalArgumentException e) {
				Logger.d("MapManager.isExternalStorageRemovable()", "File " + possibleRootDir.getAbsolutePath() + " exception: ", e);
				possibleRootDir = possibleRootDir.getParentFile();
			}
		} while (possibleRootDir != null);

		return removable;
	}

	/**
	 * Walks up the parents in the same way. If no ancestor is accepted, the state stays
	 * MEDIA_UNKNOWN.
	 */
	private static String getExternalStorageState(File rootDir) {
		String storageState = Environment.MEDIA_UNKNOWN;

		File possibleRootDir = rootDir;
		do {
			try {
				Logger.d("MapManager.getExternalStorageState()", "Trying file " + possibleRootDir.getAbsolutePath());
				storageState = Environment.getExternalStorageState(possibleRootDir);
				Logger.d("MapManager.getExternalStorageState()", "File " + possibleRootDir.getAbsolutePath() + " state: " + storageState);
				break;
			} catch (IllegalArgumentException e) {
				Logger.d("MapManager.getExternalStorageState()", "File " + possibleRootDir.getAbsolutePath() + " exception: ", e);
				possibleRootDir = possibleRootDir.getParentFile();
			}
		} while (possibleRootDir != null);

		return storageState;
	}

	/**
	 * States that mean the medium is gone or unusable give MEDIA_MISSING. Mounted, shared, unknown
	 * and any other state give UNEXPECTEDLY_MISSING. The record is persisted and broadcast only if
	 * its status actually changes, and the chosen status is returned either way.
	 */
	public DownloadedMap.Status detectedMapFilesMissing(DownloadedMap downloadedMap) {
		DownloadedMap.Status status;
		String externalStorageState = getExternalStorageState(downloadedMap.getRootDir());
		switch (externalStorageState) {
			case Environment.MEDIA_REMOVED:
			case Environment.MEDIA_UNMOUNTED:
			case Environment.MEDIA_CHECKING:
			case Environment.MEDIA_NOFS:
			case Environment.MEDIA_BAD_REMOVAL:
			case Environment.MEDIA_UNMOUNTABLE:
			case Environment.MEDIA_EJECTING:
				status = DownloadedMap.Status.MEDIA_MISSING;
				Logger.d("MapManager.detectedMapFilesMissing()", "Map " + downloadedMap.getMapId() + " is on removable storage with state '" + externalStorageState + "' -> media missing");
				break;
			case Environment.MEDIA_UNKNOWN:
			case Environment.MEDIA_MOUNTED:
			case Environment.MEDIA_MOUNTED_READ_ONLY:
			case Environment.MEDIA_SHARED:
			default:
				status = DownloadedMap.Status.UNEXPECTEDLY_MISSING;
				Logger.d("MapManager.detectedMapFilesMissing()", "Map " + downloadedMap.getMapId() + " is on removable storage with state '" + externalStorageState + "' -> unexpectedly missing");
				break;
		}
		if (status != downloadedMap.getStatus()) {
			downloadedMap.setStatus(status);
			downloadedMap.persist(cr);
			downloadedMap.sendChangeBroadcast(localBroadcastManager);
		}
		return status;
	}

	/**
	 * The default deletion removes map, localized wiki and wiki without blocking, and leaves the
	 * record as NOT_INSTALLED.
	 */
	void deleteDownloadedMap(DownloadedMap downloadedMap) {
		deleteDownloadedMap(downloadedMap, null, true, true, true, false);
	}

	/**
	 * Goes further than deleteDownloadedMap: the record leaves both caches and its provider row is
	 * deleted. The map then no longer counts toward getNumberOfMapsEverIntended.
	 */
	public void hardDeleteDownloadedMap(DownloadedMap downloadedMap, boolean deleteMap, boolean deleteLocalizedWiki,
										boolean deleteWiki, boolean blocking) {
		deleteDownloadedMap(downloadedMap, null, deleteMap, deleteLocalizedWiki, deleteWiki, blocking);

		synchronized (downloadedMapsLock) {
			if (downloadedMapsById != null) {
				downloadedMapsById.remove(downloadedMap.getMapId());
			}
			if (downloadedMapsStatusCache != null) {
				downloadedMapsStatusCache.remove(downloadedMap.getMapId());
			}
			Uri contentUri = downloadedMap.getItemContentUri();

			cr.delete(contentUri, null, null);
        }
	}

	/**
	 * Blocking calls must stay off the main thread. The map leaves the renderer first, and its
	 * status changes before any file is deleted. Each delete gets the inverse of blocking, so a
	 * non-blocking call passes true to them.
	 */
	public void deleteDownloadedMap(DownloadedMap downloadedMap, DownloadedMap.Status finalStatus,
									boolean deleteMap, boolean deleteLocalizedWiki, boolean deleteWiki, boolean blocking) {
		if (blocking) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("addDownloadedMapToRenderer must not be called on the main thread");
			}
		}

		rendererGlue.removeMapFromRenderer(downloadedMap);

		// A null final status means NOT_INSTALLED.
		if (finalStatus == null)
			finalStatus = DownloadedMap.Status.NOT_INSTALLED;
		downloadedMap.setStatus(finalStatus);

		if (deleteMap)
			downloadedMap.deleteMap(!blocking);

		if (deleteLocalizedWiki)
			downloadedMap.deleteWikiLocalized(!blocking);

		if (deleteWiki)
			downloadedMap.deleteWiki(!blocking);

		downloadedMap.persist(cr);
		downloadedMap.sendChangeBroadcast(localBroadcastManager);
	}

	/*
	 * Download counters using the UserPropertiesManager
	 */

	public void installGuideMap(int mapId) {
		AvailableMap availableMap = getAvailableMap(mapId);

		if (availableMap == null)
			return;

		DownloadedMap downloadedMap = getDownloadedMap(mapId);

		if (downloadedMap != null)
			return;

		downloadedMap = createOrUpdateDownloadedMap(downloadedMap, availableMap, DownloadedMap.Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD);
		downloadedMap.update(ElbedorBuildConfig.getMapDownloadBucketVersion(), DeviceHelper.getCurrentLanguage().getUiLang());
		downloadedMap.persist(cr);
		addDownloadedMap(downloadedMap);
	}

	/**
	 * Counts every cached record, whatever its status, whose wiki was ever intended.
	 */
	public int getNumberOfWikisEverIntended() {
		synchronized (downloadedMapsLock) {
			if (downloadedMapsById == null) {
				loadDownloadedMaps();
			}

			int total = 0;
			for (int i = 0; i < downloadedMapsById.size(); ++i) {
				DownloadedMap downloadedMap = downloadedMapsById.valueAt(i);
				if (downloadedMap.isWikiEverIntended()) {
					total++;
				}
			}
			return total;
		}
	}

	/**
	 * Counts every cached record, whatever its status, so a map only deleted through
	 * deleteDownloadedMap still uses up a free download.
	 */
	private int getNumberOfMapsEverIntended() {
		synchronized (downloadedMapsLock) {
			if (downloadedMapsById == null)
				loadDownloadedMaps();

			return downloadedMapsById.size();
		}
	}

	/**
	 * Unlimited when the build allows unlimited bundled maps, when a feature grants it, or when
	 * the extra-downloads user property is -1. Otherwise it is the sum. Example: 3 bundled plus a
	 * property of 2 gives 5. A missing property counts as 0.
	 */
	public int getTotalFreeMapDownloads() {
		int numFreeMaps = ElbedorBuildConfig.getNumFreeBundledMaps();
		if (numFreeMaps == MapManager.UNLIMITED_DOWNLOADS)
			return UNLIMITED_DOWNLOADS;

		if (AppFeatureManager.getInstance().hasUnlimitedMapDownloads())
			return UNLIMITED_DOWNLOADS;

		int numExtraDownloads = 0;
		HubUserProperty hubUserProperty = UserPropertyManager.getInstance().get("EXTRA_DOWNLOADS");
		if (hubUserProperty != null) {
			numExtraDownloads = (int) hubUserProperty.getNumberValue(0L).longValue();
		}

		if (numExtraDownloads == UNLIMITED_DOWNLOADS)
			return UNLIMITED_DOWNLOADS;

		return numFreeMaps + numExtraDownloads;
	}

	public int getRemainingFreeMapDownloads() {
		int totalFreeMapDownloads = getTotalFreeMapDownloads();
		if (totalFreeMapDownloads == UNLIMITED_DOWNLOADS)
			return UNLIMITED_DOWNLOADS;

		// Example: a total of 5 with 7 records ever made gives max(0, -2) = 0.
		return Math.max(0, totalFreeMapDownloads - getNumberOfMapsEverIntended());
	}

	/**
	 * A map that already has a record is always allowed, so updates and redownloads consume
	 * nothing. For a new map the limit applies.
	 */
	private boolean isMapDownloadAllowed(int mapId) {
		boolean downloadAllowed = true;
		if (getDownloadedMap(mapId) == null) {
			int remainingFreeMapDownloads = getRemainingFreeMapDownloads();
			downloadAllowed = remainingFreeMapDownloads == UNLIMITED_DOWNLOADS || remainingFreeMapDownloads > 0;
		}
		return downloadAllowed;
	}


		/*
		 * User content fetching
		 */

	public List<AvailableMap> searchForAvailableMaps(String searchString) {
		SearchResult<AvailableMapIdIndexable> searchResult = null;

		if (availableMapsIndex != null) {
			String languageCodeForTag = DeviceHelper.getCurrentLanguage().getUiLang();
			SearchQuery query = new SearchQuery(searchString)
					.addTagFilter(languageCodeForTag)
					.setPagination(0, 50)
					.setMaxHitsToRetrieve(50);
			searchResult = availableMapsIndex.search(query);
		}

		if (searchResult != null && searchResult.hits != null) {
			final int numHits = searchResult.hits.size();
			ArrayList<Integer> orderedMapIds = new ArrayList<>(numHits);
			SparseIntArray mapIdIndices = new SparseIntArray(numHits);
			{
				int idx = 0;
				for (Hit<AvailableMapIdIndexable> searchHit : searchResult.hits) {
					int mapId = searchHit.userData.getMapId();

					orderedMapIds.add(mapId);
					// A map id that occurs twice keeps its last index, so the earlier slot stays
					// null and is skipped below.
					mapIdIndices.put(mapId, idx++);
				}
			}

			AvailableMap[] availableMapsArray = new AvailableMap[numHits];
			{
				Collection<AvailableMap> databaseAvailableMaps = getAvailableMaps(orderedMapIds);
				for (AvailableMap databaseAvailableMap : databaseAvailableMaps) {
					int index = mapIdIndices.get(databaseAvailableMap.getMapId(), -1);
					if (index != -1)
						availableMapsArray[index] = databaseAvailableMap;
				}
			}

			List<AvailableMap> result = new ArrayList<>(numHits);
			for (int i = 0; i < numHits; ++i) {
				if (availableMapsArray[i] != null)
					result.add(availableMapsArray[i]);
			}
			return result;
		} else {
			return new ArrayList<>();
		}
	}

	public interface SubstituteMapsProcessor {
		void onSubstituteMaps(HashMap<DownloadedMap, AvailableMap> substitutions);
	}

	/**
	 * Works out a downloadable replacement for each map removed as non-renderable. Candidates are
	 * the map itself if it is still in the catalogue, otherwise its innermost covering map. Nested
	 * candidates collapse to the outermost one. Each removed map is then matched to a surviving
	 * candidate. Every loop checks isCancelled and returns null when the task was cancelled.
	 */
	private class MapSubstitutionAsyncTask extends AsyncTask<Void, Void, HashMap<DownloadedMap, AvailableMap>> {
		private final Collection<DownloadedMap> notRenderableRemovedDownloadedMaps;
		private final Collection<DownloadedMap> renderableDownloadedMaps;

		private final SubstituteMapsProcessor substituteMapsProcessor;

		private MapSubstitutionAsyncTask(Collection<DownloadedMap> notRenderableRemovedDownloadedMaps,
										 Collection<DownloadedMap> renderableDownloadedMaps,
										 SubstituteMapsProcessor substituteMapsProcessor) {
			this.notRenderableRemovedDownloadedMaps = notRenderableRemovedDownloadedMaps;
			this.renderableDownloadedMaps = renderableDownloadedMaps;
			this.substituteMapsProcessor = substituteMapsProcessor;
		}

		@Override
		protected HashMap<DownloadedMap, AvailableMap> doInBackground(Void... voids) {
			Collection<MapCoversMap> mapCoverMaps = getAllMapCovers();

			HashSet<Integer> renderableDownloadedMapIds = new HashSet<>();
			HashSet<Integer> availableMapIds = new HashSet<>();
			HashMap<DownloadedMap, AvailableMap> result = new HashMap<>();

			// Reverses the cover relation: covered map id to the set of ids that cover it.
			HashMap<Integer, HashSet<Integer>> coveringByCoveredMap = new HashMap<>();
			for (MapCoversMap mapCoversMap : mapCoverMaps) {
				if (isCancelled())
					return null;

				HashSet<Integer> coveringMapIds = coveringByCoveredMap.get(mapCoversMap.getCoveredMapId());
				if (coveringMapIds == null) {
					coveringMapIds = new HashSet<>();
					coveringMapIds.add(mapCoversMap.getCoveringMapId());
					coveringByCoveredMap.put(mapCoversMap.getCoveredMapId(), coveringMapIds);
				} else {
					coveringMapIds.add(mapCoversMap.getCoveringMapId());
				}
			}

			for (DownloadedMap renderableDownloadedMap : renderableDownloadedMaps) {
				if (isCancelled())
					return null;

				renderableDownloadedMapIds.add(renderableDownloadedMap.getMapId());
			}

			for (DownloadedMap notRenderableRemovedDownloadedMap : notRenderableRemovedDownloadedMaps) {
				if (isCancelled())
					return null;

				int mapId = notRenderableRemovedDownloadedMap.getMapId();
				// A map still in the catalogue is its own candidate. Otherwise the innermost
				// covering map is chosen. Example: region R inside country C gives R whichever of
				// the two is seen first.
				if (isMapAvailable(mapId)) {
					availableMapIds.add(mapId);
				} else {
					Collection<Integer> coveringMapIds = coveringByCoveredMap.get(mapId);
					if (coveringMapIds != null) {
						Integer innermostCoveringId = null;
						for (Integer coveringMapId : coveringMapIds) {
							if (isCancelled())
								return null;

							// only take this map if it lies inside the innermost one found so far
							if (innermostCoveringId != null) {
								Set<Integer> coveringOfCoveringMapIds = coveringByCoveredMap.get(coveringMapId);
								if (coveringOfCoveringMapIds == null || !coveringOfCoveringMapIds.contains(innermostCoveringId))
									continue;
							}
							innermostCoveringId = coveringMapId;
						}

						// A covering map that is already downloaded and renderable is not
						// suggested.
						if (innermostCoveringId != null && !renderableDownloadedMapIds.contains(innermostCoveringId))
							availableMapIds.add(innermostCoveringId);
					}
				}
			}

			// Drops a candidate when any map covering it is also a candidate or already
			// renderable. Example: candidates {R, C} with C covering R leave {C}. The loop reads
			// the original set while removing from the copy.
			HashSet<Integer> uniqueAvailableMapIds = new HashSet<>(availableMapIds);
			for (int availableMapId : availableMapIds) {
				if (isCancelled())
					return null;

				Set<Integer> coveringMapIds = coveringByCoveredMap.get(availableMapId);
				if (coveringMapIds != null) {
					for (Integer coveringMapId : coveringMapIds) {
						if (isCancelled())
							return null;

						if (uniqueAvailableMapIds.contains(coveringMapId) || renderableDownloadedMapIds.contains(coveringMapId)) {
							uniqueAvailableMapIds.remove(availableMapId);
							break;
						}
					}
				}
			}

			for (DownloadedMap notRenderableRemovedDownloadedMap : notRenderableRemovedDownloadedMaps) {
				if (isCancelled())
					return null;

				int mapId = notRenderableRemovedDownloadedMap.getMapId();
				// A map that is renderable again under the same id needs no substitute.
				if (renderableDownloadedMapIds.contains(mapId))
					continue;

				if (uniqueAvailableMapIds.contains(mapId)) {
					result.put(notRenderableRemovedDownloadedMap, getAvailableMap(mapId));
				} else {
					Set<Integer> coveringMapIds = coveringByCoveredMap.get(mapId);
					if (coveringMapIds != null) {
						for (Integer coveringMapId : coveringMapIds) {
							if (isCancelled())
								return null;

							// Walks the covering maps: a renderable covering map ends the search
							// with no suggestion, and the first surviving candidate found becomes
							// the substitute.
							if (renderableDownloadedMapIds.contains(coveringMapId))
								break;

							if (uniqueAvailableMapIds.contains(coveringMapId)) {
								result.put(notRenderableRemovedDownloadedMap, getAvailableMap(coveringMapId));
								break;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(HashMap<DownloadedMap, AvailableMap> downloadedMapAvailableMapHashMap) {
			// Stops if the task was cancelled, which is also the only case where doInBackground
			// returns null. The callback runs before the slot for the next task is cleared.
			if (isCancelled())
				return;

			substituteMapsProcessor.onSubstituteMaps(downloadedMapAvailableMapHashMap);

			synchronized (mapSubstitutionLock) {
				lastMapSubstitutionTask = null;
			}
		}
	}

	/**
	 * Any pending run is cancelled with interruption first. With no removed maps there is nothing
	 * to do and the result is false. Otherwise a new run starts on the single map worker and the
	 * processor gets the result later, on the main thread.
	 */
	public boolean processMapsSubstitutions(SubstituteMapsProcessor substituteMapsProcessor) {
		synchronized (mapSubstitutionLock) {
			if (lastMapSubstitutionTask != null) {
				lastMapSubstitutionTask.cancel(true);
				lastMapSubstitutionTask = null;
			}

			Collection<DownloadedMap> notRenderableRemovedDownloadedMaps = getNotRenderableRemovedDownloadedMaps();
			if (notRenderableRemovedDownloadedMaps.isEmpty())
				return false;

			lastMapSubstitutionTask = new MapSubstitutionAsyncTask(notRenderableRemovedDownloadedMaps,
					getRenderableDownloadedMaps(), substituteMapsProcessor);
			lastMapSubstitutionTask.executeOnExecutor(getMapExecutorService());
			return true;
		}
	}

	/**
	 * Candidate ids come from the coarse bounding-box query, then a precise intersection test and
	 * the filter narrow them. The map whose starting location is nearest the box centre wins, and
	 * none gives null.
	 */
	public AvailableMap getAvailableMapClosestTo(final Filter<AvailableMap> filter, final BoundingBox bb) {
		Collection<AvailableMap> availableMaps = getAvailableMaps(getMapIdsIntersectingBox(bb), new Filter<AvailableMap>() {
			@Override
			public boolean accept(AvailableMap object) {
				return object.intersects(bb) && (filter == null || filter.accept(object));
			}
		});

		GeoPoint bbCenter = bb.getCenter();
		AvailableMap availableMapClosest = null;
		double distanceClosest = Double.MAX_VALUE;
		for (AvailableMap availableMap : availableMaps) {
			if (availableMap == null)
				continue;

			double distance = bbCenter.distanceToMeters(availableMap.getStartingLocation());
			if (distance < distanceClosest) {
				distanceClosest = distance;
				availableMapClosest = availableMap;
			}
		}

		return availableMapClosest;
    }

	/**
	 * The same cursor-to-list pattern is used by the catalogue readers below: a null cursor gives
	 * an empty list, and the cursor is always closed.
	 */
	public Collection<Continent> getContinents() {
		Cursor cursor = cr.query(AvailableMapsContract.Continents.getContentUri(), AvailableMapsContract.Continents.Projection.projection, null, null, AvailableMapsContract.Continents.getDefaultSortOrder());
		try {
			Collection<Continent> continents;
			if (cursor == null) {
				continents = new ArrayList<>();
			} else {
				continents = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					Continent continent = new Continent(cursor);
					continents.add(continent);
				}
			}
			return continents;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<Country> getCountriesForContinent(int continentId) {
		Uri uri = AvailableMapsContract.Continents.buildCountriesUri(continentId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.Countries.Projection.projection, null, null, AvailableMapsContract.Countries.getDefaultSortOrder());
		try {
			Collection<Country> countries;
			if (cursor == null) {
				countries = new ArrayList<>();
			} else {
				countries = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					Country country = new Country(cursor);
					countries.add(country);
				}
			}
			return countries;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<Category> getCategoriesForCountry(int countryId) {
		Uri uri = AvailableMapsContract.Countries.buildCategoriesUri(countryId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.Categories.Projection.projection, null, null, AvailableMapsContract.Categories.getDefaultSortOrder());
		try {
			Collection<Category> categories;
			if (cursor == null) {
				categories = new ArrayList<>();
			} else {
				categories = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					Category category = new Category(cursor);
					categories.add(category);
				}
			}
			return categories;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<State> getStatesForCountry(int countryId) {
		Uri uri = AvailableMapsContract.Countries.buildStatesUri(countryId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.States.Projection.projection, null, null, AvailableMapsContract.States.getDefaultSortOrder());
		try {
			Collection<State> states;
			if (cursor == null) {
				states = new ArrayList<>();
			} else {
				states = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					State state = new State(cursor);
					states.add(state);
				}
			}
			return states;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<Category> getCategoriesForState(int stateId) {
		Uri uri = AvailableMapsContract.States.buildCategoriesUri(stateId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.Categories.Projection.projection, null, null, AvailableMapsContract.Categories.getDefaultSortOrder());
		try {
			Collection<Category> categories;
			if (cursor == null) {
				categories = new ArrayList<>();
			} else {
				categories = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					Category category = new Category(cursor);
					categories.add(category);
				}
			}
			return categories;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}


	/**
	 * The shared Persistable cache is checked first. On a miss a single-row query runs. Both no
	 * row and an SQLiteException, which is sent to tracking, give null.
	 */
	public AvailableMap getAvailableMap(int mapId) {
		{
			AvailableMap availableMap = (AvailableMap) Persistable.getFromCache(AvailableMapsContract.AvailableMaps.getContentUri(), mapId);
			if (availableMap != null)
				return availableMap;
		}

		Uri uri = AvailableMapsContract.AvailableMaps.buildUri(mapId);
		try (Cursor cursor = cr.query(uri, AvailableMapsContract.AvailableMaps.Projection.projection, null, null, AvailableMapsContract.AvailableMaps.getDefaultSortOrder())) {
			if (cursor != null && cursor.moveToFirst())
				return new AvailableMap(cursor);
		} catch (SQLiteException e) {
			TrackingManager.getInstance().logException(e);
		}
		return null;
	}

	/**
	 * Only the id column is fetched, because only the row count matters here.
	 */
	private boolean isMapAvailable(int mapId) {
		Uri uri = AvailableMapsContract.AvailableMaps.buildUri(mapId);
		Cursor cursor = cr.query(uri, new String[]{"MAPS.MAP_ID"}, null, null, null);
		try {
			return cursor != null && (cursor.getCount() > 0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public Collection<AvailableMap> getAvailableMaps(Collection<Integer> mapIds) {
		return getAvailableMaps(mapIds, null);
	}

	/**
	 * Ids are joined with commas into an IN clause; for example [3, 7] gives MAPS.MAP_ID in (3,7).
	 * Column 0 is read as the id to look up a cached instance, which is preferred over building a
	 * new one.
	 */
	private Collection<AvailableMap> getAvailableMaps(Collection<Integer> mapIds, Filter<AvailableMap> filter) {
		Cursor cursor = cr.query(AvailableMapsContract.AvailableMaps.getContentUri(), AvailableMapsContract.AvailableMaps.Projection.projection,
				"MAPS.MAP_ID in (" + StringHelper.implode(mapIds, ",") + ")",
				null, null);

		try {
			Collection<AvailableMap> maps;
			if (cursor == null) {
				maps = new ArrayList<>();
			} else {
				maps = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					AvailableMap map = (AvailableMap) Persistable.getFromCache(AvailableMapsContract.AvailableMaps.getContentUri(), id);
					if (map == null)
						map = new AvailableMap(cursor);

					if (filter == null || filter.accept(map))
						maps.add(map);
				}
			}
			return maps;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<Country> getCountriesForAvailableMap(int mapId) {
		Uri uri = AvailableMapsContract.AvailableMaps.buildCountriesUri(mapId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.Countries.Projection.projection, null, null, AvailableMapsContract.Countries.getDefaultSortOrder());
		try {
			Collection<Country> countries;
			if (cursor == null) {
				countries = new ArrayList<>();
			} else {
				countries = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					Country country = new Country(cursor);
					countries.add(country);
				}
			}
			return countries;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<State> getStatesForAvailableMap(int mapId) {
		Uri uri = AvailableMapsContract.AvailableMaps.buildStatesUri(mapId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.States.Projection.projection, null, null, AvailableMapsContract.States.getDefaultSortOrder());
		try {
			Collection<State> states;
			if (cursor == null) {
				states = new ArrayList<>();
			} else {
				states = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					State state = new State(cursor);
					states.add(state);
				}
			}
			return states;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public Collection<Category> getCategoriesForAvailableMap(int mapId) {
		Uri uri = AvailableMapsContract.AvailableMaps.buildCategoriesUri(mapId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.Categories.Projection.projection, null, null, AvailableMapsContract.Categories.getDefaultSortOrder());
		try {
			Collection<Category> categories;
			if (cursor == null) {
				categories = new ArrayList<>();
			} else {
				categories = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					Category category = new Category(cursor);
					categories.add(category);
				}
			}
			return categories;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns null when the map has no shape row.
	 */
	public Shape getShapeForMapId(int mapId) {
		Uri uri = AvailableMapsContract.Shapes.buildUri(mapId);
		Cursor cursor = cr.query(uri, AvailableMapsContract.Shapes.Projection.projection, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}

			return new Shape(cursor);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * A NaN or an inverted bound fails the !(a <= b) checks and throws. A row is kept unless its
	 * box lies wholly beyond one side. Example: a query over latitudes 10 to 20 drops a row with
	 * MIN_LAT 25 but keeps one spanning 15 to 30, and boxes that only touch are kept.
	 */
	private Collection<Integer> getMapIdsIntersectingBox(BoundingBox box) {
		if (!(box.getMinLat() <= box.getMaxLat()) || !(box.getMinLng() <= box.getMaxLng()))
			throw new IllegalArgumentException("min is not a true min or max is not a true max!");

		ArrayList<Integer> mapIds = new ArrayList<>();

		Cursor cursor = null;
		try {
			// The bounding box intersects with our box if (A intersects B <=> (!((A.minLat > B.maxLat) or (A.minLng > B.maxLng) or (A.maxLat < B.minLat) or (A.maxLng < B.minLng))):
			Uri uri = AvailableMapsContract.BoundingBoxes.getContentUri();
			// The bound values are passed in the same order as the placeholders: max lat, max lng,
			// min lat, min lng.
			cursor = cr.query(uri,
					new String[]{"BOUNDING_BOXES.MAP_ID"},
					"NOT (BOUNDING_BOXES.MIN_LAT>? OR BOUNDING_BOXES.MIN_LNG>? OR BOUNDING_BOXES.MAX_LAT<? OR BOUNDING_BOXES.MAX_LNG<?)",
					new String[]{
							Double.toString(box.getMaxLat()),
							Double.toString(box.getMaxLng()),
							Double.toString(box.getMinLat()),
							Double.toString(box.getMinLng())
					},
					null);

			if (cursor != null) {
				mapIds.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					int mapId = cursor.getInt(0);
					mapIds.add(mapId);
				}
			}
		} catch (SQLiteException e) {
			TrackingManager.getInstance().logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return mapIds;
	}

	public Collection<Integer> getMapIdsIntersectingBox(GeoPoint min, GeoPoint max) {
		return getMapIdsIntersectingBox(new BoundingBox(min, max));
	}

	/**
	 * Strict comparisons on all four sides, so a map whose box shares an edge with the query box
	 * is not counted as inside.
	 */
	private Collection<Integer> getMapIdsInsideBox(BoundingBox box) {
		if (!(box.getMinLat() <= box.getMaxLat()) || !(box.getMinLng() <= box.getMaxLng()))
			throw new IllegalArgumentException("min is not a true min or max is not a true max!");

		Cursor cursor = null;
		ArrayList<Integer> mapIds = new ArrayList<>();
		try {
			Uri uri = AvailableMapsContract.BoundingBoxes.getContentUri();
			cursor = cr.query(uri,
					new String[]{"BOUNDING_BOXES.MAP_ID"},
					"BOUNDING_BOXES.MIN_LAT>? AND BOUNDING_BOXES.MIN_LNG>? AND BOUNDING_BOXES.MAX_LAT<? AND BOUNDING_BOXES.MAX_LNG<?",
					new String[]{
							Double.toString(box.getMinLat()),
							Double.toString(box.getMinLng()),
							Double.toString(box.getMaxLat()),
							Double.toString(box.getMaxLng())
					},
					null);
			if (cursor != null) {
				mapIds.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					int mapId = cursor.getInt(0);
					mapIds.add(mapId);
				}
			}
		} catch (SQLiteException e) {
			TrackingManager.getInstance().logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return mapIds;
	}

	public Collection<Integer> getMapIdsInsideBox(GeoPoint min, GeoPoint max) {
		return getMapIdsInsideBox(new BoundingBox(min, max));
	}

	/**
	 * Reads the whole cover relation. Only the substitution task uses it.
	 */
	private Collection<MapCoversMap> getAllMapCovers() {
		Cursor cursor = cr.query(AvailableMapsContract.MapCoversMap.getContentUri(),
				AvailableMapsContract.MapCoversMap.Projection.projection,
				null, null, null);

		try {
			Collection<MapCoversMap> mapCovers;
			if (cursor == null) {
				mapCovers = new ArrayList<>();
			} else {
				mapCovers = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					mapCovers.add(new MapCoversMap(cursor));
				}
			}
			return mapCovers;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns the catalogue maps that cover the given map, taking cached instances when present,
	 * keyed by column 0.
	 */
	private Collection<AvailableMap> getCoversForMapId(int coveredMapId) {
        Cursor cursor = cr.query(AvailableMapsContract.MapCoversMap.buildUriForCoveredMapId(coveredMapId),
				AvailableMapsContract.AvailableMaps.Projection.projection,
                null, null, null);

		try {
			Collection<AvailableMap> coveringMaps;
			if (cursor == null) {
				coveringMaps = new ArrayList<>();
			} else {
				coveringMaps = new ArrayList<>(cursor.getCount());
				while (cursor.moveToNext()) {
					long coveringMapId = cursor.getLong(0);
					AvailableMap map = (AvailableMap) Persistable.getFromCache(AvailableMapsContract.AvailableMaps.getContentUri(), coveringMapId);
					if (map == null)
						map = new AvailableMap(cursor);
					coveringMaps.add(map);
				}
			}
			return coveringMaps;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Runs only when moving to bucket version 12 or later. It removes files ending in the legacy
	 * suffixes, ignoring case, from the unversioned maps directory and leaves every other file
	 * there. Any error is printed and the migration moves on.
	 */
	private void migrateMapDownloadBucketVersion(int oldMapDownloadBucketVersion, int newMapDownloadBucketVersion) {
		if (oldMapDownloadBucketVersion < newMapDownloadBucketVersion && newMapDownloadBucketVersion >= 12) {
			// remove the map files left in the legacy maps directory
			File legacyDownloadedMapsDirectory = getLegacyDownloadedMapsDirectory();
			final String[] legacyFileNameSuffixes = new String[]{
					".ulmdb".toLowerCase(),
					".ulmbin".toLowerCase(),
					".ulmdbAddon".toLowerCase(),
					".idx".toLowerCase(),
					".bidx".toLowerCase()
			};
			FilenameFilter legacyFileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					for (String legacyFileNameSuffix : legacyFileNameSuffixes) {
						if (name.toLowerCase().endsWith(legacyFileNameSuffix))
							return true;
					}
					return false;
				}
			};

			if (legacyDownloadedMapsDirectory != null) {
				try {
					File[] legacyFiles = legacyDownloadedMapsDirectory.listFiles(legacyFileFilter);
					for (File legacyFile : legacyFiles) {
						FileHelper.delete(legacyFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Keeps maps whose shape polygon meets the box, and maps with no polygon at all. The HashSet
	 * result has no order, so callers that need one sort afterwards.
	 */
	private static Collection<AvailableMap> filterAvailableMaps(Collection<AvailableMap> availableMaps, BoundingBox boundingBox) {
		HashSet<AvailableMap> filteredCandidates = new HashSet<>();
		for (AvailableMap availableMap : availableMaps) {
			MultiPolygon intersectingPolygons = availableMap.getShape().getMultiPolygon();
			if (intersectingPolygons == null ||
					intersectingPolygons.intersectsBox(boundingBox.getMinLat(), boundingBox.getMinLng(),
							boundingBox.getMaxLat(), boundingBox.getMaxLng()))
				filteredCandidates.add(availableMap);
		}
		return filteredCandidates;
	}

	/**
	 * Sorts ascending by coincidence ratio with the box, with ties broken by ascending map id, so
	 * the best match comes last. Example: A(id 5, 0.2), B(id 2, 0.8), C(id 9, 0.2) sort as A, C,
	 * B. The ratios are computed once before sorting.
	 */
	private static List<AvailableMap> sortAvailableMaps(Collection<AvailableMap> availableMaps, final BoundingBox boundingBox) {
		List<AvailableMap> sortedCandidates = new ArrayList<>(availableMaps);

		final HashMap<AvailableMap, Double> coincidenceRatioByMap = new HashMap<>();
		final Comparator<AvailableMap> availableMapComparator = new Comparator<AvailableMap>() {
			@Override
			public int compare(AvailableMap lhs, AvailableMap rhs) {
				Double lhsCoincidenceRatio = coincidenceRatioByMap.get(lhs);
				Double rhsCoincidenceRatio = coincidenceRatioByMap.get(rhs);
				double lhsCoincidenceRatioValue = (lhsCoincidenceRatio != null) ? lhsCoincidenceRatio : 0;
				double rhsCoincidenceRatioValue = (rhsCoincidenceRatio != null) ? rhsCoincidenceRatio : 0;

				//in case they're the same, we order the maps by their mapId number
				return Double.compare(lhsCoincidenceRatioValue, rhsCoincidenceRatioValue) == 0
						? Integer.compare(lhs.getMapId(), rhs.getMapId())
						: Double.compare(lhsCoincidenceRatioValue, rhsCoincidenceRatioValue);
			}
		};

		// order the maps by their coincidence ratio with boundingBox
		for (AvailableMap availableMap : availableMaps) {
			coincidenceRatioByMap.put(availableMap, availableMap.getCoincidenceRatio(boundingBox));
		}
		Collections.sort(sortedCandidates, availableMapComparator);

		return sortedCandidates;
	}

	/**
	 * Uses the coarse box query followed by the precise polygon filter, without taking downloaded
	 * maps into account.
	 */
	private Collection<AvailableMap> getNearbyAvailableMaps(BoundingBox boundingBox) {
		Collection<Integer> mapIds = getMapIdsIntersectingBox(boundingBox);
		return filterAvailableMaps(getAvailableMaps(mapIds), boundingBox);
	}

	public List<AvailableMap> getSortedNearbyAvailableMaps(BoundingBox boundingBox) {
		return sortAvailableMaps(getNearbyAvailableMaps(boundingBox), boundingBox);
	}

	/**
	 * Like getNearbyAvailableMaps, but it hides maps made redundant by a download. Example: a city
	 * covered by a renderable downloaded country is dropped. Every id not yet displayed costs one
	 * cover query.
	 */
	private Collection<AvailableMap> getNearbyAvailableMapSuggestions(BoundingBox boundingBox) {
		Collection<DownloadedMap> uiDisplayableDownloadedMaps = getUIDisplayableDownloadedMaps();
		Collection<DownloadedMap> renderableDownloadedMaps = getRenderableDownloadedMaps();

		Collection<Integer> mapIds = getMapIdsIntersectingBox(boundingBox);

		Set<Integer> uiDisplayable = new HashSet<>(uiDisplayableDownloadedMaps.size());
		Set<Integer> renderable = new HashSet<>(renderableDownloadedMaps.size());

		ArrayList<Integer> filteredMapIds = new ArrayList<>();
		{
			for (DownloadedMap uiDisplayableDownloadedMap : uiDisplayableDownloadedMaps) {
				uiDisplayable.add(uiDisplayableDownloadedMap.getMapId());
			}
			for (DownloadedMap renderableDownloadedMap : renderableDownloadedMaps) {
				renderable.add(renderableDownloadedMap.getMapId());
			}

			for (int mapId : mapIds) {
				// maps not displayed yet are only kept if no renderable map covers them
				boolean keep = uiDisplayable.contains(mapId);
				if (!keep) {
					boolean covered = false;
					Collection<AvailableMap> coveringMaps = getCoversForMapId(mapId);
					for (AvailableMap coveringMap : coveringMaps) {
						if (renderable.contains(coveringMap.getMapId())) {
							covered = true;
							break;
						}
					}
					keep = !covered;
				}

				if (keep) {
					filteredMapIds.add(mapId);
				}
			}
		}
		return filterAvailableMaps(getAvailableMaps(filteredMapIds), boundingBox);
	}

	public List<AvailableMap> getSortedNearbyAvailableMapSuggestions(BoundingBox boundingBox) {
		return sortAvailableMaps(getNearbyAvailableMapSuggestions(boundingBox), boundingBox);
	}

	/**
	 * The first matching rule wins. A null channel means new_download. Example: a channel ending
	 * in update with withMap true and withWiki false gives map_redownload. A channel starting with
	 * wiki_on_demand gives articles_download even if it also ends in update.
	 */
	public static String getMapDownloadActionType(boolean withMap, boolean withWiki, String mapDiscoverChannel) {
		String actionType;
		if (mapDiscoverChannel == null) {
			actionType = "new_download";
		} else if (mapDiscoverChannel.startsWith("wiki_on_demand")) {
			actionType = "articles_download";
		} else if (mapDiscoverChannel.endsWith("retry") ||
				mapDiscoverChannel.endsWith("update") ||
				mapDiscoverChannel.endsWith("wiki_download")) {
			if (withMap) {
				if (withWiki) {
					actionType = "all_redownload";
				} else {
					actionType = "map_redownload";
				}
			} else {
				if (withWiki) {
					actionType = "articles_download";
				} else {
					actionType = "no_download";
				}
			}
		} else if (mapDiscoverChannel.startsWith("guide_tutorial") ||
				mapDiscoverChannel.startsWith("guide_wiki_nag")) {
			if (withWiki && !withMap) {
				actionType = "articles_download";
			} else {
				actionType = "new_download";
			}
		} else {
			actionType = "new_download";
		}

		return actionType;
	}

	/**
	 * Always targets the current mapsRootDir. The service does the copying.
	 */
	void startMapMove(DownloadedMap downloadedMap) {
		serviceMoveMap(downloadedMap.getMapId(), mapsRootDir);
	}

	/**
	 * Adds up the parts requested and compares them with free space under mapsRootDir. Example: a
	 * 200 MB map plus a 50 MB wiki needs 250 MB. If the free space cannot be read it counts as 0,
	 * so the check passes only when nothing is needed.
	 */
	private boolean checkAvailableSpace(AvailableMap availableMap, boolean withMap, boolean withWiki) {
		long bytesNeeded = 0;

		AvailableMap.AvailableMapSizeHelper sizeHelper = availableMap.getSizeHelper();

		if (withMap) {
            bytesNeeded += sizeHelper.getMapSizeByte();
        }
        if (withWiki) {
            bytesNeeded += sizeHelper.getWikiSizeByte();
        }

		long availableBytes = 0;
		try {
			availableBytes = FileHelper.getFilesystemAvailableBytes(mapsRootDir);
		} catch (IllegalArgumentException e) {
			Logger.e("DeviceHelper.checkIfAvailableMemorySizeIsTooSmall", "Cannot stat " + mapsRootDir, e);
		}

		return availableBytes >= bytesNeeded;
	}

	public interface StartMapDownloadListener {
		void onMapDownloadStarted(AvailableMap availableMap, boolean withMap, boolean withWiki);
	}

	/**
	 * Downloads the map itself, and the wiki only when the user preference for downloading it
	 * along with the map is on.
	 */
	public boolean startMapDownload(final Context context, int mapId, String mapDiscoverChannel, StartMapDownloadListener startMapDownloadListener) {
		return startMapDownload(context,
				mapId,
				true,
				PreferenceHelper.getInstance(context).isDownloadWikiAlongWithMapEnabled(),
				mapDiscoverChannel,
				startMapDownloadListener);
	}

	public boolean startMapDownload(final Context context, int mapId, String mapDiscoverChannel, boolean skipSizeChecks, boolean skipPaywallChecks, StartMapDownloadListener startMapDownloadListener) {
		return startMapDownload(context,
				mapId,
				true,
				PreferenceHelper.getInstance(context).isDownloadWikiAlongWithMapEnabled(),
				mapDiscoverChannel,
				skipSizeChecks,
				skipPaywallChecks,
				startMapDownloadListener);
	}

	public boolean startMapDownload(final Context context, int mapId, boolean withMap, boolean withWiki, String mapDiscoverChannel, StartMapDownloadListener startMapDownloadListener) {
		return startMapDownload(context, mapId, withMap, withWiki, mapDiscoverChannel, false, false, startMapDownloadListener);
	}

	/**
	 * Dialogs are built on the given context. Only the offline, paywall and space checks return
	 * false. An unknown map id, a pending size choice or a cancelled choice all still return true,
	 * without any download.
	 */
	public boolean startMapDownload(final Context context, final int mapId, final boolean withMap, final boolean withWiki, final String mapDiscoverChannel, final boolean skipSizeChecks, final boolean skipPaywallChecks, final StartMapDownloadListener startMapDownloadListener) {
		Logger.v("MapManager.startMapDownload", "mapId=" + mapId + ", loadMap=" + withMap + ", loadWiki=" + withWiki + ", skipSizeCheck=" + skipSizeChecks
				+ ", discoverChannel=" + mapDiscoverChannel);
		final Map<String, Object> trackingParameters = new HashMap<>();
		int remainingFreeMapDownloads = getRemainingFreeMapDownloads();

		// The order decides the label. Example: limited downloads, 2 remaining and no existing
		// record give consume.
		String paywallStatus;
		if (skipPaywallChecks) {
			paywallStatus = "paywall_check_disabled";
		} else if (remainingFreeMapDownloads == UNLIMITED_DOWNLOADS) {
			paywallStatus = "no_paywall";
		} else if (getDownloadedMap(mapId) != null) {
			paywallStatus = "existing_map";
		} else if (remainingFreeMapDownloads == 0) {
			paywallStatus = "at_limit";
		} else {
			paywallStatus = "consume";
		}

		trackingParameters.put("action_type", getMapDownloadActionType(withMap, withWiki, mapDiscoverChannel));
		trackingParameters.put("paywall_status", paywallStatus);
		trackingParameters.put("num_free_maps_total", getTotalFreeMapDownloads());
		trackingParameters.put("num_free_maps_remaining", remainingFreeMapDownloads);
		trackingParameters.put("map_id", mapId);
		trackingParameters.put("map_discover_channel", mapDiscoverChannel);
		trackingParameters.put("with_articles", withWiki ? "YES" : "NO");

		if (!DeviceHelper.isOnline(context)) {
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.error_no_connection_title))
					.setMessage(context.getString(R.string.error_no_connection_message))
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();

			TrackingManager.getInstance().tagEvent("Map_download_init_failed", trackingParameters, "reason", "offline");
			return false;
		}

		// The upgrade button opens the purchase screen for the product that grants unlimited map
		// downloads.
		if (!skipPaywallChecks && !isMapDownloadAllowed(mapId)) {
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.map_paywall_title))
					.setMessage(context.getString(R.string.map_paywall_message))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.map_paywall_upgrade_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ElbedorProduct elbedorProduct = AppFeatureManager.getInstance().getProductForUnlimitedMapDownloads();
							Intent intent = IAPActivity.getIntentForProduct(context, elbedorProduct, "map_download_paywall", null);
							context.startActivity(intent);
						}
					})
					.create().show();

			TrackingManager.getInstance().tagEvent("Map_download_init_failed", trackingParameters, "reason", "out_of_free_maps");
			return false;
		}

		final AvailableMap availableMap = getAvailableMap(mapId);
		if (availableMap != null) {
			AvailableMap.AvailableMapSizeHelper sizeHelper = availableMap.getSizeHelper();
			// Sizes are tracked in MiB as strings. Example: 52,428,800 bytes gives 50.0.
			trackingParameters.put("map_size", String.valueOf(sizeHelper.getMapSizeByte() / (1024.0 * 1024.0)));
			if (withWiki)
				trackingParameters.put("articles_size", String.valueOf(sizeHelper.getWikiSizeByte() / (1024.0 * 1024.0)));

			if (!checkAvailableSpace(availableMap, withMap, withWiki)) {
				new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.error_not_enough_space_title))
						.setMessage(context.getString(R.string.error_not_enough_space_message))
						.setPositiveButton(android.R.string.ok, null)
						.create()
						.show();

				TrackingManager.getInstance().tagEvent("Map_download_init_failed", trackingParameters, "reason", "out_of_space");
				return false;
			}

			// 150 MiB, which is 157,286,400 bytes. Only combined map and wiki downloads above it
			// ask the user to choose.
			final int MAX_SIZE = 150 * 1024 * 1024;


			if (!skipSizeChecks && withMap && withWiki && sizeHelper.getTotalSizeByte() > MAX_SIZE) {
				final String mapName = availableMap.getNameLocalized();
				// The sizes shown use the localized download sizes, while the threshold above uses
				// the size helper's totals.
				final long mapSize = availableMap.getDownloadSizeLocalized();
				final long mapWithWikiSize = mapSize + availableMap.getWikiDownloadSizeLocalized();

				final CharSequence[] mapDownloadOptions = new CharSequence[]{
						context.getString(R.string.search_download_with_articles, StringHelper.formatFileSize(mapWithWikiSize)),
						context.getString(R.string.search_download_map_only, StringHelper.formatFileSize(mapSize))
				};

				new AlertDialog.Builder(context)
						.setTitle(ElbedorBuildConfig.isGuideApp() ? context.getString(R.string.guide_no_map, mapName) : mapName)
						.setSingleChoiceItems(mapDownloadOptions, 0, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlertDialog alertDialog = (AlertDialog) dialog;
								// Item 0 is preselected, so confirming without touching the list
								// downloads with articles.
								int selectedItem = alertDialog.getListView().getCheckedItemPosition();

								if (selectedItem == 0) //download map with articles
									internalStartMapDownload(context, availableMap, true, true, mapDiscoverChannel, paywallStatus, trackingParameters, startMapDownloadListener);
								else //only map directly
									internalStartMapDownload(context, availableMap, true, false, mapDiscoverChannel, paywallStatus, trackingParameters, startMapDownloadListener);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.create()
						.show();
			} else {
				internalStartMapDownload(context, availableMap, withMap, withWiki, mapDiscoverChannel, paywallStatus, trackingParameters, startMapDownloadListener);
			}
		}

		return true;
	}


	/**
	 * The service request goes out before any dialog, so the download starts even while the bonus
	 * popup is open. A null channel or paywall status is sent as not_filled.
	 */
	private void internalStartMapDownload(final Context context, final AvailableMap availableMap,
			final boolean withMap, final boolean withWiki, String mapDiscoverChannel, String mapPaywallStatus,
			final Map<String, Object> trackingParameters, final StartMapDownloadListener startMapDownloadListener) {
		serviceDownloadMap(availableMap.getMapId(), withWiki, withMap,
				mapDiscoverChannel != null ? mapDiscoverChannel : "not_filled",
				mapPaywallStatus != null ? mapPaywallStatus : "not_filled");

		final Runnable tellListeners = new Runnable() {
			@Override
			public void run() {
				if (startMapDownloadListener != null)
					startMapDownloadListener.onMapDownloadStarted(availableMap, withMap, withWiki);

				TrackingManager.getInstance().tagEvent("Map_download_initiated", trackingParameters);
			}
		};

		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
		int numExtraMapsGivenToPre101Users = preferenceHelper.getNumExtraMapsGivenToPre101User();

		// Shown only when extra maps were granted and downloads are still limited. Example: 3
		// granted and 4 remaining show the popup, while unlimited downloads never do.
		boolean oldUserBonusShown = numExtraMapsGivenToPre101Users > 0 && getRemainingFreeMapDownloads() != UNLIMITED_DOWNLOADS;
		trackingParameters.put("old_user_bonus_shown", oldUserBonusShown ? "YES" : "NO");

		if (oldUserBonusShown) {
			// Listeners and the initiated event run only after the popup is closed, whether by the
			// button or by cancelling.
			new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.extra_maps_for_old_users_popup_message, numExtraMapsGivenToPre101Users))
					.setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tellListeners.run();
							dialog.dismiss();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							tellListeners.run();
						}
					})
					.create()
					.show();
		} else {
			tellListeners.run();
		}

		// The grant counter is reset as soon as the popup is queued, so it is shown at most once.
		if (numExtraMapsGivenToPre101Users > 0) {
			preferenceHelper.setNumExtraMapsGivenToPre101User(0);
		}
	}
}
