/*
 * Drives the playlist manager service under Robolectric by calling its intent handler directly for
 * save, load, expand and cancel actions. It then drains the main looper so local broadcasts reach
 * a receiver registered in setUp. Each test checks the broadcasts received, newest first, the
 * status read back through readStatus, and the static current playlist shared with AudioService.
 * setUp must clear that static state and the broadcast manager singleton before building the
 * service, or one test's playlist and receivers would leak into the next.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

import static com.ralvezo.thechainsmokersmusicoffline.app.Audio566659_PlaylistManager.*;
import static com.ralvezo.thechainsmokersmusicoffline.app.PlaylistManagerStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private Application app;
  private Audio566659_PlaylistManager service;
  /**
   * Every broadcast the receiver sees, in arrival order; run clears it before each intent.
   */
  private final List<Intent> got = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A fresh LocalBroadcastManager: receivers left by other tests' activities would react.
    Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
    lbm.setAccessible(true);
    lbm.set(null, null);
    // Both static playlist slots start empty, so load and expand checks never see an earlier
    // test's playlist.
    setCurrentPlaylist(null);
    AudioService.playlist = null;
    service = Robolectric.buildService(Audio566659_PlaylistManager.class).create().get();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      // Actions use the same prefix as act and run, so the filter matches exactly the five
      // broadcasts the tests compare against.
      filter.addAction(getPrefix() + "broadcast." + b);
    }
    // A filter must list every category an intent carries, so this lets broadcasts with the
    // default category match too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, filter);
  }

  /**
   * A null file still goes in as a null filename extra, which cancel relies on.
   */
  private static Intent act(String action, String file) {
    return new Intent(getPrefix() + "action." + action).putExtra(EXTRA_FILENAME, file);
  }

  /** Runs the intent and checks the broadcasts (last one first) and the stored status. */
  private void run(Intent i, PlaylistManagerStatus status, String... broadcasts) {
    got.clear();
    service.onHandleIntent(i);
    // LocalBroadcastManager delivers through a main-looper handler, so without idling got stays
    // empty.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(broadcasts.length, got.size());
    for (int n = 0; n < broadcasts.length; n++) {
      // Compares from the end: for "PLAYLIST_SAVED", "PLAYLIST_EXPANDED" with two received, n=0
      // checks got[1] and n=1 checks got[0], so the expansion was broadcast first.
      assertEquals(getPrefix() + "broadcast." + broadcasts[n], got.get(got.size() - 1 - n).getAction());
    }
    assertEquals(status, readStatus(app));
  }

  /**
   * Builds the four parallel arrays with one entry per file, titled T0, T1 and described D0, D1.
   */
  private static Playlist playlist(String... files) {
    Playlist p = new Playlist("p1", "Mix");
    p.tracks = new AudioItem[files.length];
    p.trackFiles = files;
    p.trackTitles = new String[files.length];
    p.trackDescriptions = new String[files.length];
    for (int n = 0; n < files.length; n++) {
      p.tracks[n] = new AudioItem(files[n], "T" + n, "D" + n, "audio/mpeg");
      p.trackTitles[n] = "T" + n;
      p.trackDescriptions[n] = "D" + n;
    }
    return p;
  }

  private void saveOne(String file) {
    setCurrentPlaylist(playlist("http://a/1.mp3"));
    run(act("SAVE", file), SAVED, "PLAYLIST_SAVED");
  }

  @Test
  public void save() {
    saveOne("a.pl");
    assertTrue(app.getFileStreamPath("a.pl").length() > 0);
    assertEquals("a.pl", got.get(0).getStringExtra(EXTRA_FILENAME));
    // Sending an empty filename fails even though a playlist is current; after that, a null
    // current playlist fails too and writes no file.
    run(act("SAVE", ""), ERROR_SAVING, "ERROR");
    setCurrentPlaylist(null);
    run(act("SAVE", "b.pl"), ERROR_SAVING, "ERROR");
    assertFalse(app.getFileStreamPath("b.pl").exists());
  }

  @Test
  public void load() throws Exception {
    saveOne("a.pl");
    setCurrentPlaylist(null);
    // Loading replaces the cleared current playlist, and the broadcast carries the saved
    // playlist's id.
    run(createLoadIntent(app, "a.pl"), FRESH, "PLAYLIST_LOADED");
    assertEquals("p1", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist p = getCurrentPlaylist();
    assertSame(p, AudioService.playlist);
    assertEquals("Mix", p.name);
    assertEquals("T0", p.tracks[0].title);
    assertArrayEquals(new String[] {"http://a/1.mp3"}, p.trackFiles);

    run(createLoadIntent(app, "none.pl"), NOT_FOUND, "PLAYLIST_NOT_LOADED");
    run(createLoadIntent(app, ""), ERROR_LOADING, "ERROR");
    // Saved at time 0: older than the maximum age given.
    RandomAccessFile f = new RandomAccessFile(app.getFileStreamPath("a.pl"), "rw");
    // The pointer is at 0, so this overwrites the first eight bytes, which the loader compares
    // against the maximum age; 0 is far more than 60000 ms ago.
    f.writeLong(0);
    run(act("LOAD", "a.pl").putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L), STALE, "PLAYLIST_NOT_LOADED");
    // A truncated file is an error, and the current playlist stays.
    f.setLength(f.length() - 3);
    f.close();
    // Truncation stores ERROR_LOADING, yet the broadcast is PLAYLIST_NOT_LOADED with the status as
    // an extra.
    run(createLoadIntent(app, "a.pl"), ERROR_LOADING, "PLAYLIST_NOT_LOADED");
    assertEquals("ERROR_LOADING", got.get(0).getStringExtra(EXTRA_STATUS));
    assertSame(p, getCurrentPlaylist());
  }

  @Test
  public void expand() {
    String[] files = app.getResources().getStringArray(R.array.track_files);
    Intent i = act("EXPAND", "x.pl").putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
        .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    // With no current playlist to expand, expansion fails.
    run(i, ERROR_EXPANDING, "ERROR");

    // Holds the second file already: it stays first and is not added twice.
    Playlist old = playlist(files[1]);
    setCurrentPlaylist(old);
    // putExtra changes the same intent; expanding then saving yields two broadcasts and leaves
    // SAVED as the final status.
    run(i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), SAVED, "PLAYLIST_SAVED", "PLAYLIST_EXPANDED");
    Playlist p = getCurrentPlaylist();
    assertEquals("p1", p.id);
    // The length equals the resource count because files[1] is kept at index 0 and skipped later:
    // files[0] lands at 1, files[2] at 2.
    assertEquals(files.length, p.tracks.length);
    assertEquals(files[1], p.trackFiles[0]);
    assertEquals(files[0], p.tracks[1].file);
    assertEquals(app.getResources().getStringArray(R.array.track_titles)[2], p.trackTitles[2]);
    assertEquals(files[files.length - 1], p.trackFiles[files.length - 1]);
    // The unexpanded playlist, handed to AudioService, keeps its own arrays.
    assertSame(old, AudioService.playlist);
    assertEquals(1, old.tracks.length);
    assertEquals(1, old.trackFiles.length);
    assertTrue(app.getFileStreamPath("x.pl").exists());
  }

  @Test
  public void cancel() {
    saveOne("a.pl");
    Playlist p = getCurrentPlaylist();
    // Cancel goes through onStartCommand, not the handler; the service stops itself and later
    // handled intents see the cancellation.
    service.onStartCommand(act("CANCEL", null), 0, 1);
    assertTrue(shadowOf(service).isStoppedBySelf());
    run(createLoadIntent(app, "a.pl"), CANCELLED_LOADING, "ERROR");
    assertSame(p, getCurrentPlaylist());
    // An expansion after it: reported cancelled, once.
    run(act("EXPAND", null), CANCELLED_EXPANDING, "ERROR");
    assertEquals("p1", got.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
    assertSame(p, getCurrentPlaylist());
  }

  @Test
  public void status() throws Exception {
    assertEquals(UNKNOWN, readStatus(app));
    // setStatus is private, so reflection lets every enum value be stored and read back.
    Method set = Audio566659_PlaylistManager.class.getDeclaredMethod("setStatus",
        PlaylistManagerStatus.class);
    set.setAccessible(true);
    for (PlaylistManagerStatus s : PlaylistManagerStatus.values()) {
      set.invoke(service, s);
      assertEquals(s, readStatus(app));
      // Loading covers LOADING and EXPANDING, and saving covers SAVING and EXPANDING, so only
      // EXPANDING makes all three true.
      assertEquals(s == LOADING || s == EXPANDING, isLoading(app));
      assertEquals(s == EXPANDING, isExpanding(app));
      assertEquals(s == SAVING || s == EXPANDING, isSaving(app));
    }
  }
}
