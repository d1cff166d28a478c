package com.ralvezo.thechainsmokersmusicoffline.app;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * A named list of tracks. trackFiles, trackTitles and trackDescriptions are parallel to tracks.
 */
public class Playlist {
  public final String id;
  public final String name;
  public AudioItem[] tracks = new AudioItem[0];
  public String[] trackFiles = new String[0];
  public String[] trackTitles = new String[0];
  public String[] trackDescriptions = new String[0];

  /**
   * An empty playlist.
   */
  public Playlist (String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * The playlist which a loaded file holds.
   */
  public Playlist (PlaylistFile file, Context context) {
    this (file.id, file.name);
    setTracks (file.tracks);
  }

  /**
   * Sets the tracks and the three arrays parallel to them.
   */
  private void setTracks (AudioItem[] items) {
    tracks = items;
    trackFiles = new String[items.length];
    trackTitles = new String[items.length];
    trackDescriptions = new String[items.length];
    for (int i = 0; i < items.length; i++) {
      trackFiles[i] = items[i].file;
      trackTitles[i] = items[i].title;
      trackDescriptions[i] = items[i].description;
    }
  }

  /**
   * A playlist as saved in a file: savedTime, id, name, the track count, then each track's file,
   * title, description and type.
   */
  public static class PlaylistFile {
    public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }
    /**
     * Set by the worker thread and by the service's main thread, hence volatile.
     */
    public volatile FileState state = FileState.PENDING;
    public long savedTime;
    String id;
    String name;
    AudioItem[] tracks;

    public PlaylistFile() {
    }

    public PlaylistFile (Playlist playlist) {
      id = playlist.id;
      name = playlist.name;
      tracks = playlist.tracks;
    }

    public boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    /**
     * Writes the playlist, stamped with the time of saving.
     */
    public void write (DataOutputStream out) throws IOException {
      savedTime = System.currentTimeMillis();
      out.writeLong (savedTime);
      out.writeUTF (id);
      out.writeUTF (name);
      out.writeInt (tracks.length);
      for (AudioItem track : tracks) {
        out.writeUTF (track.file);
        out.writeUTF (track.title);
        out.writeUTF (track.description);
        out.writeUTF (track.type);
      }
    }

    /**
     * Reads a playlist written by write. A missing file throws FileNotFoundException, a short or
     * broken one an IOException (the state is then FAILED). Stops early when cancelled.
     */
    public void load (Context context, String filename) throws IOException {
      state = FileState.RUNNING;
      DataInputStream in = null;
      try {
        in = new DataInputStream (new BufferedInputStream (context.openFileInput (filename)));
        savedTime = in.readLong();
        id = in.readUTF();
        name = in.readUTF();
        int count = in.readInt();
        if (count < 0) {
          throw new IOException ("Bad track count " + count);
        }
        // Grows as tracks are read, so a broken count ends in EOFException, not a huge array.
        ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; (i < count) && !isCancelled(); i++) {
          items.add (new AudioItem (in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        tracks = items.toArray (new AudioItem[items.size()]);
        if (!isCancelled()) {
          state = FileState.FINISHED;
        }
      } catch (IOException ioe) {
        state = FileState.FAILED;
        throw ioe;
      } finally {
        if (in != null) {
          in.close();
        }
      }
    }
  }

  /**
   * Builds a playlist from the tracks it is given plus those of the arrays it lacks.
   */
  public static class PlaylistExpander {
    public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }
    public volatile ExpanderState state = ExpanderState.PENDING;
    /**
     * The tracks to start from, parallel as in Playlist. They are never changed.
     */
    public AudioItem[] tracks;
    public String[] trackFiles;
    public String[] trackTitles;
    public String[] trackDescriptions;
    private final String id;
    private final String name;
    private Playlist playlist;

    public PlaylistExpander (String id, String name) {
      this.id = id;
      this.name = name;
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    /**
     * Adds, after the tracks already held and in order, each entry of the parallel arrays whose
     * file is not held yet. Stops when cancelled.
     */
    public PlaylistExpander expand (String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      state = ExpanderState.RUNNING;
      ArrayList<AudioItem> items = new ArrayList<AudioItem> (Arrays.asList (tracks));
      HashSet<String> held = new HashSet<String> (Arrays.asList (trackFiles));
      for (int i = 0; (i < files.length) && !isCancelled(); i++) {
        if (held.add (files[i])) {
          items.add (new AudioItem (files[i], titles[i], descriptions[i], trackTypes[i]));
        }
      }
      if (!isCancelled()) {
        playlist = new Playlist (id, name);
        playlist.setTracks (items.toArray (new AudioItem[items.size()]));
        state = ExpanderState.FINISHED;
      }
      return this;
    }

    /**
     * @return The expanded playlist, or null if expand has not finished.
     */
    public Playlist getPlaylist() {
      return (state == ExpanderState.FINISHED) ? playlist : null;
    }
  }
}
