package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
