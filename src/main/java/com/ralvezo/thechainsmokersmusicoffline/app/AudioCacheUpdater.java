package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file it began in (AUDIO_CACHE_FILENAME): marks KEY
 * downloaded at PATH in that file's registered map, or else in the file as read, and saves the
 * file. Broadcasts SAVED or ERROR with the extras it was given. Started as a foreground service,
 * so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if ( "com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
            final String filename = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.KEY");
            String result = "SAVED";

            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);

                if ( null == map )
                    map = AudioCacheLoader.load(this, filename);
                map.setPath(key, intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
            } catch (IOException ioe) {
                result = "ERROR";
            }

            final Intent broadcast = new Intent("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheUpdater.broadcast." + result);

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
