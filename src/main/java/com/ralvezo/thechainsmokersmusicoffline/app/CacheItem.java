package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * One entry of the audio cache map.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /// The cached file's path, "" when there is none
    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;

    /// The value for a key that the map does not hold
    public static CacheItem empty() {
        return new CacheItem();
    }
}
