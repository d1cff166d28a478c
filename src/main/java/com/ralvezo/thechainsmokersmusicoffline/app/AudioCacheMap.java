package com.ralvezo.thechainsmokersmusicoffline.app;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files, keyed by each track's source URI. The services that save and load it
 * run on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    /// Told the result of deleting a file that a merge made redundant
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String,CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap( final DeleteListener deleteListener ) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by write: the entry count, then each entry's key, path and downloaded
     * flag. Downloaded entries come back DOWNLOADED, the rest READY.
     */
    public static AudioCacheMap read( final InputStream in ) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        final AudioCacheMap map = new AudioCacheMap(null);

        for ( int count = data.readInt(); count > 0; count-- ) {
            final CacheItem item = new CacheItem();
            final String key = data.readUTF();

            item.path = data.readUTF();
            item.downloaded = data.readBoolean();
            item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
            map.items.put(key, item);
        }
        return map;
    }

    public synchronized void write( final OutputStream out ) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);

        data.writeInt(items.size());
        for ( Map.Entry<String,CacheItem> entry : items.entrySet() ) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().path);
            data.writeBoolean(entry.getValue().downloaded);
        }
        data.flush();
    }

    public synchronized boolean hasItem( final String key ) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem( final String key ) {
        final CacheItem item = items.get(key);

        return null != item ? item : CacheItem.empty();
    }

    /// True when the item was downloaded and has a path
    public synchronized boolean isCached( final String key ) {
        final CacheItem item = items.get(key);

        return null != item && item.downloaded && item.path.length() > 0;
    }

    public synchronized String getPath( final String key ) {
        return getItem(key).path;
    }

    public synchronized void setPath( final String key, final String path ) {
        itemFor(key).path = path;
    }

    /// Creates the entry when absent, and tells statusListener when the status changes
    public void setStatus( final String key, final CacheItem.Status status ) {
        final boolean changed;

        synchronized ( this ) {
            final CacheItem item = items.get(key);

            changed = null == item || item.status != status;
            itemFor(key).status = status;
        }
        final StatusListener listener = statusListener;

        if ( changed && null != listener )
            listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded( final String key, final boolean downloaded ) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress( final String key, final int progress ) {
        itemFor(key).progress = progress;
    }

    /// The folder downloads go to: the public Music folder
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /// The download folder and the file name that ends the key's URI
    public String makePath( final String key ) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Takes the entries this map lacks. For a key both hold, a downloaded entry wins over one that
     * is not; where both are downloaded at different paths, this map's entry stays and the other's
     * file is deleted, the result going to deleteListener.
     */
    public void mergeFrom( final AudioCacheMap other ) {
        synchronized ( other ) {
            for ( Map.Entry<String,CacheItem> entry : other.items.entrySet() ) {
                final String key = entry.getKey();
                final CacheItem theirs = entry.getValue();
                final CacheItem mine;

                synchronized ( this ) {
                    mine = items.get(key);
                    if ( null == mine || theirs.downloaded && !mine.downloaded )
                        items.put(key, theirs);
                }
                if ( null != mine && theirs.downloaded && mine.downloaded
                        && !theirs.path.equals(mine.path) )
                    deleteFile(key, theirs.path);
            }
        }
    }

    private void deleteFile( final String key, final String path ) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onComplete( final boolean deleted ) {
                final DeleteListener listener = deleteListener;

                if ( null != listener )
                    listener.onFileDeleted(key, path, deleted);
            }
        }).execute(path);
    }

    private CacheItem itemFor( final String key ) {
        CacheItem item = items.get(key);

        if ( null == item ) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
