package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder and registers its map with AudioCacheService.
 * Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /// Reads the map saved in the named file of the app's files folder
    static AudioCacheMap load( final Context context, final String filename ) throws IOException {
        final InputStream in = context.openFileInput(filename);

        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        final String filename = intent.getStringExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME");
        String result = "LOADED";

        try {
            AudioCacheService.registerMap(filename, load(this, filename));
        } catch (FileNotFoundException fnfe) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ioe) {
            result = "ERROR";
        }

        final Intent broadcast = new Intent("com.ralvezo.thechainsmokersmusicoffline.app.AudioCacheLoader.broadcast." + result);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.FILENAME", filename);
        broadcast.putExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralvezo.thechainsmokersmusicoffline.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
