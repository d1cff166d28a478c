package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder. Broadcasts SAVED, or ERROR when there is no map or the write fails, each with FILENAME.
 * Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /// Shown by the saver and the updater, on the channel that AudioCacheService creates
    static Notification notification( final Context context ) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    /// Writes the map to the named file of the app's files folder
    static void save( final Context context, final String filename, final AudioCacheMap map ) throws IOException {
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, notification(this));
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        final String filename = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";

        if ( null != map ) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException ioe) {
            }
        }

        final Intent broadcast = new Intent("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheSaver.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
