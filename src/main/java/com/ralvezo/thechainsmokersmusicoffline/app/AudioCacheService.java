/*
 * Tracks which audio items have a local cached copy, starts their downloads into the cache folder,
 * and coordinates saving and loading the cache under named files. Requests arrive either as start
 * intents through onStartCommand or through the bound AudioCacheApi. The work itself is handed to
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their
 * results come back as local broadcasts to four inner receivers registered in onCreate, which
 * update the current AudioCacheMap, the pending-key set and the active download count, then send
 * AudioCache.* broadcasts of their own. A static registry shared by every instance maps file names
 * to loaded maps. When the download count falls back to zero, the cache is saved if it was used
 * since the last save, and the foreground notification is removed.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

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
 * Keeps track of the cached audio files and handles downloading them,
 * as well as saving and loading the cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /// Listener for file deletion results
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean deleted) {
            // A successful delete becomes a DELETED broadcast carrying the key and path. A failed
            // delete becomes an ERROR broadcast whose localized message names the path.
            if ( deleted ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Installed as the statusListener of every map the service makes current. Each status change
     * counts as use of the cache, which is how hasChanged later decides whether saveIfChanged
     * writes anything.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            // Update the time of last use
            lastUseTime = System.currentTimeMillis();

            // The local broadcast always goes out first. The optional listener field is told
            // afterwards, and only when it is set.
            broadcastStatus(key, status);
            if ( AudioCacheService.this.listener != null )
                AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };
    /**
     * The receiver fields are created and registered once in onCreate. onDestroy unregisters them
     * and nulls them, and that null is what stops the guards in onCreate from registering the same
     * receiver twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Used both to create the notification channel and to refresh the progress notification under
     * the id that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Every broadcast* method sends through this manager, so none of them may run before onCreate
     * has assigned it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The number of downloads that are keeping the service in the foreground. download increments
     * it, and terminal downloader or updater broadcasts for current or pending keys decrement it.
     * Any result below zero is clamped back to zero.
     */
    private int activeDownloads;
    /**
     * Set only when a save of savingFile finishes successfully.
     */
    private long lastSaveTime;
    /**
     * Advanced by status changes and by completed loads. For example, with a last use at 5000 ms
     * and a last save at 4000 ms, hasChanged is true and the next saveIfChanged writes the cache.
     */
    private long lastUseTime;
    /**
     * Keys whose download this service requested or saw start. The set is created lazily by
     * addPending and reset to null whenever it empties, so every reader checks it for null first.
     */
    private Set<String> pendingUrls;
    /**
     * A static registry, so it is shared across service instances and with anyone calling getMap.
     * It is created on the first registerMap with a non-empty name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * The map for currentFile. setCurrentFile and mergeAndDelete replace it, and onDestroy sets it
     * to null, which is why the API methods below check it before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private StatusListener listener;

    /**
     * Built once and reused, so each progress update rebuilds the same notification instead of
     * creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the save in progress, or empty when none is running. saveCache refuses to start a
     * second save under the same name, and the saver receiver only reacts to results carrying this
     * name.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty when idle. loadFile skips a request for this name,
     * and the loader receiver's cancel and error branches only react to it.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends. The saver receiver loads it on success, cancel or
     * error, and then clears it.
     */
    private String pendingFile="";
    /**
     * The cache file whose map is held in cacheMap. It is also sent with each download request so
     * that downloader broadcasts can be matched back to it.
     */
    String currentFile="";

    /**
     * A null map removes the entry, and a null or empty filename is ignored. The registry is
     * created on demand, so getMap returns null until the first registration.
     */
    public static void registerMap( final String filename, final AudioCacheMap map ) {
        if ( null != filename && filename.length() > 0 ) {
            if ( null == cacheMaps )
                cacheMaps = new ConcurrentHashMap<>();

            if ( null != cacheMaps ) {
                if ( null != map )
                    cacheMaps.put( filename, map );
                else
                    cacheMaps.remove( filename );
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences
     * under "notfound_" plus the file name. filename must not be null. An empty name returns false
     * without touching preferences.
     */
    static boolean isNotFound ( final Context context, final String filename ) {
        boolean rc = false;

        if ( filename.length() > 0 ) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE );

            if ( null != prefs )
                rc = prefs.getBoolean( "notfound_" + filename, false );
        }

        return rc;
    }

    /// Async receiver for download progress updates
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each action is acted on only when FROM_URI is non-empty and the key concerns this
         * service. It concerns the service when the broadcast's cache filename equals currentFile
         * or when the current map already holds the key, so downloads for other cache files leave
         * this map alone.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(  "com.ralvezo.thechainsmokersmusicoffline.app.extra.AUDIO_CACHE_FILENAME" );
            // currentFile starts as "" and a null filename is rejected first, so isCurrent is
            // false whenever the downloader sent no cache filename.
            final boolean isCurrent = filename != null && filename.equals( currentFile );

            // When a download starts, its key is marked DOWNLOADING and added to pendingUrls, so
            // that its later terminal broadcast is counted against activeDownloads.
            if ( "com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String fromURI = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI" );

                if ( fromURI != null && fromURI.length() > 0 ) {

                    /// Only update the status if we are somehow related to this item
                    if ( isCurrent || cacheMap.hasItem(fromURI) ) {
                        final String to = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH");

                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        addPending( fromURI );
                        broadcastDownloading(fromURI, to);
                    }
                }
            }

            // When a download completes, its item is marked downloaded with status DOWNLOADED. The
            // autoplay intent fires if one was requested, pending and count bookkeeping runs, and
            // the file is handed to the updater when it belongs to another cache file.
            if ( "com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI");

                if ( fromURI != null && fromURI.length() > 0 ) {

                    /// Only update the status if we are somehow related to this item
                    if ( isCurrent || cacheMap.hasItem(fromURI) ) {
                        final String to = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH");

                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(
                                "com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY", false);

                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent only means there is no autoplay. The
                                // download itself still counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // This must be computed before the key is removed from pendingUrls,
                        // because isPending returns false once the key is gone.
                        final boolean touchActivity =
                                isCurrent || isPending(fromURI);
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromURI, to);
                        // For example, with two downloads in flight the count goes from 2 to 1 and
                        // the service stays in the foreground. The second completion takes it to
                        // 0, which saves the cache if it changed and drops the notification.
                        if (touchActivity) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    /// If this is not the current file, have the updater mark the item
                    /// as downloaded in the cache file it belongs to.
                    if ( !isCurrent ) {
                        final String to = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH");

                        // The updater needs all three values: the cache file to edit, the key to
                        // mark, and the path the file was written to.
                        if ( filename != null && filename.length() > 0
                                && fromURI != null && fromURI.length() > 0
                                && to != null && to.length() > 0 ) {
                            Intent updaterIntent = new Intent(
                                    "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if ( null != intent )
                                updaterIntent.putExtras( intent.getExtras() );
                            updaterIntent.putExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.AUDIO_CACHE_FILENAME", filename );
                            updaterIntent.putExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.KEY", fromURI );
                            updaterIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.PATH", to);
                            // AudioCacheUpdater is started with startForegroundService, which lets
                            // it start even when the app is in the background on Android O and
                            // later.
                            ContextCompat.startForegroundService( AudioCacheService.this,
                                    updaterIntent );
                        }
                    }

                }
            }

            // Progress only refreshes the notification and never changes the map. Byte counts are
            // cast to int for setProgress. Both counts default to 0 when the extras are missing.
            if ( "com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI");

                if ( fromURI != null && fromURI.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(fromURI) ) {
                        final long progressBytes = intent.getLongExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TOTAL_BYTES", 0L);

                        /// Since we are downloading, make sure we update the progress in the notification
                        final String to = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH");
                        // The notification shows only the last path segment of the destination, or
                        // an empty text when there is no path.
                        final String filenameText = null == to ? "" : fileNameOf(to);

                        final Notification notification = getNotificationBuilder()
                                .setContentText(filenameText)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();

                        // The same id as startForeground, so the existing foreground notification
                        // is replaced in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download sets the item's status to CANCELLED and then does the same
            // pending and count bookkeeping as a completed one, but sends no broadcast of its own.
            if ( "com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI");

                if ( fromURI != null && fromURI.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(fromURI) ) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        final boolean touchActivity = isCurrent || isPending(fromURI);
                        if ( null != pendingUrls ) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ( touchActivity ) {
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

            // On a download error the item is marked ERROR. The downloader's message is forwarded
            // with the key when one is present; otherwise a generic ERROR with an empty FILE goes
            // out.
            if ( "com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI");

                if ( fromURI != null && fromURI.length() > 0 ) {
                    if ( isCurrent || cacheMap.hasItem(fromURI) ) {
                        cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                        final String extra = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.ERROR_MESSAGE");

                        if ( extra != null && extra.length() > 0 )
                            broadcastErrorFor(fromURI, extra);
                        else
                            broadcastError();
                        final boolean touchActivity = isCurrent || isPending(fromURI);
                        if (null != pendingUrls) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (touchActivity) {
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
    }

    /// Async receiver for cache update results
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater after it has recorded a download in a cache file
         * other than the current one. Only keys that are still pending change activeDownloads.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.KEY" );

                if ( fromURI != null && fromURI.length() > 0 ) {
                    final String to = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are read here because the request sent to the
                    // updater carried a copy of the downloader broadcast's extras.
                    boolean autoplay = intent.getBooleanExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY", false );
                    if ( autoplay ) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY_INTENT" );

                        if ( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // A key that was removed already, for example by the downloader's own
                    // DOWNLOADED handling, is not counted a second time.
                    boolean touchActivity = isPending(fromURI);

                    if (touchActivity) {
                        if ( null != pendingUrls ) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromURI, to);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromURI, to);
                }
            }

            // A cancelled or failed update only releases the pending key and its share of
            // activeDownloads. Neither branch sends a broadcast.
            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.KEY" );

                if ( fromURI != null && fromURI.length() > 0 ) {
                    boolean touchActivity = isPending(fromURI);

                    if (touchActivity) {
                        if ( null != pendingUrls ) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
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

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String fromURI = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.KEY" );

                if ( fromURI != null && fromURI.length() > 0 ) {
                    boolean touchActivity = isPending(fromURI);

                    if (touchActivity) {
                        if ( null != pendingUrls ) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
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

    /// Async receiver for saving results
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results are matched against savingFile, so results for other names are ignored. Each
         * terminal result clears savingFile and then loads pendingFile, if one is waiting.
         */
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                if ( filename != null && filename.equals(savingFile) ) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFile = "";

                    if ( null != pendingFile && pendingFile.length() > 0 ) {
                        // loadFile clears pendingFile itself when the names match. The assignment
                        // below also covers the case where loadFile skipped the request.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                if ( filename != null && filename.equals(savingFile) ) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if ( null != pendingFile && pendingFile.length() > 0 ) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                if ( filename != null && filename.equals(savingFile) ) {
                    broadcastError();

                    savingFile = "";

                    if ( null != pendingFile && pendingFile.length() > 0 ) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Loads flagged MERGE_AND_DELETE are folded into the current map,
     * while ordinary loads matter only while their file is still currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                if ( filename != null && filename.length() > 0 ) {

                    if ( intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.MERGE_AND_DELETE",false) ) {
                        // A merge load is not checked against loadingFile. It is broadcast as
                        // LOADED only if mergeAndDelete found a registered map for the file.
                        if (mergeAndDelete(filename)) {
                            lastUseTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if ( filename.equals(currentFile) ) {
                        // This adopts the map registered under the name and merges entries
                        // gathered meanwhile in the placeholder map into it. Loads for a file that
                        // is no longer current are ignored.
                        setCurrentFile( filename, true );

                        if ( filename.equals(pendingFile) )
                            pendingFile = "";
                        lastUseTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                if ( filename != null && filename.equals(loadingFile) ) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                if ( intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.MERGE_AND_DELETE",false) ) {
                    // A merge source that does not exist is recorded in preferences, so isNotFound
                    // reports it from then on. No error is broadcast in this case.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(loadingFile) ) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                final String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

                // Errors from merge loads are silent. Ordinary load errors are reported only for
                // the file still being loaded.
                if ( !intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.MERGE_AND_DELETE",false)
                        && filename != null && filename.equals(loadingFile) ) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    /**
     * Sets up the notification channel, the cache map and the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Older versions ignore the
        // "audio_cache" id that getNotificationBuilder passes.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // The channel is kept quiet: it is hidden on the lock screen, with no badge, lights or
            // vibration, to suit a long-running progress notification.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap already has a field initializer. It is only replaced when it is null or the
        // shared EMPTY map, so that this instance gets a map of its own it can attach listeners
        // to.
        if ( null == cacheMap || cacheMap == AudioCacheMap.EMPTY )
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = itemListener;

        if ( null == downloaderReceiver ) {
            final IntentFilter intentFilter = new IntentFilter("com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.FileDownloader.broadcast.ERROR");
            // The broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the
            // filter lists every one of the intent's categories.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if ( null != downloaderReceiver )
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if ( null == saverReceiver ) {
            final IntentFilter intentFilter = new IntentFilter("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if ( null != saverReceiver ) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first SAVED result can only match a save
                // started by this instance.
                savingFile = "";
            }
        }

        if ( null == loaderReceiver ) {
            final IntentFilter intentFilter = new IntentFilter("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( null != loaderReceiver ) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if ( null == updaterReceiver ) {
            final IntentFilter intentFilter = new IntentFilter("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( null != updaterReceiver )
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Cleans up broadcast receivers, if necessary, and saves the cache if it changed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so late results cannot reach a service
        // that is shutting down.
        if ( null != downloaderReceiver ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if ( null != saverReceiver ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if ( null != loaderReceiver ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if ( null != updaterReceiver ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, because saveCache ignores a null map.
        saveIfChanged();

        if ( null != cacheMap ) {
            // The listeners are detached because the map object stays reachable through the static
            // registry after this service is gone.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the cache actions: start, save, load, set item, download and delete.
     * @param intent contains the action and its extras
     * @param flags start flags
     * @param startId id of this start request
     * @return how to handle termination
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null. With START_NOT_STICKY, the system does
        // not restart the service with a null intent.
        final String action = intent.getAction();

        // START does no work beyond having the service created, which registers the receivers.
        if ( action.equals("com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.action.START") )
            ;
        else if ( action.equals("com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.action.SAVE_CACHE" ) ) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // ignores the request.
            String filename = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME" );

            if ( (null == filename || filename.length() == 0)
                    && null != currentFile && currentFile.length() > 0 )
                filename = currentFile;
            // With ONLY_IF_CHANGED, the save is skipped unless the cache has been used since the
            // last successful save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.ONLY_IF_CHANGED", false);

            if ( onlyIfChanged ) {
                if ( hasChanged() )
                    startSave( filename );
            } else {
                startSave( filename );
            }
        } else if ( action.equals("com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.action.LOAD_CACHE" ) ) {
            // A name different from currentFile switches to it through setCurrentFile, which
            // either adopts a registered map or starts a load. The same name simply reloads, and a
            // null name makes loadFile do nothing.
            String filename = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME");

            if ( (null == filename || filename.length() == 0)
                    && null != currentFile && currentFile.length() > 0 )
                filename = currentFile;
            if ( null != filename && !filename.equals(currentFile) )
                setCurrentFile(filename, false);
            else
                loadFile(filename);
        } else if ( action.equals("com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.action.SET_ITEM") ) {
            // SET_ITEM is accepted but does nothing here.
            ;
        } else if ( action.equals("com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.action.DOWNLOAD") ) {
            final String fromURI = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI" );
            final boolean overwrite = intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY_INTENT");

            download(fromURI, overwrite, autoplay, autoplayIntent);
        } else if ( action.equals("com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.action.DELETE") ) {
            final String fromURI = intent.getStringExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI" );

            deleteCachedFile(fromURI);
        }

        // The service is not restarted after being killed, so pending work is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind again, when clients
        // bind later.
        return true;
    }

    @Override
    public final void updateProgress( final String key, final int progress ) {
        // The update is dropped silently once onDestroy has cleared the map.
        if ( null != cacheMap )
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemStatus( final String key, final CacheItem.Status status ) {
        if ( null != cacheMap )
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemMerged(final String key, final boolean merged ) {
        // The merged flag is stored as the item's downloaded flag.
        if ( null != cacheMap )
            cacheMap.setDownloaded(key, merged);
    }

    /**
     * Starts downloading the file for the given key into the cache folder
     * @param key the item's source URI
     * @param overwrite if true the file will be downloaded even if it is already cached
     * @param autoplay if true will play after download
     * @param autoplayIntent what intent to send if autoplay is true
     * @return true if the file is already cached, already downloading or was queued
     */
    @Override
    public final boolean download( final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent ) {
        // A key already in flight is reported as accepted without being counted again or starting
        // a second download.
        if (isPending(key) )
            return true;
        // The content text is reset so that the name of a previous download does not linger until
        // the first progress update.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Counted and made foreground before the checks below. Terminal downloader and updater
        // broadcasts decrement the count and stop the foreground state at zero; a call that
        // sends no request gives its count back before it returns.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // A missing map or an empty key skips both branches below and falls through to the point
        // where the count is given back.
        if ( null != cacheMap && null != key && key.length() > 0 ) {
            // An item marked cached is trusted only if its file still exists on disk. A missing
            // file falls through and is downloaded again.
            if ( !overwrite && cacheMap.isCached(key) ) {
                final String path = cacheMap.getPath(key);

                final File file = new File(path);

                if ( file.exists() ) {
                    cacheMap.setStatus(key, CacheItem.Status.READY );
                    broadcastAlreadyInCache(key,path);
                    // The count taken above is given back. For example, going from 0 to 1 and back
                    // to 0 stops the foreground state, while going from 2 to 1 leaves it up for
                    // the other download.
                    if ( --activeDownloads == 0 )
                        stopForeground(true);
                    return true;
                }
            }

            // Without a network connection, nothing is queued and the call returns false once the
            // count has been given back.
            if ( NetworkCheck.isAvailable() ) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                final File dirFile = new File(cacheMap.getDirectory());

                // The result of mkdirs is ignored. The directory may already exist.
                dirFile.mkdirs();
                // The path is generated, stored in the map, and then read back for TO_PATH, so the
                // request and the map agree on the destination.
                final String path = cacheMap.makePath(key);

                cacheMap.setPath(key,path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI", key);
                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY", autoplay);
                // Downloader broadcasts are later compared against currentFile through this extra,
                // to compute isCurrent and to decide whether the updater must record the file.
                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TIMESTAMP", System.currentTimeMillis());
                if ( autoplayIntent != null )
                    downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // The key is marked pending only after the service start has been requested, so a
                // download that was never requested never counts as pending.
                addPending( key );
                return true;
            }
        }
        // The count is given back here when the map is missing, the key is empty or there is no
        // network.
        if ( --activeDownloads == 0 )
            stopForeground(true);
        return false;
    }

    @Override
    public final boolean downloadFile(final String key) {
        // This is a plain download: no overwrite, no autoplay and no autoplay intent.
        return download(key,false,false,null);
    }

    /**
     * triggers deletion of a track's cached file
     * @param key the item's source URI
     * @return true if the item was cached
     */
    @Override
    public final boolean deleteCachedFile( final String key ) {
        // Requires a cached entry. Otherwise false is returned and nothing changes.
        if ( null != cacheMap &&null != key && key.length() > 0
                && cacheMap.isCached(key) ) {
            // Even when the path is empty, true is still returned below, without changing the
            // item.
            final String path = cacheMap.getPath(key);

            if ( null != path && path.length() > 0 ) {

                final File file = new File(path);

                // An existing file is deleted off the calling thread by FileDeleteTask. Only after
                // a successful delete is the item reset and DELETED broadcast. A failed delete
                // leaves the item as it was and broadcasts an error.
                if ( file.exists() ) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(final boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is reset immediately. No DELETED
                    // broadcast is sent in this case.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(final String key) {
        // Once the map is gone, an empty item is returned instead of null.
        return null != cacheMap ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String key) {
        return null != cacheMap && cacheMap.hasItem(key);
    }

    @Override
    public final boolean isFileCached( final String key ) {
        return null != cacheMap && cacheMap.isCached(key);
    }

    @Override
    public final String getCachePath( final String key ) {
        return null != cacheMap ? cacheMap.getPath(key) : "";
    }

    private final boolean hasChanged() {
        // Strictly newer use is required. For example, a last use at 4000 ms and a last save at
        // 4000 ms counts as unchanged.
        return lastUseTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if ( hasChanged() ) {
            // Always saves under currentFile. saveCache does nothing while currentFile is still
            // empty.
            saveCache( currentFile, cacheMap );
        }
    }

    /**
     * Folds a different cache file into the current one. That file's map absorbs the current map's
     * entries, becomes the current map, and is registered under currentFile. The file is then
     * deleted, marked not found and dropped from the registry. Returns false for an empty name,
     * for currentFile itself, or when no map is registered under the name.
     */
    final boolean mergeAndDelete(final String filename) {
        if ( null != filename && filename.length() > 0
                && !filename.equals(currentFile) ) {
            final AudioCacheMap map = getMap( filename );

            if ( null != map ) {
                // The adopted map gets this service's listeners, so its deletions and status
                // changes produce broadcasts.
                map.deleteListener = mapListener;
                map.statusListener = itemListener;
                if ( map != cacheMap && null != cacheMap )
                    map.mergeFrom(cacheMap);
                cacheMap = map;
                // Registering the merged map under currentFile means the next save of currentFile
                // writes the combined entries.
                registerMap(currentFile, cacheMap);

                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                // The deletion result is ignored. The file is marked not found below either way.
                if ( file.exists() )
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(final boolean deleted) {
                        }
                    }).execute(path);

                markNotFound(this, filename);

                if ( null != filename && filename.length() > 0
                        && null != cacheMaps )
                    cacheMaps.remove( filename );

                return true;
            }
        }

        return false;
    }

    final void setCurrentFile( final String filename, final boolean mergeUnissued ) {
        // With no registered map, an empty map is installed and registered under the name, and a
        // load is started. The LOADED broadcast then calls this again with mergeUnissued set. With
        // a registered map, that map is adopted, optionally after absorbing the current map's
        // entries.
        AudioCacheMap map = getMap(filename);

        if ( null == map ) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerMap(filename, cacheMap);
            loadFile( filename );
        } else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if ( mergeUnissued && null != cacheMap && map != cacheMap )
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        // currentFile is set synchronously, before the loader can answer, so the loader receiver's
        // comparison with currentFile matches the load started above.
        currentFile = filename;
    }

    final void loadFile( final String filename ) {
        // A load of the file already loading is skipped, so repeated requests start only one
        // loader run.
        if ( null != filename && filename.length() > 0
                && !filename.equals(loadingFile) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename);
            // loadingFile is set before the service starts, so cancel and error results for this
            // load are recognized.
            loadingFile = filename;
            startService(intent);
            if ( filename.equals(pendingFile) )
                pendingFile = "";
        }
    }

    public static AudioCacheMap getMap( final String filename ) {
        // Returns null for a null or empty name, or before anything has been registered.
        return null != filename && filename.length() > 0
                && null != cacheMaps ? cacheMaps.get(filename) : null;
    }

    private static void markNotFound ( final Context context, final String filename ) {

        if ( filename != null && filename.length() > 0 ) {
            // The same preference file and key prefix that isNotFound reads. apply writes in the
            // background.
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE );

            if ( null != prefs ) {
                final SharedPreferences.Editor editor = prefs.edit();

                if ( null != editor ) {
                    editor.putBoolean( "notfound_" + filename, true );
                    editor.apply();
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created on first use and reused afterwards. It is ongoing and alerts only
        // once, so repeated progress updates do not sound again.
        if ( null == notificationBuilder )
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    final void startSave( final String filename ) {
        // Saves the current map under the given name. The name does not need to be currentFile.
        saveCache(filename, cacheMap);
    }

    /**
     * Returns the last path segment. For example, "/a/b/song.mp3" gives "song.mp3", and
     * "C:\a\b.mp3" gives "b.mp3" because no forward slash was found. A path with neither separator
     * is returned unchanged.
     */
    private static String fileNameOf(String path) {

        if ( null == path )
            return "";

        int index = path.lastIndexOf( '/' );

        if ( index < 0 )
            index = path.lastIndexOf( '\\' );

        if ( index >= 0 )
            path = path.substring( index + 1 );

        return path;
    }

    private void saveCache( final String filename, final AudioCacheMap map ) {
        // A null or empty name, or a null map, means no save is started.
        if ( null != filename && filename.length() > 0 && null != map ) {
            // A save of the same name already in progress is not started again. A different name
            // overwrites savingFile, so only the latest save's results are matched by the saver
            // receiver.
            if ( !filename.equals(savingFile) ) {
                Intent intent = new Intent( this, AudioCacheSaver.class );

                // The saver intent carries only the file name, so the map is first registered
                // under that name, where getMap can find it.
                registerMap(filename, map);

                intent.putExtra( "com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename );
                savingFile = filename;
                // AudioCacheSaver is started with startForegroundService, which lets it start even
                // when the app is in the background on Android O and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void addPending( final String key ) {
        // ArraySet ignores duplicates, so adding a key twice still needs only one removal.
        if ( null == pendingUrls )
            pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    final boolean isPending( final String key ) {
        // Null keys and an absent set both count as not pending.
        return null != pendingUrls && null != key && pendingUrls.contains(key);
    }

    /**
     * Every broadcast method sends through the local manager only and adds CATEGORY_DEFAULT, so
     * the broadcasts reach just the filters in this app that list that category.
     */
    final void broadcastLoaded( final String filename ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.LOADED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved( final String filename ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.SAVED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled( final String filename ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.CANCELLED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The download broadcasts carry the key as FROM_URI and the destination as TO_PATH, the same
     * extra names the FileDownloader broadcasts use.
     */
    final void broadcastDownloading( final String key, final String path ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI", key);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds a cached item whose file still exists, instead of downloading it
     * again.
     */
    final void broadcastAlreadyInCache( final String key, final String path ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI", key);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded( final String key, final String path ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI", key);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted( final String key, final String path ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.DELETED" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FROM_URI", key);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name and the key under FILE. Receivers must map the name back
     * with Status.valueOf.
     */
    final void broadcastStatus( final String key, final CacheItem.Status status ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.STATUS", status.name());
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell
        // which item failed.
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor( final String file, final String errorMessage ) {
        Intent intent = new Intent();

        intent.setAction( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCache.broadcast.ERROR" );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // ERROR_MESSAGE is left out entirely when the message is null, so listeners must handle
        // its absence.
        if ( null != errorMessage )
            intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
}
