/*
 * Keeps an in-memory map of cached audio items for one current cache file, starts downloads into
 * it, and hands loading and saving of cache files to separate loader and saver services. Four
 * inner receivers take the local broadcasts of the downloader, saver, loader and updater, update
 * item states, the pending-URL set and the active-download counter, and re-send the results as
 * AudioCache broadcasts. A static registry keyed by cache filename holds maps across file switches
 * and across service instances. Each non-pending download raises the counter and puts the service
 * in the foreground. The terminal broadcast that ends it lowers the counter, and reaching zero
 * saves unsaved changes and leaves the foreground.
 */
package com.mivorio.dev781143.app1025426;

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

public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Process-wide map from cache filename to its map, created on first registration and shared by
	 * every instance of the service. A map put here outlives a destroyed instance, so later
	 * instances can pick it up again.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;

	/**
	 * Null or empty filenames are ignored. A null cache removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values. Registering the same name again replaces the
	 * previous map.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(filename, cache);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(filename);
		}
		return null;
	}

	/**
	 * Saves the current map under currentFile only when isUnsaved reports a status change newer
	 * than the last completed save.
	 */
	private void saveIfChanged() {
		if (isUnsaved()) {
			startSave(currentFile, cache);
		}
	}
	/**
	 * Persists a flag named "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. loadAndMerge reads this flag and skips the file from then on. apply writes the
	 * flag asynchronously.
	 */
	private static void markNotFound(Context context, String currentFile) {
		if (currentFile != null && currentFile.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putBoolean(
							"notfound_" + currentFile, true);
					ed.apply();
				}
			}
		}
	}
	/**
	 * A request for the file already being saved is dropped until a saver broadcast clears
	 * savingFile. The intent carries only the filename, so the map is registered first to make it
	 * reachable under that name through getCache. startForegroundService is used so the saver can
	 * be started from the background on Android O and later.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saveIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Makes filename current and reuses its registered map if one exists. The reused map takes
	 * this service's callbacks, because it may still hold those of a destroyed instance. An
	 * unknown file gets a fresh registered map, or with save the current one, and its contents
	 * then arrive through loadFile.
	 */
	private void switchCurrent(String filename, boolean save) {
		// Example with currentFile "a" and a call for "b": if "b" is registered, its map is
		// reused. Otherwise a map is registered under "b" and a load of "b" is requested.
		AudioCacheMap prevCache = getCache(filename);
		if (prevCache == null) {
			// With save set and an existing map, the current map itself is registered under the
			// new name, so items gathered before the switch stay in it. Without save, the file
			// starts from an empty map.
			if (!save || cache == null) {
				cache = new AudioCacheMap(deleteCallback);
			}
			// Attaching the service's listener lets status changes in this map stamp
			// lastChangeTime and reach broadcast receivers.
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			// loadFile does nothing when filename is already the file being loaded. The LOADED
			// branch of the loader receiver depends on this, because it calls this method while
			// loadingFile still names the file.
			loadFile(filename);
		} else {
			prevCache.deleteCallback = deleteCallback;
			prevCache.statusListener = statusListener;
			// When saving, the entries of the outgoing map are handed to the registered map
			// through mergeFrom. The reused map then replaces the outgoing one.
			if (save && cache != null && prevCache != cache) {
				prevCache.mergeFrom(cache);
			}
			cache = prevCache;
		}
		// currentFile is updated last. The loader receiver accepts a plain LOADED result only for
		// the name stored here, so a load started above is recognised when its result arrives.
		currentFile = filename;
	}

	/**
	 * Both timestamps start at 0, so a new instance counts as saved until a status change or a
	 * load stamps lastChangeTime. Example: a change at 1000 ms and a save that finished at 900 ms
	 * give true, and a save that finished at 1200 ms gives false.
	 */
	private boolean isUnsaved() {
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * Takes the downloader's broadcasts. A broadcast counts as current when its cache filename
	 * equals currentFile. Otherwise it is applied to the map only if the URL is tracked there,
	 * which covers downloads started under another file whose items were merged in.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String localFileName = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = localFileName != null && localFileName.equals(currentFile);
			// Marks the item as downloading, records it as pending (the set ignores duplicates),
			// and re-sends the event as an AudioCache DOWNLOADING broadcast for UI listeners.
			if ("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isTracked(url))) {
					String path = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH");
					cache.setState(url, CacheItem.CacheState.DOWNLOADING);
					addPending(url);
					broadcastDownloading(url, path);
				}
			}
			if ("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isTracked(url))) {
					String path = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH");
					// A finished download is pinned; deleteFile unpins it again.
					cache.setPinned(url, true);
					cache.setState(url, CacheItem.CacheState.DOWNLOADED);
					// The autoplay PendingIntent travels with the download request and comes back
					// in this broadcast. A target that was cancelled in the meantime is ignored.
					boolean isAutoStart = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY", false);
					if (isAutoStart) {
						PendingIntent autoIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY_INTENT");
						if (autoIntent != null) {
							try {
								autoIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Autoplay target no longer exists
							}
						}
					}
					// wasPending is read before the URL is removed from the set, because isPending
					// would return false after removal. Example: two downloads running give a
					// counter of 2. The first DOWNLOADED brings it to 1 and the service stays in
					// the foreground. The second brings it to 0, saves if changed, and removes the
					// notification.
					boolean wasPending = isCurrent || isPending(url);
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) {
							// An empty set is dropped to null. addPending creates it again on
							// demand, and isPending treats null as empty.
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(url, path);
					if (wasPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Runs even when the tracked check above failed. The updater gets the original
				// extras plus KEY and PATH, so the download can be recorded in the cache file that
				// was current when it started. The updater's own broadcasts come back to the
				// receiver below.
				if (!isCurrent) {
					// The download belongs to another cache file; let the updater record it there
					String path = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH");
					if (localFileName != null && !localFileName.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
						Intent updaterIntent = new Intent("com.mivorio.dev781143.app1025426.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.mivorio.dev781143.app1025426.extra.AUDIO_CACHE_FILENAME", localFileName);
						updaterIntent.putExtra("com.mivorio.dev781143.app1025426.extra.KEY", url);
						updaterIntent.putExtra("com.mivorio.dev781143.app1025426.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			// Progress updates the same notification id used by startForeground, so the ongoing
			// notification shows the file being fetched. The shared builder keeps its title and
			// flags between updates.
			if ("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isTracked(url))) {
					long progress = intent.getLongExtra("com.mivorio.dev781143.app1025426.extra.PROGRESS_BYTES", 0);
					long progressTotal = intent.getLongExtra("com.mivorio.dev781143.app1025426.extra.TOTAL_BYTES", 0);
					String fileName = "";
					String path = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH");
					if (path != null) {
						// The text is the last path segment: '/' is searched first, then '\\'.
						// Example: "/data/cache/a.mp3" gives "a.mp3". A path with no separator is
						// shown whole, and a null path leaves the text empty.
						int lastSlashPos = path.lastIndexOf('/');
						if (lastSlashPos < 0) {
							lastSlashPos = path.lastIndexOf('\\');
						}
						if (lastSlashPos >= 0) {
							fileName = path.substring(lastSlashPos + 1);
						} else {
							fileName = path;
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) progressTotal, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification,
							notification);
				}
			}
			// Same pending and counter bookkeeping as DOWNLOADED, except that the item is neither
			// pinned nor announced as downloaded.
			if ("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isTracked(url))) {
					cache.setState(url, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// The error is re-sent with its message when one is present. Otherwise the error
			// broadcast carries an empty FILE extra and no message.
			if ("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cache.isTracked(url))) {
					cache.setState(url, CacheItem.CacheState.ERROR);
					String msg = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						broadcastError(url, msg);
					} else {
						broadcastError();
					}
					if (isCurrent || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles results of the updater, which records downloads into cache files other than the
	 * current one. Only keys still pending in this instance change the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.PATH");
					boolean isAutoStart = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY", false);
					if (isAutoStart) {
						PendingIntent autoIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY_INTENT");
						if (autoIntent != null) {
							try {
								autoIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Autoplay target no longer exists
							}
						}
					}
					// On SAVED, DOWNLOADED is re-sent whether or not the key was pending. Only the
					// counter and the pending set depend on wasPending.
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.KEY");
				if (key != null && key.length() > 0) {
					boolean wasPending = isPending(key);
					if (wasPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Only a result for the file named in savingFile is accepted, so late results from earlier
	 * saves are ignored. lastSaveTime advances only on SAVED. After CANCELLED or ERROR the map
	 * still counts as unsaved, and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					// Once no save is running, a load waiting in pendingLoad is started and the
					// field is cleared.
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results. A plain LOADED for the current file adopts the loaded map. A
	 * merge-and-delete LOADED folds another file's map into the current one and removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.MERGE_AND_DELETE", false);
					boolean merged = false;
					// Example with current file "b" and a loaded "a": the map registered for "a"
					// absorbs the map of "b" and becomes the current map, registered as "b". The
					// file "a" is deleted from internal storage, flagged as not found, and dropped
					// from the registry. Without a registered map for "a", nothing is merged and
					// no broadcast is sent.
					if (isMergeAndDelete) {
						if (filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap prevCache = getCache(filename);
							if (prevCache != null) {
								if (prevCache != null) {
									prevCache.deleteCallback = deleteCallback;
									prevCache.statusListener = statusListener;
									if (prevCache != cache && cache != null) {
										prevCache.mergeFrom(cache);
									}
									cache = prevCache;
									registerCache(currentFile, cache);
								}
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion runs as a background task, and its result is
									// not used.
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Stamping the change time makes isUnsaved true, so the next
							// saveIfChanged writes the merged map under the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						switchCurrent(filename, true);
						if (filename.equals(pendingLoad)) {
							pendingLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.MERGE_AND_DELETE", false);
				if (isMergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.MERGE_AND_DELETE", false);
				if (!isMergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Empty currentFile means no file has been chosen yet; setCurrentFile treats that as the first
	 * switch. loadingFile and savingFile name the load and save in flight, are set to "" in
	 * onCreate, and block duplicate requests for the same name.
	 */
	private String currentFile = "";
	private String loadingFile;
	private String savingFile;
	private String pendingLoad = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Wall-clock milliseconds of the last status change or load and of the last completed save,
	 * compared by isUnsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * URLs whose downloads were started and have not yet reported an end; null rather than empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download requests holding the foreground state. It is raised in download and
	 * lowered by terminal broadcasts, and it is clamped at 0 so extra end events cannot push it
	 * negative.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * One builder is created lazily and reused by download and by progress updates. Each caller
	 * sets its own content text before build, which replaces the text of the previous build. It
	 * uses the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Given to every map this instance owns, and reassigned to reused registry maps, so delete
	 * results reach the live instance. Failures are reported as errors that name the path.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public void onDeleteResult(String url, String path, boolean result) {
			if (result) {
				broadcastDeleted(url, path);
			} else {
				broadcastError(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Package-private. It is null after onDestroy, which is why every public accessor checks it
	 * first.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	/**
	 * Each status change stamps lastChangeTime, keeping the map unsaved until the next save. It
	 * also re-sends the change and forwards it to externalListener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(url, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(url, status);
			}
		}
	};

	private void saveFile(String filename) {
		startSave(filename, cache);
	}

	/**
	 * ArraySet keeps the small set of pending URLs compact. Adding a URL that is already there has
	 * no effect.
	 */
	private void addPending(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}
	private StatusListener externalListener;
	LocalBroadcastManager broadcastManager;
	/**
	 * All outgoing events go through LocalBroadcastManager, so they stay inside the process.
	 * CATEGORY_DEFAULT is added to match filters that require it, as this service's own filters
	 * do. broadcastManager is set in onCreate and must exist before any of these run.
	 */
	private void broadcastStatusChange(String url, CacheItem.CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.STATUS", state.name());
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends the generic error with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		broadcastError("");
	}
	private void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Uses the same ERROR action as the one-argument form, adding ERROR_MESSAGE so receivers can
	 * show the reason.
	 */
	final void broadcastError(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	public AudioCacheService() {
	}
	/**
	 * Only repeat requests for the name already in loadingFile are refused. A different name
	 * replaces loadingFile, so only the latest load's CANCELLED, FILE_NOT_FOUND or ERROR result is
	 * honoured. A matching pendingLoad is cleared because the load is now running.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && (!filename.equals(loadingFile))) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FILENAME", filename);
			loadingFile = filename;
			startService(loadIntent);
			if (filename.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}

	}
	/**
	 * Each bind returns a new ServiceBinder wrapping this instance, through which clients call the
	 * public methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Order matters here. The broadcast manager must exist before any receiver or broadcast, and
	 * on Android O and later the channel must exist before startForeground posts a notification
	 * with its id. A null or EMPTY map is replaced and given the status listener. Each receiver is
	 * registered once, and savingFile and loadingFile are reset so the equality checks start from
	 * "".
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev781143.app1025426.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev781143.app1025426.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no further broadcast changes state. saveIfChanged then
	 * starts a save, and because savingFile was just reset, this save is not blocked by one still
	 * in flight. Detaching the callbacks keeps a map held by the registry from calling into this
	 * destroyed instance; switchCurrent or the loader receiver reattaches them later.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. For SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME
	 * falls back to currentFile. SAVE_CACHE saves unconditionally unless ONLY_IF_CHANGED is set.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.mivorio.dev781143.app1025426.AudioCache.action.START".equals(intent.getAction())) {
			// Nothing to do; starting keeps the service alive
		} else if ("com.mivorio.dev781143.app1025426.AudioCache.action.SAVE_CACHE".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isUnsaved()) {
				saveFile(filename);
			}
		} else if ("com.mivorio.dev781143.app1025426.AudioCache.action.LOAD_CACHE".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if ("com.mivorio.dev781143.app1025426.AudioCache.action.SET_ITEM".equals(intent.getAction())) {
			// Not handled
		} else if ("com.mivorio.dev781143.app1025426.AudioCache.action.DOWNLOAD".equals(intent.getAction())) {
			String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		} else if ("com.mivorio.dev781143.app1025426.AudioCache.action.DELETE".equals(intent.getAction())) {
			String url = intent.getStringExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI");
			deleteFile(url);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes Android call onRebind for clients that bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set, so the loader receiver
	 * folds it into the current map and deletes it. Files flagged as not found and the current
	 * file itself are skipped.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean invalidFile = false;
			if (filename.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sp != null) {
					invalidFile = sp.getBoolean("notfound_" + filename, false);
				}
			}
			if (!invalidFile && !filename.equals(currentFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev781143.app1025426.extra.FILENAME", filename);
				loadIntent.putExtra("com.mivorio.dev781143.app1025426.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Does nothing for the current file. For the first file chosen, the map in use is kept under
	 * the new name. Otherwise the outgoing map is registered and saved under the old name, then
	 * the new file reuses its registered map or starts fresh with a load. Example: "a" to "b"
	 * saves "a", then makes "b" current.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchCurrent(filename, true);
					return;
				}
				registerCache(currentFile, cache);
				saveFile(currentFile);
			}
			switchCurrent(filename, false);
		}
	}

	/**
	 * Null-safe: a null source or an absent set means not pending.
	 */
	final boolean isPending(String source) {
		return pendingDownloads != null && source != null && pendingDownloads.contains(source);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	@Override
	public final boolean downloadFile(String source) {
		return download(source, false, false, null);
	}

	/**
	 * An already pending source returns true and leaves the counter alone. Otherwise the counter
	 * is raised, and the check after the branch lowers it again unless a download was actually
	 * started. Example: counter 0 and a cached source give 1 then 0, triggering saveIfChanged and
	 * stopForeground. Offline or empty sources return false.
	 */
	public final boolean download(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;
		if (!isPending(source)) {
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// The counter is raised and the foreground notification shown before any check, once
			// for each non-pending request; one that starts no download gives it back below.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			if (cache != null && source != null && source.length() > 0) {
				// The file is fetched again when overwrite is set, the item is not cached, or its
				// recorded path no longer exists on disk. An existing file is reported as
				// ALREADY_IN_CACHE instead.
				if (overwrite || !cache.isCached(source) || !(new File(cache.getPath(source))).exists()) {
					if (NetworkState.isConnected()) {
						cache.setState(source, CacheItem.CacheState.QUEUED);
						String target;
						// The cache directory is created before makePath assigns the target, so
						// the downloader can write into it. setPath stores the target path, which
						// is then read back for the intent.
						new File(cache.getCacheDir()).mkdirs();
						target = cache.makePath(source);
						cache.setPath(source, target);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", source);
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", cache.getPath(source));
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY", autoplay);
						// The current filename is stamped on the request and returned in the
						// downloader's broadcasts. This lets FileDownloaderReceiver tell whether a
						// result still belongs to the current file after a switch.
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUDIO_CACHE_FILENAME", currentFile);
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.mivorio.dev781143.app1025426.extra.OVERWRITE", false);
						ArrayList<String> badMimeTypes = new ArrayList<>();
						badMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.mivorio.dev781143.app1025426.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
						startService(intent);
						// Marked pending only after the downloader was started, so the check below
						// keeps the counter raised until a terminal broadcast lowers it.
						addPending(source);
						result = true;
					}
				} else {
					cache.setState(source, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(source, cache.getPath(source));
					result = true;
				}
			}
		} else {
			result = true;
		}
		// Offline, already cached or without a source, no downloader broadcast will end it.
		if (!isPending(source)) {
			activeDownloads--;
			if (activeDownloads <= 0) {
				activeDownloads = 0;
				saveIfChanged();
				stopForeground(true);
			}
		}
		return result;
	}

	/**
	 * Tells listeners the item already has a file on disk, with its path, so they need not wait
	 * for a download.
	 */
	private void broadcastAlreadyInCache(String source, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev781143.app1025426.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", source);
		intent.putExtra("com.mivorio.dev781143.app1025426.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only queued or downloading items are sent a cancel request. The downloader's CANCELLED
	 * broadcast then updates the state, the pending set and the counter.
	 */
	@Override
	public final void cancelDownload(String source) {
		if (cache != null && source != null && source.length() > 0) {
			CacheItem.CacheState state = cache.getState(source);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev781143.app1025426.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev781143.app1025426.extra.FROM_URI", source);
				intent.putExtra("com.mivorio.dev781143.app1025426.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev781143.app1025426.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached source, before the background delete finishes. The outcome
	 * arrives as DELETED or an error broadcast. If the file is already gone, the item is unpinned
	 * and set to READY without any broadcast.
	 */
	@Override
	public final boolean deleteFile(String source) {
		boolean result = false;
		if (cache != null && source != null && source.length() > 0 && cache.isCached(source)) {
			String path = cache.getPath(source);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onDeleteResult(boolean delResult) {
							if (delResult) {
								cache.setPinned(source, false);
								cache.setState(source, CacheItem.CacheState.READY);
								broadcastDeleted(source, path);
							} else {
								broadcastError(source, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cache.setPinned(source, false);
					cache.setState(source, CacheItem.CacheState.READY);
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map.
	 */
	@Override
	public final CacheItem getItem(String source) {
		CacheItem item;
		if (cache != null) {
			item = cache.getItem(source);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	@Override
	public final boolean isTracked(String source) {
		boolean result = false;
		if (cache != null) {
			result = cache.isTracked(source);
		}
		return result;
	}

	@Override
	public final boolean isCached(String source) {
		boolean result = false;
		if (cache != null) {
			result = cache.isCached(source);
		}
		return result;
	}

	/**
	 * Returns "" when there is no map.
	 */
	@Override
	public final String getCachePath(String source) {
		String result = "";
		if (cache != null) {
			result = cache.getPath(source);
		}
		return result;
	}

	/**
	 * These setters forward to the map and do nothing when it is null.
	 */
	@Override
	public final void setProgress(String source, int progress) {
		if (cache != null) {
			cache.setProgress(source, progress);
		}
	}

	@Override
	public final void setStatus(String source, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setState(source, status);
		}
	}

	@Override
	public final void setPinned(String source, boolean pinned) {
		if (cache != null) {
			cache.setPinned(source, pinned);
		}
	}

	/**
	 * Shared by the channel created in onCreate and by the notification builder; on Android O and
	 * later the two must match for the download notification to be shown.
	 */
	static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

}
