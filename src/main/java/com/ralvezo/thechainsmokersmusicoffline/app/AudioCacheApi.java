/*
 * Each call names a cache entry by its string key: some update the entry's progress, status or
 * merged flag, some ask to download or delete its file, and the rest read its item, cached state
 * or path.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    void updateProgress(String key, int progress);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemMerged(String key, boolean merged);
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadFile(String key);
    boolean deleteCachedFile(String key);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isFileCached(String key);
    String getCachePath(String key);
}
