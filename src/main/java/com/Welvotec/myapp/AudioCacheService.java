package com.Welvotec.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one current AudioCacheMap, named by currentFileName, and runs downloads, saves and loads
 * through separate services whose results come back as local broadcasts. Each download started
 * here raises activeDownloadCount and keeps the service in the foreground until the count falls
 * back to zero.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * These action and extra strings are the contract with callers and helper services; changing a
	 * value breaks any intent that still uses the old string.
	 */
	final static String ACTION_START = "com.example.myapp.AudioCache.action.START";

	final static String EXTRA_ONLY_IF_CHANGED = "com.example.myapp.extra.ONLY_IF_CHANGED";

	final static String ACTION_SAVE_CACHE = "com.example.myapp.AudioCache.action.SAVE_CACHE";
	final static String ACTION_LOAD_CACHE = "com.example.myapp.AudioCache.action.LOAD_CACHE";
	final static String EXTRA_FILENAME = "com.example.myapp.extra.FILENAME";

	final static String ACTION_SET_ITEM = "com.example.myapp.AudioCache.action.SET_ITEM";
	final static String ACTION_DOWNLOAD = "com.example.myapp.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "com.example.myapp.AudioCache.action.DELETE";

	final static String EXTRA_FROM_URI = "com.example.myapp.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.example.myapp.extra.TO_PATH";

	public final static String BROADCAST_DOWNLOADED = "com.example.myapp.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.example.myapp.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_ERROR = "com.example.myapp.AudioCache.broadcast.ERROR";

	public final static String BROADCAST_SAVED = "com.example.myapp.AudioCache.broadcast.SAVED";
	public final static String EXTRA_ERROR_MESSAGE = "com.example.myapp.extra.ERROR_MESSAGE";

	public final static String BROADCAST_LOADED = "com.example.myapp.AudioCache.broadcast.LOADED";

	public final static String BROADCAST_DELETED = "com.example.myapp.AudioCache.broadcast.DELETED";

	public final static String BROADCAST_CANCELLED = "com.example.myapp.AudioCache.broadcast.CANCELLED";

	final static String EXTRA_OVERWRITE = "com.example.myapp.extra.OVERWRITE";
	final static String EXTRA_AUTOPLAY = "com.example.myapp.extra.AUTOPLAY";
	final static String EXTRA_AUTOPLAY_INTENT = "com.example.myapp.extra.AUTOPLAY_INTENT";

	public final static String BROADCAST_STATUS_CHANGE = "com.example.myapp.AudioCache.broadcast.STATUS_CHANGE";
	public final static String EXTRA_STATUS = "com.example.myapp.extra.STATUS";
	public final static String EXTRA_FILE = "com.example.myapp.extra.FILE";

	public final static String BROADCAST_DOWNLOADING = "com.example.myapp.AudioCache.broadcast.DOWNLOADING";

	// Global identifiers for saving settings
	public static final String PREFS_NAME = "AudioCacheService";

	// Cache maps by file name, so that other cache files can be merged
	// into the current one
	private static Map<String, AudioCacheMap> caches;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheApi.StatusListener listener;
	private String pendingSaveFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private String pendingLoadFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads still holding the foreground. Every path that ends a download lowers it,
	 * and it is clamped at zero so extra decrements cannot drive it negative.
	 */
	private int activeDownloadCount;
	/**
	 * The cache is dirty while lastChangeTime is later than lastSaveTime; see isDirty.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * URLs handed to the downloader and not yet finished. It is set back to null whenever it
	 * empties, so every reader must null-check it.
	 */
	private Set<String> downloadingUrls;
	private String currentFileName = "";
	private String queuedFileName = "";

	/**
	 * Reports deletions made inside the map. On failure the key, not the path, goes out as the
	 * error's file.
	 */
	private AudioCacheMap.FileDeletedListener mapListener = new AudioCacheMap.FileDeletedListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
				return;
			}
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built at field initialisation so a map exists before onCreate. onCreate keeps it unless it
	 * is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);

	/**
	 * Every state change of the current map stamps lastChangeTime, so downloads alone make the
	 * cache dirty and get it saved when the last one finishes.
	 */
	private AudioCacheApi.StatusListener serviceListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.State state)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, state);

			// If someone is already listening for this status, notify them
			if(AudioCacheService.this.listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a LocalBroadcastManager so we can send and receive local broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Oreo requires that we define a Notification Channel and associate it
		// with the notification's builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the id given to the builder in
			// getNotificationBuilder, or Oreo and later will not show the download notification.
			// Low importance keeps it quiet, and secret visibility hides it on the lock screen.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// If we haven't gotten a cache map yet create a new one
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
		}
		// Listen for status changes of the current map
		currentCache.statusListener = serviceListener;

		// Each registration here is paired with an unregister in onDestroy, which sets the field
		// back to null. These action strings are written out in full, so they must equal the ones
		// the helper services broadcast.
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.myapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.myapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.myapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.myapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.myapp.FileDownloader.broadcast.ERROR");
			// An intent matches only if the filter lists every category the intent carries, so
			// this lets broadcasts with the default category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.myapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.myapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.myapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is pending yet
				pendingSaveFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.myapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.myapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.myapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// No load is pending yet
				pendingLoadFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.myapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.myapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.myapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Every start intent must carry an action, because it is compared without a null check. With
	 * START_NOT_STICKY the system does not restart the service with a null intent after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Get the intent code
		String action = intent.getAction();

		// Handle START actions that come up from the activity
		if (action.equals(ACTION_START)) {
			// Nothing to do here, as things get initialized in onCreate
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			// Get the filename
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing name falls back to the current file. If both are empty, saveFile
			// drops the request.
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With EXTRA_ONLY_IF_CHANGED set, a clean cache is not saved. Without it the save
			// always goes ahead, subject to saveFile's own checks.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty()) {
				save(fileName);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			// Get the filename
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Same fallback as for saving. loadFile ignores an empty result or a name that is
			// already loading.
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do for this action
		}

		else if (action.equals(ACTION_DOWNLOAD)) {

			// Get the key, which is the download URL
			String key = intent.getStringExtra(EXTRA_FROM_URI);

			boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// A missing or empty key makes download return false after briefly entering and then
			// leaving the foreground.
			download(key, overwriteExisting, autoPlay, autoPlayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			// Get the key, which is the file URL
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			// A null key is tolerated here, because deleteCachedFile returns false for it.
			deleteCachedFile(key);
		}
		// Don't restart the service if it gets killed
		return START_NOT_STICKY;
	}

	/**
	 * Every call must be balanced by exactly one decrement, either through
	 * releaseDownloadForeground or a receiver branch. Progress updates are posted under the same
	 * id, so they replace this notification.
	 */
	private void startDownloadForeground(Notification notification) {
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Drops the download counter and leaves the foreground when nothing is left
	private void releaseDownloadForeground() {
		--activeDownloadCount;
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			// Saves before leaving the foreground. stopForeground(true) also removes the download
			// notification.
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void saveIfChanged() {
		// Skipped when nothing has changed since the last confirmed save. It always saves under
		// currentFileName.
		if(isDirty()) {
			saveFile(currentFileName, currentCache);
		}
	}

	private void save(String file) { saveFile(file, currentCache); }

	/**
	 * Only one save is tracked at a time, in pendingSaveFileName, until the saver reports SAVED,
	 * CANCELLED or ERROR. A second request for the same name is dropped meanwhile. A request for
	 * another name replaces the tracked one, and the earlier result is then ignored. Only the name
	 * travels in the intent, so the map is registered under it first. startForegroundService
	 * obliges the saver to call startForeground promptly on Oreo and later.
	 */
	private void saveFile(String file, AudioCacheMap map) {
		// If there's no file name or currently loaded map, don't bother saving
		if (file == null || file.length() == 0 || map == null) {
			return;
		}

		// If the requested file is the file we are currently saving just return
		if (file.equals(pendingSaveFileName)) {
			return;
		}

		// Create a saver task for the file name, and pass it to the service to perform
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// Keep the map registered under its file name so the saver can find it
		registerMap(file, map);

		// Pass the file name with the intent
		saverIntent.putExtra(EXTRA_FILENAME, file);

		// Remember the file we're saving
		pendingSaveFileName = file;

		// Start the saver as a foreground service
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * Uses the same single-slot tracking as saveFile, through pendingLoadFileName. A matching
	 * loader result clears it.
	 */
	void loadFile(String file) {
		// If there's no file name don't bother loading
		if (file == null || file.length() == 0) {
			return;
		}

		// Don't try to load a file that is already loading, just return
		if (file.equals(pendingLoadFileName)) {
			return;
		}

		// Create a loader task for the file name, and pass it to the service to perform
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

		// Pass the file name with the intent
		loaderIntent.putExtra(EXTRA_FILENAME, file);

		// Remember the file we're loading
		pendingLoadFileName = file;

		startService(loaderIntent);

		// If the queued file name is the file we are in the process of loading,
		// clear the queue
		if(file.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * The table is static, so maps outlive onDestroy and are shared by every instance of the
	 * service. ConcurrentHashMap rejects null values, which is why a null map removes the entry
	 * instead.
	 */
	public static void registerMap(String key, AudioCacheMap map) {
		if (key == null || key.length() == 0)
			return;
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (caches == null)
			return;
		if (map != null) {
			caches.put(key, map);
		}
		else {
			caches.remove(key);
		}
	}

	/**
	 * Returns null for an empty key, before anything has been registered, or when nothing is
	 * registered under the key.
	 */
	public static AudioCacheMap getMap(String key) {
		if (key == null || key.length() == 0 || caches == null)
			return null;
		return caches.get(key);
	}

	/**
	 * key must not be null. This starts a loader whose LOADED result, flagged for merging, is
	 * handled in AudioCacheLoaderReceiver. Names already recorded as not found in shared
	 * preferences are skipped, so each missing file is tried only once.
	 */
	public void mergeAndDelete(String key) {
		// If there's no file name return
		if (key.length() == 0)
			return;

		// If we've already checked and not found this map File, just
		// don't bother looking for it again
		if (AudioCacheService.isMarkedNotFound(this, key))
			return;

		// Don't load up cache we're currently using
		if (key.equals(currentFileName))
			return;

		// Load the file
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra(EXTRA_FILENAME, key);
		// Set the merge flag, so the loaded map gets merged and its file deleted
		loaderIntent.putExtra("com.example.myapp.extra.MERGE_AND_DELETE", true);

		// Unlike loadFile this sets no pending name, so several merges can run at once and none of
		// them blocks a normal load.
		startService(loaderIntent);
	}

	/**
	 * Registers and then saves under currentFileName, so the map can still be found by name after
	 * another map becomes current.
	 */
	private void saveCurrent() {
		registerMap(currentFileName, currentCache);
		save(currentFileName);
	}

	/**
	 * When nothing is registered under key, a fresh map, holding the current map's entries when
	 * merge is true, is registered, becomes current at once, and the file load starts; the loaded
	 * data arrives later through AudioCacheLoaderReceiver. With merge true, an existing map takes
	 * in the current map's entries before replacing it.
	 */
	private void setCurrentCache(String key, boolean merge) {
		// See if we have a cache loaded
		AudioCacheMap map = getMap(key);
		// If we don't, load the file
		if(map == null) {
			AudioCacheMap unnamed = currentCache;
			currentCache = new AudioCacheMap(getDefaultCapacity(), mapListener);
			// The new map keeps the unnamed map's entries until the loaded file is merged with it
			if (merge && unnamed != null) {
				currentCache.mergeFrom(unnamed);
			}
			currentCache.statusListener = serviceListener;
			registerMap(key, currentCache);
			loadFile(key);
		}
		// If we have the map simply select it
		else {
			// Listeners are reattached because onDestroy detaches them from the map it drops,
			// while the static table may still hold that map.
			map.fileDeletedListener = mapListener;
			map.statusListener = serviceListener;
			if (merge) {
				if (currentCache != null) {
					// A map is never merged into itself.
					if (map != currentCache) {
						// Merge the current map into this one
						map.mergeFrom(currentCache);
					}
				}
			}
			currentCache = map;
		}
		// Since this is now the selected map set this as the current filename
		currentFileName = key;
	}

	/**
	 * key must not be null. Reselecting the current name does nothing. An unnamed current cache is
	 * merged into the selected one; a named one is saved first and then left as is.
	 */
	public void selectFile(String key) {
		// If there's no file name return
		if (key.length() == 0)
			return;

		// See if we already selected this cache
		if(currentCache != null) {
			// If this map is already selected bail
			if (key.equals(currentFileName))
				return;
			// If there is no current file name the current cache must be
			// something we just created, and we should load any pending
			// changes into it
			if (currentFileName == null || currentFileName.length() == 0) {
				setCurrentCache(key, true);
				return;
			}
			// We should save the current cache so that it will still be in
			// a valid state when it is reselected later
			saveCurrent();
		}
		// Also reached when currentCache is null, in which case no merge takes place.
		setCurrentCache(key, false);
	}

	/**
	 * Example: a change stamped at 10 500 ms after a save confirmed at 10 000 ms leaves the cache
	 * dirty, and a SAVED result at 11 000 ms clears it again.
	 */
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	private void markDownloading(String key) {
		// Adding a URL that is already present changes nothing.
		if(downloadingUrls == null) {
			downloadingUrls = new ArraySet<String>();
		}
		downloadingUrls.add(key);
	}

	boolean isDownloading(String key) {
		// Safe when either the set or the key is null.
		return (downloadingUrls != null && key != null && downloadingUrls.contains(key));
	}

	/**
	 * Shorthand for a download with no overwrite and no auto-play.
	 */
	public boolean download(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Built once and reused, so the progress branch only swaps the text and the bar.
	 * setOnlyAlertOnce keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already downloading, already on disk, or handed to the
	 * downloader. Returns false when there is no current cache, the key is empty, or caching is
	 * disabled. The foreground is entered before those checks, so every exit after that point must
	 * release it.
	 */
	public boolean download(String key, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// If this url is already in the download queue we don't have
		// to add it again
		if (isDownloading(key))
		{
			return true;
		}
		Notification notification = getNotificationBuilder()
						.setContentText("")
					.build();
		startDownloadForeground(notification);
		if (currentCache != null && key != null && key.length() > 0) {
			// If we're not overwriting and the file is already on disk, just report it
			if(!overwriteExisting && currentCache.isCached(key)) {
				String path = currentCache.getFilePath(key);
				// An item marked cached whose file is missing falls through and is downloaded
				// again.
				if(new File(path).exists()) {
					currentCache.setState(key, CacheItem.State.READY);
					broadcastAlreadyInCache(key, path);
					// Download then play plays the file already there
					if (autoPlay && autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
					releaseDownloadForeground();
					return true;
				}
			}

			if (CachePrefs.isEnabled()) {
				// The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
				// cancelDownload acts only on QUEUED and DOWNLOADING.
				currentCache.setState(key, CacheItem.State.QUEUED);

				// Ensure that the cache directory exists
				new File(currentCache.getDirectory()).mkdirs();

				// The full name and path for the file we want to write into the cache
				String fullPath = currentCache.createFilePath(key);
				// Stored before the intent is built, so EXTRA_TO_PATH below reads back this same
				// path.
				currentCache.setFilePath(key, fullPath);

				// The cache file name passed below is what FileDownloaderReceiver compares with
				// currentFileName when a result arrives.
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				// The url we're going to download
				downloadIntent.putExtra(EXTRA_FROM_URI, key);
				// The path we are downloading TO
				downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
				// The type of file we are interested in downloading
				downloadIntent.putExtra("com.example.myapp.extra.ACCEPT_HEADER", "audio/*");
				// Auto-play switches
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// Pass down the cache file name as well
				downloadIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
				// Set the time to current
				downloadIntent.putExtra("com.example.myapp.extra.TIMESTAMP", System.currentTimeMillis());
				// Auto-play intent
				if(autoPlayIntent != null) {
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				}
				// Don't overwrite
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				// Reject HTML responses
				ArrayList<String> denyTypes = new ArrayList<>();
				denyTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.example.myapp.extra.UNACCEPTABLE_MIME_TYPES", denyTypes);

				startService(downloadIntent);

				// Save that we're downloading this, so that no one else tries
				markDownloading(key);
				// The counter stays raised here. It drops when the downloader reports this URL
				// finished, cancelled or failed.
				return true;
			}
		}
		releaseDownloadForeground();
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; an empty key or a missing current cache does
	 * nothing. The state and the counter change when the downloader's CANCELLED broadcast arrives,
	 * not here.
	 */
	public void cancelDownload(String key) {
		if(currentCache == null)
			return;
		if (key == null || key.length() == 0)
			return;
		CacheItem.State downloadState = currentCache.getState(key);
		boolean cancel = downloadState == CacheItem.State.QUEUED || downloadState == CacheItem.State.DOWNLOADING;
		if(cancel) {
			Intent cancelIntent = new Intent("com.example.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			// The url whose download is cancelled
			cancelIntent.putExtra(EXTRA_FROM_URI, key);
			// Set the time to current
			cancelIntent.putExtra("com.example.myapp.extra.TIMESTAMP", System.currentTimeMillis());
			// Pass down the cache file name as well
			cancelIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns true as soon as a cached item is found, before the file is actually gone. The
	 * outcome of deleting an existing file arrives as a DELETED or ERROR broadcast. A file already
	 * missing is reset without any broadcast, and an empty path changes nothing.
	 */
	public boolean deleteCachedFile(final String key)
	{
		if (currentCache == null || key == null || key.length() == 0)
			return false;

		if (!CachePrefs.isEnabled())
			return false;

		if (!currentCache.isCached(key))
			return false;

		// Delete the file from disk, then mark it as no longer downloaded
		final String path = currentCache.getFilePath(key);
		if(path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteChecked(boolean deleted) {
						if (deleted) {
							// currentCache is read when the callback runs, so it updates whichever
							// map is current once the delete finishes.
							currentCache.setDownloaded(key, false);
							currentCache.setState(key, CacheItem.State.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
			else {
				currentCache.setDownloaded(key, false);
				currentCache.setState(key, CacheItem.State.READY);
			}
		}
		return true;
	}

	/**
	 * The empty-string and false defaults below stand for having no current cache.
	 */
	public String getCacheDirectory() {
		return currentCache != null
					? currentCache.getDirectory()
					: "";
	}

	public CacheItem getItem(String key) {
		return currentCache != null
				? currentCache.getItem(key)
				: CacheItem.empty();
	}

	public boolean isTracked(String key) { return currentCache != null ? currentCache.hasItem(key) : false; }

	public boolean isCached(String key) {
		return currentCache != null
				? currentCache.isCached(key)
				: false;
	}

	public void setDownloaded(String key, boolean exists) {
		if(currentCache != null) {
			currentCache.setDownloaded(key, exists);
		}
	}

	public void setProgress(String key, int progress) {
		if(currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public void setState(String key, CacheItem.State state) {
		if(currentCache != null) {
			currentCache.setState(key, state);
		}
	}

	public void setProgressState(String key, int progress, CacheItem.State state) {
		if(currentCache != null) {
			currentCache.setProgressAndState(key, progress, state);
		}
	}

	public String getFilePath(String key) {
		return currentCache != null
				? currentCache.getFilePath(key)
				: "";
	}

	public String getTempPath(String key) {
		return currentCache != null
				? currentCache.getTempPath(key)
				: "";
	}

	/**
	 * Receivers are unregistered first, so the final save's result is not received and
	 * lastSaveTime is not updated. The pending names are cleared, so saveFile will not drop the
	 * final save. The map stays in the static table where saveFile registered it, even though
	 * currentCache is nulled.
	 */
	@Override
	public void onDestroy() {
		// Unregister our file downloader broadcast receiver
		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Unregister our saver broadcast receiver
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFileName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Do one last save to be on the safe side
		saveIfChanged();
		// Detach the cache object
		if (currentCache != null) {
			// Detaching the listeners stops a map still held in the static table from calling back
			// into this destroyed instance.
			currentCache.statusListener = null;
			currentCache.fileDeletedListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The broadcasts below go through LocalBroadcastManager, so only receivers in this process see
	 * them.
	 */
	void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_DOWNLOADED);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the original download URL
		intent.putExtra(EXTRA_FROM_URI, key);

		// And the download destination file
		intent.putExtra(EXTRA_TO_PATH, path);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String destination) {
		// Broadcast that the file is already in the cache
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the original download URL
		intent.putExtra(EXTRA_FROM_URI, key);

		// And the destination file, where the file is stored
		intent.putExtra(EXTRA_TO_PATH, destination);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String key) {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_LOADED);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the file name
		intent.putExtra(EXTRA_FILENAME, key);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String key) {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_CANCELLED);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the file name
		intent.putExtra(EXTRA_FILENAME, key);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_DELETED);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the original download URL
		intent.putExtra(EXTRA_FROM_URI, key);

		// And the destination file
		intent.putExtra(EXTRA_TO_PATH, path);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty EXTRA_FILE and no message at all.
	 */
	void broadcastError() {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_ERROR);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the file as empty, to indicate that it's not relevant
		intent.putExtra(EXTRA_FILE, "");

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String path, String message) {
		Intent intent = new Intent();
		// The action URI
		intent.setAction(BROADCAST_ERROR);
		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Report the error message
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		// And the file where the error occurred
		intent.putExtra(EXTRA_FILE, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_SAVED);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the file name
		intent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String key, String destination) {
		// Broadcast that the download has begun
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_DOWNLOADING);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the original download URL
		intent.putExtra(EXTRA_FROM_URI, key);

		// And the download destination file
		intent.putExtra(EXTRA_TO_PATH, destination);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state travels as its enum name string.
	 */
	private void broadcastStatusChange(String key, CacheItem.State state) {
		Intent intent = new Intent();

		// The action URI
		intent.setAction(BROADCAST_STATUS_CHANGE);

		// These are from our app, so say so
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Report the new status
		intent.putExtra(EXTRA_STATUS, state.name());

		// And the file reference, which is just the URL or URI of the file item
		intent.putExtra(EXTRA_FILE, key);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stored under "notfound_" plus the file name in the service's private preferences. apply
	 * writes in the background, but a read made right after still sees the new value.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key == null || key.length() == 0)
			return;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + key, true);
				editor.apply();
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String key)
	{
		if (key == null || key.length() == 0)
			return false;
		// See if we've marked this as not found before
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			return settings.getBoolean("notfound_" + key, false);
		}
		return false;
	}

	/**
	 * The capacity of every AudioCacheMap built in this class and its helper services.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads for cache files other than
	 * the current one. It never touches currentCache; it only clears the downloading set, fires
	 * auto-play and balances the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action, if any
			String action = intent.getAction();

			// Handle local broadcast saved
			if("com.example.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Get the file URL
				String key = intent.getStringExtra("com.example.myapp.extra.KEY");
				if (key == null || key.length() == 0)
					return;

				// Get the file path
				String path = intent.getStringExtra("com.example.myapp.extra.PATH");

				// Handle auto-play instructions
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoPlay) {
					PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoPlayIntent != null) {
						try {
							// A cancelled PendingIntent is ignored, so auto-play simply does not
							// happen.
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}

				// Only URLs tracked as downloading lower the counter. Others still get a
				// DOWNLOADED broadcast.
				if (AudioCacheService.this.isDownloading(key)) {
					// Remove the download URL from the list of downloading URLs
					if(downloadingUrls != null) {
						downloadingUrls.remove(key);
						// If that was the last one tear down the URL list
						if (downloadingUrls.isEmpty()) {
							downloadingUrls = null;
						}
					}
					// Broadcast the downloaded message
					broadcastDownloaded(key, path);
					// There's one less running download request pending
					--activeDownloadCount;
					// If the active download count has gone all the way down to zero stop
					// the service from the foreground and save what's been processed
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;

						saveIfChanged();

						// Go to the background
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(key, path);
				}
				return;
			}

			// Handle local broadcast cancel
			if("com.example.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Unlike the SAVED branch, nothing is broadcast for a cancel or an error here.
				String key = intent.getStringExtra("com.example.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					// If the key is referencing something we know is downloading
					// remove it from the download set, and let's see if anything
					// is still downloading
					if (isDownloading(key)) {
						// Remove the download URL from the list of downloading URLs
						if(downloadingUrls != null) {
							downloadingUrls.remove(key);
							// If that was the last one tear down the URL list
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						--activeDownloadCount;
						// If the active download count has gone all the way down to zero stop
						// the service from the foreground and save what's been processed
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							saveIfChanged();

							// Go to the background
							stopForeground(true);
						}
					}
				}
				return;
			}

			// Handle local broadcast error
			if("com.example.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					// If the key is referencing something we know is downloading
					// remove it from the download set, and let's see if anything
					// is still downloading
					if (isDownloading(key)) {
						// Remove the download URL from the list of downloading URLs
						if(downloadingUrls != null) {
							downloadingUrls.remove(key);
							// If that was the last one tear down the URL list
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						--activeDownloadCount;
						// If the active download count has gone all the way down to zero stop
						// the service from the foreground and save what's been processed
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							saveIfChanged();

							// Go to the background
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader progress and results. notifyIfDownloading is true when the download
	 * was started for the cache file that is current now. Otherwise a result is applied to
	 * currentCache only if that map already tracks the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action, if any
			String action = intent.getAction();
			// Get the cache file name, and determine if it's referencing the
			// cache file currently in use
			String fileNameToCache = intent.getStringExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME");
			// currentFileName may have changed since the download began, for example after
			// selectFile.
			boolean notifyIfDownloading = fileNameToCache != null && fileNameToCache.equals(currentFileName);

			// Handle local broadcast downloading
			if("com.example.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Get the file URL
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				// Make sure there is a URL, and that it's in the current cache or the current cache is being used
				if (key != null && key.length() > 0 && (notifyIfDownloading || currentCache.hasItem(key))) {
					// Get the "to" file path
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					currentCache.setState(key, CacheItem.State.DOWNLOADING);

					// Adding a URL that is already tracked changes nothing.
					markDownloading(key);

					// Broadcast the downloading signal
					broadcastDownloading(key, path);

				}
				return;
			}

			// Handle local broadcast downloaded
			if("com.example.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Get the file URL
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0) {
					if (notifyIfDownloading || currentCache.hasItem(key)) {
						// Get the "to" file path
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						currentCache.setDownloaded(key, true);

						currentCache.setState(key, CacheItem.State.DOWNLOADED);

						// Handle auto-play instructions
						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Only a download of the current cache or a tracked download
						// counts against the foreground download count
						boolean handlingNotification = notifyIfDownloading || isDownloading(key);

						// Remove the download URL from the list of downloading URLs
						if(downloadingUrls != null) {
							// handlingNotification has to be read before this removal, because
							// isDownloading returns false afterwards.
							downloadingUrls.remove(key);
							// If that was the last one tear down the URL list
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}

						// Broadcast the downloaded file
						broadcastDownloaded(key, path);

						if (handlingNotification) {
							// There's one less running download request pending
							--activeDownloadCount;

							// If the active download count has gone all the way down to zero stop
							// the service from the foreground and save what's been processed
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;

								saveIfChanged();

								// Go to the background
								stopForeground(true);
							}
						}
					}
					// This also runs when the block above has already updated currentCache through
					// hasItem. A download for another cache file is then recorded both in the
					// current map and in that file.
					if (!notifyIfDownloading) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (fileNameToCache != null && !fileNameToCache.isEmpty()) {
							if (key != null && !key.isEmpty()) {
								if (path != null && !path.isEmpty()) {
									// The download belongs to a cache file that is not the current
									// one, so let the updater record it in that file
									Intent updaterIntent = new Intent("com.example.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// Copies every extra from the downloader, auto-play
										// included, then sets name, key and path under the
										// updater's own extra names.
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", fileNameToCache);
									updaterIntent.putExtra("com.example.myapp.extra.KEY", key);
									updaterIntent.putExtra("com.example.myapp.extra.PATH", path);

									// startForegroundService obliges the updater to call
									// startForeground promptly on Oreo and later.
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
				return;
			}

			// Handle local broadcast progress
			if("com.example.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Get the file URL
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				// Make sure there is a URL, and that it's in the current cache or the current cache is being used
				if (key != null && key.length() > 0 && ((notifyIfDownloading || currentCache.hasItem(key)))) {
					// Get the download progress
					long progressBytes = intent.getLongExtra("com.example.myapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.myapp.extra.TOTAL_BYTES", 0);

					// Get the destination file name without its directory
					String destination = intent.getStringExtra(EXTRA_TO_PATH);
					// Example: "/files/cache/track.mp3" gives "track.mp3". A backslash is tried
					// only when no slash is found, a name with neither is used whole, and a null
					// destination leaves the text empty.
					String slug = "";
					if (destination != null) {
						int offset = destination.lastIndexOf('/');
						if (offset < 0) offset = destination.lastIndexOf('\\');
						if (offset >= 0) {
							slug = destination.substring(offset + 1);
						}
						else {
							slug = destination;
						}
					}

					// Byte counts are cast to int for the bar, so they show truly only below 2 147
					// 483 647 bytes. Example: 1 250 000 of 5 000 000 bytes draws a quarter-full
					// bar.
					Notification notification = getNotificationBuilder()
							.setContentText(slug)
							.setProgress((int)totalBytes, (int)progressBytes,false)
							.build();
					// Posting under the foreground notification's id replaces that notification
					// instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			// Handle local broadcast cancel
			if("com.example.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Get the file URL
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				// Make sure the key is in fact in the cache
				if (key != null && key.length() > 0 && (notifyIfDownloading || currentCache.hasItem(key))) {
					// The item is marked CANCELLED even when the URL was not tracked. The counter
					// drops only for the current cache file or a tracked URL.
					currentCache.setState(key, CacheItem.State.CANCELLED);

					// If it's in the downloading set remove it and drop the running
					// download count, and if nothing is left leave the foreground
					if (notifyIfDownloading || isDownloading(key)) {
						// Remove the download URL from the list of downloading URLs
						if(downloadingUrls != null) {
							downloadingUrls.remove(key);
							// If that was the last one tear down the URL list
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						// Drop the download counter
						--activeDownloadCount;

						// If there are no more active downloads save and leave the foreground
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							saveIfChanged();

							// Go to the background
							stopForeground(true);
						}
					}
				}
				return;
			}

			// Handle local broadcast error
			if("com.example.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
				// Get the file URL
				String key = intent.getStringExtra(EXTRA_FROM_URI);

				// Make sure there is a URL, and that it's in the current cache or the current cache is being used
				if (key != null && key.length() > 0 && (notifyIfDownloading || currentCache.hasItem(key))) {
					currentCache.setState(key, CacheItem.State.ERROR);

					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(key, errorMessage);
					}
					else {
						broadcastError();
					}

					// If it's in the downloading set remove it and drop the running
					// download count, and if nothing is left leave the foreground
					if (notifyIfDownloading || isDownloading(key)) {
						// Remove the download URL from the list of downloading URLs
						if(downloadingUrls != null) {
							downloadingUrls.remove(key);
							// If that was the last one tear down the URL list
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						// Drop the download counter
						--activeDownloadCount;

						// If there are no more active downloads save and leave the foreground
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;

							saveIfChanged();
							// Go to the background
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results for both loadFile and mergeAndDelete. Merge results are
	 * told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action, if any
			String action = intent.getAction();

			// Handle local broadcast loaded
			if("com.example.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// See if we have a cache loaded that we can merge with the current cache
						AudioCacheMap map = null;
						// A merge never targets the current file; mergeAndDelete refuses that name
						// as well.
						if (!fileName.equals(currentFileName)) {
							map = getMap(fileName);
						}
						// If nothing is registered under the loaded name, the result is dropped:
						// the file is kept and not marked as not found.
						if (map != null) {
							map.fileDeletedListener = mapListener;
							map.statusListener = serviceListener;
							if (map != currentCache) {
								// Merge the current map into this one
								if(currentCache != null) {
									map.mergeFrom(currentCache);
								}
							}
							// The loaded map takes over the current map's entries and its name. It
							// becomes currentCache and is registered under currentFileName, while
							// its own name is removed from the table below, and lastChangeTime is
							// stamped so the merged result gets saved.
							currentCache = map;
							registerMap(currentFileName, currentCache);
							// The loaded file has been merged, so delete it
							File cacheFile = getFileStreamPath(fileName);
							String cacheFilePath = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleteChecked(boolean deleted) {
									}
								}).execute(cacheFilePath);
							}
							// Marked so that mergeAndDelete does not load this name again, now
							// that its file has been deleted.
							markNotFound(AudioCacheService.this, fileName);
							// The merged map is no longer kept under its own name
							if (caches != null) {
								caches.remove(fileName);
							}
							// The merged map is now dirty
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
						return;
					}
					// Only a load for the current name is applied. A result for any other name is
					// ignored here, and pendingLoadFileName stays as it was.
					if (fileName.equals(currentFileName)) {
						// Select the loaded map as the current cache
						setCurrentCache(fileName, true);
						// If the queued file name is the file we just loaded
						// clear the queue
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						// Consider this as a change
						lastChangeTime = System.currentTimeMillis();
						// Notify the UI that the file has been loaded
						broadcastLoaded(fileName);
						// Clear the "pending" file name
						pendingLoadFileName = "";
					}
				}
				return;
			}

			// Handle local broadcast cancel
			if("com.example.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Make sure the file name is a match with the file name we're expecting
				if (fileName != null && fileName.equals(pendingLoadFileName)) {
					// Notify the UI that the load has been cancelled
					broadcastCancelled(fileName);
					pendingLoadFileName = "";
				}
				return;
			}

			// Handle local broadcast not found
			if("com.example.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// If this was a merge and delete operation mark the file as not to be looked for again
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE",false);
				// A merge whose file is missing is recorded so it is not retried, and no error is
				// broadcast.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				// Make sure the file name is a match with the file name we're expecting
				if (fileName != null && fileName.equals(pendingLoadFileName)) {
					// Notify the UI that there has been an error
					broadcastError();
					pendingLoadFileName = "";
				}
				return;
			}

			// Handle local broadcast load error
			if("com.example.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Errors of a merge and delete operation are ignored
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE",false);
				// A merge that fails is not recorded as not found, so a later mergeAndDelete can
				// try that name again.
				if(mergeAndDelete) {
					return;
				}
				// Make sure the file name is a match with the file name we're expecting
				if (fileName != null && fileName.equals(pendingLoadFileName)) {
					// Notify the UI that there has been an error
					broadcastError();
					pendingLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the save held in pendingSaveFileName counts, and each
	 * outcome frees that slot and starts any queued load. lastSaveTime takes the time the result
	 * arrives, so changes stamped while the saver ran also count as saved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action, if any
			String action = intent.getAction();

			// Handle local broadcast saved
			if("com.example.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Make sure the file name is a match with the file name we're expecting
				if (fileName != null && fileName.equals(pendingSaveFileName)) {
					// Note the time of the last save
					lastSaveTime = System.currentTimeMillis();

					// Notify the UI that the file has been saved
					broadcastSaved(fileName);

					// Clear the "pending" file name because the save is complete
					pendingSaveFileName = "";

					// If there is a queued file load it now
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// loadFile already clears queuedFileName when it starts this same name.
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}

			// Handle local broadcast cancel
			if("com.example.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Make sure the file name is a match with the file name we're expecting
				if (fileName != null && fileName.equals(pendingSaveFileName)) {
					// Notify the UI that the save has been cancelled
					broadcastCancelled(fileName);

					// Clear the "pending" file name because the save is cancelled
					pendingSaveFileName = "";

					// If there is a queued file load it now
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}

			// Handle local broadcast error
			if("com.example.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Get the file name
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Make sure the file name is a match with the file name we're expecting
				if (fileName != null && fileName.equals(pendingSaveFileName)) {
					// Notify the UI that there has been an error
					broadcastError();

					// Clear the "pending" file name because the save was unsuccessful
					pendingSaveFileName = "";

					// If there is a queued file load it now
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
}
