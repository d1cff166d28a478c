package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * Keeps the playlist that playback will use. Only the calls that the playlist manager makes are
 * here: nothing in this app plays audio yet.
 */
public class AudioService {
  /** The playlist that playback will use, or null. */
  static volatile Playlist playlist;

  static void playlistLoaded (Playlist loaded) {
    playlist = loaded;
  }

  static void playlistExpanded (Playlist expanded) {
    playlist = expanded;
  }
}
