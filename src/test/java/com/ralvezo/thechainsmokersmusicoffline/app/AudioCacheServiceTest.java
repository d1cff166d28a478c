/*
 * Robolectric tests of the audio cache service and the services it starts: the downloader, loader,
 * saver and updater. A local HttpServer chooses its answer from the path, and a recording receiver
 * turns each broadcast into a line in got, so each test compares the lines against the expected
 * order. Robolectric only records started services, so runAll hands each recorded intent to a new
 * instance of the service it names and idles the main looper in between. Controllers are destroyed
 * and the receiver is unregistered after each test.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * This prefix goes before every action and extra name the tests build.
   */
  static final String P = "com.ralvezo.thechainsmokersmusicoffline.app.";
  final Application app = RuntimeEnvironment.getApplication();
  final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
  final List<String> got = new ArrayList<>();
  final List<ServiceController<AudioCacheService>> built = new ArrayList<>();
  /**
   * Holds the download notification as "text progress/max", for example "song.mp3 3000/3000". It
   * is read when the download broadcast arrives.
   */
  String notification;
  HttpServer server;
  String url;
  /**
   * The field is not final, so a test can change what the host sends between two downloads of the
   * same URL.
   */
  int size = 3000; // the host's bytes for a track

  /** Records the service's results as "ACTION key-or-file [message]". */
  final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent i) {
      String a = i.getAction();
      if (a.startsWith(P + "FileDownloader")) { // DOWNLOADED, seen before the service's receiver ends the notification
        // The notification is looked up by its id and may already be gone, in which case the field
        // keeps its last value.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
        if (n != null) notification = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
            + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        return;
      }
      // The key comes from the first of FROM_URI, FILENAME and FILE that is present in the intent.
      String key = i.getStringExtra(P + "extra.FROM_URI");
      if (key == null) key = i.getStringExtra(P + "extra.FILENAME");
      if (key == null) key = i.getStringExtra(P + "extra.FILE");
      String msg = i.getStringExtra(P + "extra.ERROR_MESSAGE");
      // Only the part of the action after its last dot is kept, so an action ending in
      // ".broadcast.SAVED" is recorded as "SAVED".
      got.add(a.substring(a.lastIndexOf('.') + 1) + " " + key + (msg == null ? "" : " " + msg));
    }
  };

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      // A path ending in .html gets a small HTML page; any other path gets size zero bytes, served
      // as audio/mpeg.
      byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : new byte[size];
      x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // A path containing "missing" gets status 404. A path containing "cut" gets length 0, which
      // this server treats as a chunked body, and the exception then leaves that body unfinished.
      x.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("cut") ? 0 : body.length);
      OutputStream out = x.getResponseBody();
      out.write(body);
      out.flush();
      if (path.contains("cut")) throw new RuntimeException("connection dropped");
      x.close();
    });
    server.start();
    // Each test adds a file name to this base, so the name alone picks the server's answer.
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t/";
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
    for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" "))
      filter.addAction(P + "AudioCache.broadcast." + a);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    lbm.registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    for (ServiceController<AudioCacheService> c : built) c.destroy(); // LocalBroadcastManager is static
    lbm.unregisterReceiver(recorder);
    server.stop(0);
  }

  AudioCacheService service() {
    ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
    built.add(c);
    return c.get();
  }

  void cmd(AudioCacheService s, String action, String extra, String value) {
    // The command is sent with flags 0 and start id 1. runAll then runs whatever service the
    // command started.
    s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    runAll();
  }

  /** Runs the services that were started, as Android would, until none is left. */
  void runAll() {
    idle();
    // A service is chosen by the ending of its class name, and its onHandleIntent runs on the test
    // thread. The idle after each intent delivers that service's broadcasts before the next intent
    // is taken.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
      String c = i.getComponent().getClassName();
      if (c.endsWith("FileDownloader")) Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(i);
      if (c.endsWith("Loader")) Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
      if (c.endsWith("Saver")) Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
      if (c.endsWith("Updater")) Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(i);
    }
  }

  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the delete tasks finish on their pool thread. */
  void await(BooleanSupplier done) throws InterruptedException {
    // The loop polls up to 500 times at 10 ms, about five seconds. It asserts nothing, so callers
    // check the result themselves afterwards.
    for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
      Thread.sleep(10);
      idle();
    }
  }

  static void put(AudioCacheMap map, String key, String path, boolean downloaded) {
    map.setPath(key, path);
    map.setDownloaded(key, downloaded);
  }

  @Test
  public void downloadsOnceAndReportsFailures() {
    AudioCacheService s = service();
    String key = url + "song.mp3";
    cmd(s, "DOWNLOAD", "FROM_URI", key);
    assertEquals("song.mp3 3000/3000", notification);
    assertTrue(s.isFileCached(key));
    assertEquals(3000, new File(s.getCachePath(key)).length());
    // The second request finds the key already cached, so the test expects ALREADY_IN_CACHE and
    // the service out of the foreground.
    cmd(s, "DOWNLOAD", "FROM_URI", key);
    assertTrue(shadowOf(s).isForegroundStopped());
    // Each failing URL is still accepted by downloadFile. After the run, nothing is cached and no
    // partial file is left at its cache path.
    for (String name : new String[] {"page.html", "missing.mp3", "cut.mp3"}) {
      assertTrue(s.downloadFile(url + name));
      runAll();
      assertFalse(s.isFileCached(url + name));
      assertFalse(new File(s.getCachePath(url + name)).exists());
    }
    assertEquals(Arrays.asList("DOWNLOADED " + key, "ALREADY_IN_CACHE " + key,
        "ERROR " + url + "page.html Not an audio file: text/html",
        "ERROR " + url + "missing.mp3 The server answered with HTTP status 404"), got.subList(0, 4));
    // The message for the cut connection ends with the exception's own text, so only its prefix is
    // checked.
    assertTrue(got.get(4).startsWith("ERROR " + url + "cut.mp3 Network error: "));
    size = 24; // the host's file changed: OVERWRITE fetches it again
    s.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key)
        .putExtra(P + "extra.OVERWRITE", true), 0, 1);
    runAll();
    // OVERWRITE replaces the 3000-byte file with the host's new 24 bytes.
    assertEquals(24, new File(s.getCachePath(key)).length());
  }

  @Test
  public void deletesCachedFile() throws Exception {
    AudioCacheService s = service();
    String key = url + "gone.mp3";
    cmd(s, "DOWNLOAD", "FROM_URI", key);
    File file = new File(s.getCachePath(key));
    cmd(s, "DELETE", "FROM_URI", key);
    // The delete finishes on a pool thread, so the test waits for its broadcast, the second one
    // recorded.
    await(() -> got.size() > 1);
    assertFalse(file.exists());
    // After the delete, the item is kept with status READY rather than removed.
    assertEquals(CacheItem.Status.READY, s.getItem(key).status);
    assertFalse(s.isFileCached(key));
    assertEquals(Arrays.asList("DOWNLOADED " + key, "DELETED " + key), got);
  }

  @Test
  public void savesAndLoadsCacheFile() {
    AudioCacheService s = service();
    String key = url + "kept.mp3", queued = url + "queued.mp3";
    put(s.cacheMap, key, "/music/kept.mp3", true);
    // The queued item is saved too, but after loading it is expected back as READY, not QUEUED.
    s.setItemStatus(queued, CacheItem.Status.QUEUED);
    cmd(s, "SAVE_CACHE", "FILENAME", "saved.cache");
    AudioCacheService.registerMap("saved.cache", null); // as in a new process
    AudioCacheService t = service();
    cmd(t, "LOAD_CACHE", "FILENAME", "saved.cache");
    assertTrue(t.isFileCached(key));
    assertEquals(CacheItem.Status.DOWNLOADED, t.getItem(key).status);
    assertEquals(CacheItem.Status.READY, t.getItem(queued).status);
    // A missing cache file gives an ERROR line with an empty key, as the expected list shows.
    cmd(t, "LOAD_CACHE", "FILENAME", "absent.cache");
    assertEquals(Arrays.asList("SAVED saved.cache", "LOADED saved.cache", "ERROR "), got);
  }

  @Test
  public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
    AudioCacheService s = service();
    put(s.cacheMap, "mine", "/music/mine.mp3", true);
    AudioCacheMap other = new AudioCacheMap(null);
    put(other, "theirs", "/music/theirs.mp3", true);
    AudioCacheSaver.save(app, "other.cache", other);
    // With MERGE_AND_DELETE, the loader merges the file's entries into the current map and then
    // removes the file, so the test waits until the file is gone.
    app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.cache")
        .putExtra(P + "extra.MERGE_AND_DELETE", true));
    runAll();
    File file = app.getFileStreamPath("other.cache");
    await(() -> !file.exists());
    assertFalse(file.exists());
    assertTrue(s.isFileCached("mine") && s.isFileCached("theirs"));
    assertTrue(AudioCacheService.isNotFound(app, "other.cache"));
    // Only LOADED is expected; removing the merged file sends no broadcast.
    assertEquals(Arrays.asList("LOADED other.cache"), got);
  }

  @Test
  public void updaterRecordsDownloadInTheFileItBeganIn() throws Exception {
    AudioCacheService s = service();
    String key = url + "late.mp3";
    cmd(s, "LOAD_CACHE", "FILENAME", "first.cache"); // not there yet: ERROR, but it is current
    assertTrue(s.downloadFile(key));
    cmd(s, "LOAD_CACHE", "FILENAME", "second.cache"); // the download runs after the switch
    // The file that was current when the download began is read back. It holds the 3000-byte
    // download, while the map for second.cache does not.
    AudioCacheMap first = AudioCacheLoader.load(app, "first.cache");
    assertTrue(first.isCached(key));
    assertEquals(3000, new File(first.getPath(key)).length());
    assertFalse(s.isFileCached(key));
    assertTrue(shadowOf(s).isForegroundStopped());
    // The expected order is one ERROR for each missing cache file, then the download, then the
    // save of second.cache.
    assertEquals(Arrays.asList("ERROR ", "ERROR ", "DOWNLOADED " + key, "SAVED second.cache"), got);
  }

  @Test
  public void mergeKeepsDownloadedEntriesAndReportsDeletes() throws Exception {
    AudioCacheService s = service();
    File dup = new File(app.getFilesDir(), "dup.mp3"), busy = new File(app.getFilesDir(), "busy");
    // dup is an existing file. busy is a folder with a file inside, so deleting it is expected to
    // fail.
    assertTrue(dup.createNewFile() && new File(busy, "x").mkdirs()); // a full folder can't be deleted
    AudioCacheMap mine = s.cacheMap, theirs = new AudioCacheMap(null);
    // Each pair tests one case. a keeps mine because only mine is downloaded, b takes theirs, and
    // c shares one path. d keeps mine and deletes theirs' file, e fails to delete the folder, and
    // f is added but not downloaded.
    put(mine, "a", "/m/a", true);
    put(theirs, "a", "/t/a", false);
    put(mine, "b", "/m/b", false);
    put(theirs, "b", "/t/b", true);
    put(mine, "c", "/m/c", true);
    put(theirs, "c", "/m/c", true);
    put(mine, "d", "/m/d", true);
    put(theirs, "d", dup.getPath(), true);
    put(mine, "e", "/m/e", true);
    put(theirs, "e", busy.getPath(), true);
    put(theirs, "f", "/t/f", false);
    mine.mergeFrom(theirs);
    await(() -> got.size() > 1);
    String paths = "";
    // Each key adds "path+ " or "path- ", so a downloaded /m/a gives "/m/a+ "; split("") yields
    // one string for each letter.
    for (String k : "abcdef".split("")) paths += mine.getPath(k) + (mine.isCached(k) ? "+ " : "- ");
    assertEquals("/m/a+ /t/b+ /m/c+ /m/d+ /m/e+ /t/f- ", paths);
    assertFalse(dup.exists());
    // Only d and e broadcast, in that order: DELETED for the removed duplicate, then ERROR with
    // the folder's path.
    assertEquals(Arrays.asList("DELETED d", "ERROR e Unable to delete file " + busy), got);
  }
}
