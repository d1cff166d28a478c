package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * The tags read from a track.
 */
final class TrackMetadata {
  final String artist;
  final String album;
  final String year;

  TrackMetadata (String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
