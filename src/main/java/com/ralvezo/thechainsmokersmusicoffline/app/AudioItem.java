/*
 * Each track's four strings are fixed at construction; Audio566659 shows the title and description
 * in its track info dialog, and opens the file as a URL.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * One track of a playlist.
 */
public class AudioItem {
  /** The track's URL. */
  public final String file;
  public final String title;
  public final String description;
  public final String type;

  public AudioItem (String file, String title, String description, String type) {
    this.file = file;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}
