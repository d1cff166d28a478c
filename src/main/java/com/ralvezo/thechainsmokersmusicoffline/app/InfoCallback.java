package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * Receives a track's metadata, or null when none could be read.
 */
interface InfoCallback {
  void onMetadataLoaded (TrackMetadata metadata);
}
