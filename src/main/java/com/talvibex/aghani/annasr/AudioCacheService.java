/*
 * Keeps a map of cached audio downloads for the current cache file, starts downloads through
 * FileDownloader, and relays the replies of the downloader, saver, loader and updater services as
 * its own local broadcasts. A download runs like this: startDownload marks the key QUEUED, fixes
 * its path, raises the foreground notification and records the key as pending.
 * FileDownloaderReceiver then updates the status and the progress notification, and on the end of
 * each counted download it lowers activeDownloads. When that count reaches zero it saves if needed
 * and leaves the foreground. Saves and loads go to separate services and are tracked by
 * savingFilename, loadingFilename and queuedFilename. Maps are shared through the static cacheMaps
 * registry keyed by cache filename, and lastChangeTime against lastSaveTime decides whether a save
 * is needed.
 */
package com.talvibex.aghani.annasr;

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

public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Name of the cache file whose map is current; empty until setCurrentFile runs. Each download
	 * carries it as AUDIO_CACHE_FILENAME, so the receiver can tell whether a result belongs to
	 * this map.
	 */
	String    currentFilename = "";
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set when the saver reports SAVED for savingFilename. hasChanged compares it with
	 * lastChangeTime, which is stamped by every status change and by each relevant load.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the load in flight, or empty. loadFile will not start a second load for the same
	 * name. Loader replies of CANCELLED, FILE_NOT_FOUND or ERROR count only when they name this
	 * file.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight, or empty. startSaving skips a file already being saved, and
	 * saver replies for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * When non-empty, this file is loaded as soon as the current save ends, whatever way it ends.
	 */
	private String queuedFilename = "";
	/**
	 * Number of downloads started by startDownload that have not yet finished, been cancelled or
	 * failed. It is clamped at zero. Each time it reaches zero the map is saved if changed and the
	 * foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Keys being downloaded. It is null rather than empty when there are none: each removal site
	 * sets it back to null, so every reader must check for null, as isPending does.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * When set, it gets every status change after the local STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener externalListener;

	/**
	 * Static registry of maps by cache filename, shared by every instance and created on first
	 * registration. startSaving registers the map here before starting AudioCacheSaver, which is
	 * passed only the filename.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
	 * message names the path that could not be removed.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(final String key,final String path,boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(key,path);
			}
			else
			{
				broadcastErrorFor(
						key,
						getString(R.string.unable_to_delete_file,path)
				);
			}
		}
	};

	/**
	 * Replaced in onCreate when it is null or AudioCacheMap.EMPTY, and given statusListener there.
	 * Until then, status changes on this map broadcast nothing.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Stamps lastChangeTime so that hasChanged reports unsaved work. It then broadcasts
	 * STATUS_CHANGE with the enum name of the status and the key, and finally forwards the change
	 * to externalListener.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(final String filename, CacheItem.Status newStatus)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.talvibex.aghani.annasr.extra.STATUS",newStatus.name());
			i.putExtra("com.talvibex.aghani.annasr.extra.FILE",filename);
			broadcastManager.sendBroadcast(i);
			if (externalListener != null)
			{
				externalListener.onStatusChanged(filename,newStatus);
			}
		}
	};

	/**
	 * Handles the five FileDownloader actions. A reply is acted on when it is tagged with
	 * currentFilename or when its key has an entry in the current map. Besides that, DOWNLOADED
	 * for another cache file is forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			// True only when the tag equals currentFilename. A missing tag gives false, so such
			// replies are matched only through hasEntry.
			boolean forCurrentCache = false;
			String audioCache = intent.getStringExtra(
					"com.talvibex.aghani.annasr.extra.AUDIO_CACHE_FILENAME"
			);
			if (audioCache != null && audioCache.equals(currentFilename))
			{
				forCurrentCache = true;
			}

			// Sets DOWNLOADING and records the key as pending; a key added twice stays once in the
			// set. It then re-broadcasts the event under the AudioCache action with the key and
			// target path.
			if ("com.talvibex.aghani.annasr.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FROM_URI"
				);
				if (key != null && key.length() > 0)
				{
					if (forCurrentCache || cacheMap.hasEntry(key))
					{
						final String path = intent.getStringExtra(
								"com.talvibex.aghani.annasr.extra.TO_PATH"
						);
						cacheMap.setStatus(key,CacheItem.Status.DOWNLOADING);
						addPendingDownload(key);
						Intent i = new Intent();
						i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.talvibex.aghani.annasr.extra.FROM_URI",key);
						i.putExtra("com.talvibex.aghani.annasr.extra.TO_PATH",path);
						broadcastManager.sendBroadcast(i);
					}
				}
			}

			if ("com.talvibex.aghani.annasr.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FROM_URI"
				);
				if (key != null && key.length() > 0)
				{
					if (forCurrentCache || cacheMap.hasEntry(key))
					{
						final String path = intent.getStringExtra(
								"com.talvibex.aghani.annasr.extra.TO_PATH"
						);
						// Both calls go through the current map. The status change fires
						// statusListener, which stamps lastChangeTime, so the next saveIfChanged
						// writes the new entry.
						cacheMap.setRetained(key,true);
						cacheMap.setStatus(key,CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra(
								"com.talvibex.aghani.annasr.extra.AUTOPLAY", false
						);
						// The caller's PendingIntent is sent only when AUTOPLAY is true. A
						// cancelled PendingIntent is ignored without any broadcast.
						if (autoplay)
						{
							PendingIntent pi = intent.getParcelableExtra(
									"com.talvibex.aghani.annasr.extra.AUTOPLAY_INTENT"
							);
							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (PendingIntent.CanceledException cex)
								{}
							}
						}
						// This must be computed before the key is removed below; afterwards
						// isPending would return false and activeDownloads would never be lowered
						// for this download.
						boolean clearPD = (forCurrentCache || isPending(key));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key,path);
						// Only counted downloads lower activeDownloads. The last one to end saves
						// the current map if changed and removes the foreground notification.
						if (clearPD)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (! forCurrentCache)
					{
						// the download belongs to another cache file:
						// let the updater store it in that file
						final String path = intent.getStringExtra(
								"com.talvibex.aghani.annasr.extra.TO_PATH"
						);
						// All three values must be non-empty. This branch also runs when the key
						// matched the current map only through hasEntry, so such a download is
						// recorded both in the current map and, by the updater, in the tagged
						// file. The updater gets every original extra, such as AUTOPLAY, plus KEY
						// and PATH.
						if (audioCache != null && !audioCache.isEmpty()
								&& key != null && !key.isEmpty()
								&& path != null && !path.isEmpty()
						)
						{
							Intent i = new Intent(
									"com.talvibex.aghani.annasr.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							i.putExtras(intent.getExtras());
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.AUDIO_CACHE_FILENAME",
									audioCache
							);
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.KEY",
									key
							);
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.PATH",
									path
							);
							ContextCompat.startForegroundService(AudioCacheService.this,i);
						}
					}
				}
			}

			// Updates the download notification only; no status or broadcast changes here. A
			// missing TOTAL_BYTES or PROGRESS_BYTES counts as 0.
			if ("com.talvibex.aghani.annasr.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FROM_URI"
				);
				if (key != null && key.length() > 0)
				{
					if (forCurrentCache || cacheMap.hasEntry(key))
					{
						long progressBytes = intent.getLongExtra(
								"com.talvibex.aghani.annasr.extra.PROGRESS_BYTES",
								0L
						);
						long totalBytes = intent.getLongExtra(
								"com.talvibex.aghani.annasr.extra.TOTAL_BYTES",
								0L
						);
						String path = intent.getStringExtra(
								"com.talvibex.aghani.annasr.extra.TO_PATH"
						);
						if (path == null)
						{
							path = "";
						}
						else
						{
							// keep only the file name
							int n = path.lastIndexOf('/');
							// A backslash is looked for only when there is no forward slash. For
							// example, "/data/x/song.mp3" becomes "song.mp3", and a path with no
							// separator stays as it is.
							if (n < 0)
							{
								n = path.lastIndexOf('\\');
							}
							if (n >= 0)
							{
								int len = path.length();
								path = path.substring(n+1,len);
							}
						}

						Notification n = getNotificationBuilder()
								.setContentText(path)
								.setProgress(
										(int)totalBytes,
										(int)progressBytes,
										false
								)
								.build();
						// This is the same id that startForeground uses, so each update replaces
						// the content of the foreground notification.
						notificationManager.notify(
								R.id.audio_download_notification,
								n
						);
					}
				}
			}

			// Sets CANCELLED and, for counted downloads, does the same pending and count
			// bookkeeping as DOWNLOADED, but sends no DOWNLOADED broadcast and starts no updater.
			if ("com.talvibex.aghani.annasr.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FROM_URI"
				);
				if (key != null && key.length() > 0)
				{
					if (forCurrentCache || cacheMap.hasEntry(key))
					{
						cacheMap.setStatus(key,CacheItem.Status.CANCELLED);
						if (forCurrentCache || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			// Sets ERROR. The downloader's message is forwarded with the key. Without a message,
			// the generic error is sent instead, with an empty FILE and no key.
			if ("com.talvibex.aghani.annasr.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FROM_URI"
				);
				if (key != null && key.length() > 0)
				{
					if (forCurrentCache || cacheMap.hasEntry(key))
					{
						cacheMap.setStatus(key,CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra(
								"com.talvibex.aghani.annasr.extra.ERROR_MESSAGE"
						);
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent i = new Intent();
							i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.talvibex.aghani.annasr.extra.ERROR_MESSAGE",errorMessage);
							i.putExtra("com.talvibex.aghani.annasr.extra.FROM_URI",key);
							broadcastManager.sendBroadcast(i);
						}
						else
						{
							broadcastGenericError();
						}
						if (forCurrentCache || isPending(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to replies for savingFilename. Every outcome clears savingFilename and starts
	 * any queued load, but only SAVED moves lastSaveTime. After a cancel or error, hasChanged
	 * therefore stays true and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.talvibex.aghani.annasr.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				if (filename != null && filename.equals(savingFilename))
				{
					lastSaveTime = System.currentTimeMillis();
					Intent i = new Intent();
					i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.talvibex.aghani.annasr.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(i);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// loadFile already clears queuedFilename when the names match; the
						// explicit clear after it also covers the case where loadFile skipped the
						// call because that file was already loading.
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastGenericError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. With MERGE_AND_DELETE, a LOADED file is folded into the current
	 * cache and then removed. Otherwise, a load counts only if it is for currentFilename, and
	 * failures count only if they are for loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(
							"com.talvibex.aghani.annasr.extra.MERGE_AND_DELETE",false
					))
					{
						boolean relevant = false;
						if (!filename.equals(currentFilename))
						{
							// merge the current cache map into the loaded
							// one and make the loaded one current
							AudioCacheMap map = getCacheMap(filename);
							// When no map is registered under the loaded name, nothing changes and
							// no LOADED broadcast is sent.
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cacheMap && cacheMap != null)
								{
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								// The merged map is registered under the current name, not the
								// loaded one, because the current file stays current; the loaded
								// name is then dropped from the registry below.
								registerCacheMap(
										currentFilename,
										cacheMap
								);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted asynchronously, and only if
								// it is still there.
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if (f.exists())
								{
									FileDeleter d = new FileDeleter(
											new FileDeleter.DeleteCallback()
									{
										@Override
										public void onResult(boolean ok)
										{
											// the result of the deletion is ignored
										}
									});
									d.execute(path);
								}
								// Stores a preference flag, so that wasNotFound returns true for
								// this filename afterwards.
								markNotFound(AudioCacheService.this,filename);
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								relevant = true;
							}
						}
						if (relevant)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// If no map is registered for this name, setCurrentFile creates one and
						// calls loadFile again. When the load was started by loadFile,
						// loadingFilename still holds this name here, so that inner call is
						// skipped; this is why loadingFilename is cleared only afterwards.
						setCurrentFile(filename,true);
						if (filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				// In merge mode, a missing file is only flagged and no error is broadcast. For a
				// normal load, the error is shown only if this is the load in flight.
				if (intent.getBooleanExtra(
						"com.talvibex.aghani.annasr.extra.MERGE_AND_DELETE",false
				))
				{
					markNotFound(AudioCacheService.this,filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastGenericError();
					loadingFilename = "";
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME"
				);
				// Errors from merge loads are dropped silently; only the load in flight reports a
				// generic error.
				if (!intent.getBooleanExtra(
						"com.talvibex.aghani.annasr.extra.MERGE_AND_DELETE",false
				) &&
					filename != null && filename.equals(loadingFilename)
				)
				{
					broadcastGenericError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which uses the KEY and PATH extras. When the key was
	 * not in the current map, FileDownloaderReceiver left it in pendingDownloads, so this reply
	 * removes it and lowers activeDownloads. When it was in the map, it was already removed and
	 * the count is not lowered again.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			String action = intent.getAction();
			if ("com.talvibex.aghani.annasr.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.KEY"
				);
				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra(
							"com.talvibex.aghani.annasr.extra.PATH"
					);
					final boolean autoplay = intent.getBooleanExtra(
							"com.talvibex.aghani.annasr.extra.AUTOPLAY", false
					);
					if (autoplay)
					{
						PendingIntent pi = intent.getParcelableExtra(
								"com.talvibex.aghani.annasr.extra.AUTOPLAY_INTENT"
						);
						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException cex)
							{}
						}
					}
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// DOWNLOADED is broadcast even for keys that were not pending.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.KEY"
				);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.talvibex.aghani.annasr.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra(
						"com.talvibex.aghani.annasr.extra.KEY"
				);
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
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
	 * Set in onCreate. Every broadcast helper and receiver uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * A null or empty filename is ignored. A null map removes the entry for that name. The
	 * registry is created on first use.
	 */
	public static void registerCacheMap(String filename,AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (map != null)
			{
				cacheMaps.put(filename,map);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			result = cacheMaps.get(filename);
		}
		return result;
	}

	/**
	 * The filename must not be null. An empty one gives false without reading preferences.
	 */
	static boolean wasNotFound(Context c,String filename)
	{
		boolean result = false;
		if (filename.length() > 0)
		{
			SharedPreferences p = c.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE
			);
			if (p != null)
			{
				result = p.getBoolean(
						"notfound_" + filename,
						false
				);
			}
		}
		return result;
	}

	/**
	 * Writes "notfound_" plus the filename as true in private preferences. apply() commits the
	 * change in memory at once and writes it to disk in the background.
	 */
	private static void markNotFound(Context c,String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences p = c.getSharedPreferences(
					"AudioCacheService",
					Context.MODE_PRIVATE
			);
			if (p != null)
			{
				SharedPreferences.Editor e = p.edit();
				if (e != null)
				{
					e.putBoolean(
							"notfound_" + filename,
							true
					);
					e.apply();
				}
			}
		}
	}

	/**
	 * Built once and then reused, so later calls keep the earlier content text and progress until
	 * they set new ones. Its channel "audio_cache" is created in onCreate on API 26 and up.
	 * Only-alert-once stops frequent progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =  new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Creates the set on first use, since the removal sites reset it to null whenever it empties.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	
	/**
	 * False when no downloads are pending or the key is null.
	 */
	final boolean isPending(String key)
	{
		boolean result = false;
		if (pendingDownloads != null)
		{
			if (key != null)
			{
				result = pendingDownloads.contains(key);
			}
		}
		return result;
	}
	
	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so receivers must handle a missing
	 * message.
	 */
	final void broadcastGenericError()
	{
		Intent i = new Intent();
		i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talvibex.aghani.annasr.extra.FILE","");
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The delete paths pass the cache key here as the filename.
	 */
	final void broadcastErrorFor(String filename,String errorMsg)
	{
		Intent i = new Intent();
		i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talvibex.aghani.annasr.extra.ERROR_MESSAGE",errorMsg);
		i.putExtra("com.talvibex.aghani.annasr.extra.FILE",filename);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talvibex.aghani.annasr.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDeleted(String key,String path)
	{
		Intent i = new Intent();
		i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talvibex.aghani.annasr.extra.FROM_URI",key);
		i.putExtra("com.talvibex.aghani.annasr.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(i);
	}
	
	final void broadcastDownloaded(String key,String path)
	{
		Intent i = new Intent();
		i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talvibex.aghani.annasr.extra.FROM_URI",key);
		i.putExtra("com.talvibex.aghani.annasr.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.talvibex.aghani.annasr.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Saves the current map under currentFilename only when something has changed since the last
	 * confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSaving(currentFilename,cacheMap);
		}
	}

	/**
	 * Needs a non-empty filename and a map. It does nothing while that same file is being saved.
	 * The map is registered under the filename before the saver starts, and savingFilename holds
	 * the name until a saver reply clears it.
	 */
	private void startSaving(final String filename,final AudioCacheMap cm)
	{
		if (filename != null && filename.length() > 0 && cm != null)
		{
			if (!filename.equals(savingFilename))
			{
				Intent i = new Intent(
						AudioCacheService.this,
						AudioCacheSaver.class
				);
				registerCacheMap(filename,cm);
				i.putExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME",
						filename
				);
				savingFilename = filename;
				ContextCompat.startForegroundService(AudioCacheService.this,i);
			}
		}
	}

	/**
	 * For example, lastChangeTime 1000 and lastSaveTime 900 gives true. Equal values, such as both
	 * 0 before any change, give false.
	 */
	private boolean hasChanged()
	{
		boolean result = false;
		if (lastChangeTime > lastSaveTime)
		{
			result = true;
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients reach this instance through the binder wrapper.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This must come first: the receivers registered below, and every broadcast helper, use
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. The id must match the one in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel ch = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			ch.setShowBadge(false);
			ch.enableLights(false);
			ch.enableVibration(false);
			notificationManager.createNotificationChannel(ch);
		}

		// EMPTY is treated as having no map yet, so a real map gets the listeners and can take
		// entries.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;
		
		// Each receiver is registered only once, guarded by its null check. Filters list
		// CATEGORY_DEFAULT because every sender shown adds that category, and an intent matches
		// only if the filter has all of its categories.
		if (downloaderReceiver == null)
		{
			IntentFilter f = new IntentFilter(
					"com.talvibex.aghani.annasr.FileDownloader.broadcast.DOWNLOADED"
			);
			f.addAction("com.talvibex.aghani.annasr.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.talvibex.aghani.annasr.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.talvibex.aghani.annasr.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.talvibex.aghani.annasr.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(
					downloaderReceiver,
					f
			);
		}

		if (saverReceiver == null)
		{
			IntentFilter f = new IntentFilter(
					"com.talvibex.aghani.annasr.AudioCacheSaver.broadcast.SAVED"
			);
			f.addAction("com.talvibex.aghani.annasr.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.talvibex.aghani.annasr.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(
					saverReceiver,
					f
			);
			savingFilename = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter f = new IntentFilter(
					"com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.LOADED"
			);
			f.addAction("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.talvibex.aghani.annasr.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(
					loaderReceiver,
					f
			);
			loadingFilename = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter f = new IntentFilter(
					"com.talvibex.aghani.annasr.AudioCacheUpdater.broadcast.SAVED"
			);
			f.addAction("com.talvibex.aghani.annasr.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.talvibex.aghani.annasr.AudioCacheUpdater.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(
					updaterReceiver,
					f
			);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no late reply touches the state cleared here. As a
		// result, the reply to the save started below is not handled.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			// Listeners are detached so that later map activity sends no broadcasts. A map in the
			// static registry stays there.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// The delete callback in deleteCached checks for null to detect this state.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// The intent and its action must be non-null. Dispatch is by action string, and unknown
		// actions are ignored.
		final String action = intent.getAction();
		if (action.equals("com.talvibex.aghani.annasr.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.talvibex.aghani.annasr.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.talvibex.aghani.annasr.extra.FILENAME");
			// Falls back to the current file when FILENAME is missing or empty. If both are empty,
			// startSaving ignores the request.
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)
			)
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save is skipped unless hasChanged is true. Without it, the
			// file is saved in any case.
			if (!intent.getBooleanExtra(
					"com.talvibex.aghani.annasr.extra.ONLY_IF_CHANGED",
					false
			) || hasChanged())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.talvibex.aghani.annasr.AudioCache.action.LOAD_CACHE"))
		{
			// Uses the same fallback to the current file; loadFile ignores an empty name.
			String filename = intent.getStringExtra("com.talvibex.aghani.annasr.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
				(currentFilename != null && currentFilename.length() > 0)
			)
			{
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if (action.equals("com.talvibex.aghani.annasr.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.talvibex.aghani.annasr.AudioCache.action.DOWNLOAD"))
		{
			// FROM_URI is the cache key. A missing AUTOPLAY_INTENT passes null, which
			// startDownload then leaves off the downloader intent.
			final String key = intent.getStringExtra(
					"com.talvibex.aghani.annasr.extra.FROM_URI"
			);
			final boolean overwrite = intent.getBooleanExtra(
					"com.talvibex.aghani.annasr.extra.OVERWRITE", false
			);
			final boolean autoplay = intent.getBooleanExtra(
					"com.talvibex.aghani.annasr.extra.AUTOPLAY", false
			);
			PendingIntent pi = intent.getParcelableExtra(
					"com.talvibex.aghani.annasr.extra.AUTOPLAY_INTENT"
			);
			startDownload(
					key,
					overwrite,
					autoplay,
					pi
			);
		}
		else if (action.equals("com.talvibex.aghani.annasr.AudioCache.action.DELETE"))
		{
			// FROM_URI carries the cache key here, not a file name.
			final String filename = intent.getStringExtra(
					"com.talvibex.aghani.annasr.extra.FROM_URI"
			);
			deleteCached(filename);
		}
		// Not sticky: the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	final void saveFile(String filename)
	{
		startSaving(filename,cacheMap);
	}

	final void loadFile(String filename)
	{
		// Ignores empty names and a second request for the file already loading. The name is
		// recorded before the loader starts, so replies can be matched to it.
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent i = new Intent(
						AudioCacheService.this,
						AudioCacheLoader.class
				);
				i.putExtra(
						"com.talvibex.aghani.annasr.extra.FILENAME",
						filename
				);
				loadingFilename = filename;
				// The loader is started with startService, unlike the saver and updater, which are
				// started as foreground services.
				startService(i);
				if (filename.equals(queuedFilename))
				{
					queuedFilename = "";
				}
			}
		}
	}
	
	@Override
	public final void setStatus(String filename,CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(filename,status);
		}
	}

	final void setCurrentFile(String filename,boolean loaded)
	{
		// With no registered map, a fresh map is made current, registered and loaded. With one, it
		// is reused; when loaded is true, the previous current map's entries are merged into it
		// first. currentFilename is set last in both cases.
		AudioCacheMap cm = getCacheMap(filename);
		if (cm == null)
		{
			// no map for this file yet: create and register one,
			// then load the file
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename,cacheMap);
			loadFile(filename);
		}
		else
		{
			// reuse the registered map, merging the current map into it
			cm.deleteListener = deleteListener;
			cm.statusListener = statusListener;
			if (loaded && cacheMap != null)
			{
				if (cm != cacheMap)
				{
					cm.mergeFrom(cacheMap);
				}
			}
			cacheMap = cm;
		}
		currentFilename = filename;
	}
	
	@Override
	public final boolean startDownload(final String key,
			final boolean overwrite,
			final boolean autoplay,
			final PendingIntent autoplayIntent
	)
	{
		boolean result = false;
		// Returns true when the key is already pending, is already cached (without overwrite, and
		// the file exists), or a download was started. It returns false when there is no map, the
		// key is empty, or storage is unavailable. Without overwrite, an entry whose file is gone
		// from disk is downloaded again.
		if (isPending(key))
		{
			result = true;
		}
		else
		{
			if (cacheMap != null)
			{
				if (key != null && key.length() > 0)
				{
					boolean doDownload = true;
					if (!overwrite)
					{
						String path = "";
						if (cacheMap.exists(key))
						{
							path = cacheMap.getPath(key);
							File f = new File(path);
							if (f.exists())
							{
								doDownload = false;
								cacheMap.setStatus(key,CacheItem.Status.READY);
								Intent i = new Intent();
								i.setAction("com.talvibex.aghani.annasr.AudioCache.broadcast.ALREADY_IN_CACHE");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.talvibex.aghani.annasr.extra.FROM_URI",key);
								i.putExtra("com.talvibex.aghani.annasr.extra.TO_PATH",path);
								broadcastManager.sendBroadcast(i);
								result = true;
							}
						}
					}
					if (doDownload)
					{
						if (StorageChecker.isStorageAvailable())
						{
							// The directory is created before newPath picks a path. Storing the
							// path with setPath makes the map and the downloader's TO_PATH agree.
							cacheMap.setStatus(key,CacheItem.Status.QUEUED);
							File f = new File(cacheMap.getDirectory());
							f.mkdirs();
							String path = cacheMap.newPath(key);
							cacheMap.setPath(key,path);

							Intent i = new Intent(
									AudioCacheService.this,
									FileDownloader.class
							);
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.FROM_URI",
									key
							);
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.TO_PATH",
									cacheMap.getPath(key)
							);
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.ACCEPT_HEADER",
									"audio/*"
							);
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.AUTOPLAY", autoplay
							);
							// This tag lets FileDownloaderReceiver match the reply even if the
							// current map changes meanwhile, and lets it route the result to the
							// updater.
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.AUDIO_CACHE_FILENAME",
									currentFilename
							);
							i.putExtra("com.talvibex.aghani.annasr.extra.TIMESTAMP",
									System.currentTimeMillis()
							);
							if (autoplayIntent != null)
							{
								i.putExtra(
										"com.talvibex.aghani.annasr.extra.AUTOPLAY_INTENT",
										autoplayIntent
									);
							}
							// This is always false toward the downloader, whatever the caller's
							// overwrite flag was.
							i.putExtra(
									"com.talvibex.aghani.annasr.extra.OVERWRITE", false
							);
							ArrayList<String>al = new ArrayList<>();
							al.add("text/html");
							// Tells the downloader that a response of type text/html is not
							// acceptable for this download.
							i.putStringArrayListExtra(
									"com.talvibex.aghani.annasr.extra.UNACCEPTABLE_MIME_TYPES",
									al
							);
							Notification n = getNotificationBuilder()
									.setContentText("")
									.build();
							// Counted before going foreground. Every started download refreshes
							// the foreground notification with empty text; the progress updates
							// fill it in later.
							activeDownloads++;
							startForeground(
									R.id.audio_download_notification,
									n
							);
							startService(i);
							// Once recorded, repeat calls for this key return true at once through
							// isPending.
							addPendingDownload(key);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public final boolean download(String key)
	{
		// Same as startDownload without overwrite, autoplay or an autoplay intent.
		return startDownload(key,false,false,null);
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		// Returns CacheItem.empty() once the map has been cleared in onDestroy.
		CacheItem result;
		if (cacheMap != null)
		{
			result = cacheMap.getItem(key);
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}
	
	@Override
	public final boolean isCached(String key)
	{
		// False when there is no map.
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.exists(key);
		}
		return result;
	}

	@Override
	public final boolean hasEntry(String key)
	{
		// False when there is no map.
		boolean result = false;
		if (cacheMap != null)
		{
			result = cacheMap.hasEntry(key);
		}
		return result;
	}
	
	@Override
	public final String getCachePath(String key)
	{
		// Empty when there is no map.
		String result = "";
		if (cacheMap != null)
		{
			result = cacheMap.getPath(key);
		}
		return result;
	}

	@Override
	public final boolean deleteCached(final String key)
	{
		// True means a deletion started, the file was already gone, or the entry has no path.
		// False means there is no map, the key is empty, storage is unavailable, or the key does
		// not exist in the map.
		boolean result = false;
		if (cacheMap != null && key != null && key.length() > 0)
		{
			if (StorageChecker.isStorageAvailable())
			{
				if (cacheMap.exists(key))
				{
					final String path = cacheMap.getPath(key);
					if (path != null && path.length() > 0)
					{
						File f = new File(path);
						if (f.exists())
						{
							FileDeleter d = new FileDeleter(
									new FileDeleter.DeleteCallback()
							{
								@Override
								public void onResult(boolean ok)
								{
									if (cacheMap == null)
									{
										// the service was destroyed while the file was deleted
										return;
									}
									if (ok)
									{
										// After a successful delete, the entry is kept but set not
										// retained and READY, and DELETED is sent with the path
										// captured before the delete started.
										cacheMap.setRetained(key,false);
										cacheMap.setStatus(key,CacheItem.Status.READY);
										broadcastDeleted(key,path);
									}
									else
									{
										broadcastErrorFor(
												key,
												getString(R.string.unable_to_delete_file,path)
										);
									}
								}
							});
							d.execute(path);
							result = true;
						}
						else
						{
							// The file is already gone, so the entry is updated at once and no
							// DELETED broadcast is sent.
							cacheMap.setRetained(key,false);
							cacheMap.setStatus(key,CacheItem.Status.READY);
							result = true;
						}
					}
					else
					{
						result = true;
					}
				}
			}
		}
		return result;
	}

	@Override
	public final void setRetained(String key,boolean state)
	{
		// Does nothing once the map has been cleared in onDestroy.
		if (cacheMap != null)
		{
			cacheMap.setRetained(key,state);
		}
	}
	
	@Override
	public final void setProgress(String key,int progress)
	{
		// Does nothing once the map has been cleared in onDestroy.
		if (cacheMap != null)
		{
			cacheMap.setProgress(key,progress);
		}
	}
}
