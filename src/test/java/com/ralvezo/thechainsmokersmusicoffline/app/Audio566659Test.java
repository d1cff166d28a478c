/*
 * Robolectric tests of the main activity, covering three things: how its start runs the playlist
 * manager, how it answers a click on a track, and how the cover image is sized. The first test
 * hands each service intent the activity starts to a new Audio566659_PlaylistManager through
 * start, idling the main looper after each one. The second serves one audio route and two HTML
 * routes from a local HttpServer, and also uses a closed port, so it can check the info dialog or
 * the toast for each answer. The static current playlist is cleared before each test, and each
 * activity opened is destroyed after it.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio566659Test {
  /**
   * Each controller that open builds is kept here, so destroy can take every activity through
   * pause, stop and destroy after the test.
   */
  private final List<ActivityController<Audio566659>> started = new ArrayList<>();

  @Before
  public void reset() {
    // The current playlist is static, so it outlives a test; clearing it makes the activity go
    // through the services instead of showing a playlist left from an earlier test.
    Audio566659_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void destroy() { // unregisters the receivers from the process-wide broadcast manager
    for (ActivityController<Audio566659> c : started) c.pause().stop().destroy();
  }

  private Audio566659 open() {
    started.add(Robolectric.buildActivity(Audio566659.class).setup());
    return started.get(started.size() - 1).get();
  }

  /** Starts the activity and runs the services it starts; returns how many it started. */
  private int start(Audio566659[] out) {
    out[0] = open();
    int n = 0;
    // Services the handled intent starts are picked up in later rounds too, so the loop ends only
    // when none is pending. Idling after each intent delivers its broadcasts before the next
    // intent is taken.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; n++) {
      Robolectric.buildService(Audio566659_PlaylistManager.class).create().get().onHandleIntent(i);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return n;
  }

  private static void titlesShown(Audio566659 a) {
    ListView list = a.findViewById(R.id.list);
    String[] titles = a.getResources().getStringArray(R.array.track_titles);
    // Comparing the count first makes a list that is too short or too long fail before the item
    // checks run.
    assertEquals(titles.length, list.getAdapter().getCount());
    for (int i = 0; i < titles.length; i++) assertEquals(titles[i], list.getAdapter().getItem(i));
  }

  @Test
  public void startExpandsAndSavesThenLoads() {
    Audio566659[] a = new Audio566659[1];
    assertEquals(2, start(a)); // load finds no file: expand from the arrays, then save
    titlesShown(a[0]);
    assertTrue(new File(a[0].getFilesDir(), Audio566659.PLAYLIST_FILENAME).exists());
    // Clearing the static playlist again makes the second start read the file that the first run
    // saved, so only one intent is expected.
    Audio566659_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(1, start(a)); // the saved file is loaded
    titlesShown(a[0]);
  }

  private static void await(Callable<Boolean> done) throws Exception {
    // The loop polls up to 250 times at 20 ms, about five seconds in all, and idles the main
    // looper each round so work posted from the loader thread runs. The final assert fails the
    // test if the condition never became true.
    for (int i = 0; i < 250 && !done.call(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(done.call());
  }

  private static String shown(Dialog d, int id) {
    TextView v = d.findViewById(id);
    // A hidden field gives null, so assertNull can check that a tag without a value is not shown.
    return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
  }

  @Test
  public void trackInfoShowsTagsOrToast() throws Exception {
    // Port 0 lets the system pick a free port, which is read back when base is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Each row holds a path, an HTTP status and a content type. Every route answers "<p>path</p>",
    // so lastBadHtml shows which route was read.
    String[][] answers = {{"/a.mp3", "200", "audio/mpeg"}, {"/b", "200", "text/html"}, {"/c", "404", "text/html"}};
    for (String[] r : answers) {
      server.createContext(r[0], x -> {
        byte[] body = ("<p>" + r[0] + "</p>").getBytes("UTF-8");
        x.getResponseHeaders().add("Content-Type", r[2]);
        x.sendResponseHeaders(Integer.parseInt(r[1]), body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
      });
    }
    server.start();
    // The socket is bound to a free port and closed at once, so a URL on that port has nothing
    // listening and gives the network-error case at index 3.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Tags are keyed by the full URL of /a.mp3. Only artist and year are set, so the dialog is
    // expected to show those two and hide the album.
    ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_YEAR, "2024");
    String[] urls = {base + "/a.mp3", base + "/b", base + "/c", "http://127.0.0.1:" + closed.getLocalPort() + "/d"};
    Playlist p = new Playlist("t", "t");
    p.tracks = new AudioItem[urls.length];
    for (int i = 0; i < urls.length; i++) p.tracks[i] = new AudioItem(urls[i], "T" + i, "D" + i, "audio/mpeg");
    Audio566659_PlaylistManager.setCurrentPlaylist(p);
    Audio566659 a = open();
    ListView list = a.findViewById(R.id.list);
    try {
      // Index 0 is audio, 1 is HTML with status 200, 2 is a 404 and 3 is the closed port. Index 0
      // comes again at the end, to check that the dialog still opens after the three failures.
      for (int i : new int[] {0, 1, 2, 3, 0}) {
        ShadowToast.reset();
        ShadowDialog.reset();
        // These fields are reset before every click, so await and the asserts see only the result
        // of the current click.
        a.lastBadHtml = null;
        a.showingTrackInfo = false;
        list.performItemClick(null, i, i);
        if (i == 0) {
          await(() -> a.showingTrackInfo);
          Dialog d = ShadowDialog.getLatestDialog();
          assertTrue(d.isShowing());
          assertEquals("T0", shown(d, R.id.track_info_title));
          assertEquals("D0", shown(d, R.id.track_info_description));
          assertEquals("Artist", shown(d, R.id.track_info_artist));
          assertEquals("2024", shown(d, R.id.track_info_year));
          assertNull(shown(d, R.id.track_info_album));
          assertNull(shown(d, R.id.track_info_shoutcast));
        } else {
          await(() -> ShadowToast.shownToastCount() == 1);
          assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
          // Indexes 1 and 2 expect the body their route sent, for example "<p>/b</p>". Index 3
          // expects null because no connection was made.
          assertEquals(i == 3 ? null : "<p>" + answers[i][0] + "</p>", a.lastBadHtml);
        }
        assertNull(shadowOf(a).getDialogById(3)); // the loading dialog is removed
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void coverKeepsRatioWithinItsShareOfTheRoot() {
    Context a = RuntimeEnvironment.getApplication();
    // The view is inflated without a parent, so match-parent layout params (-1, -1) are set by
    // hand before it is measured.
    View root = LayoutInflater.from(a).inflate(R.layout.main, null);
    root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    for (int pass = 0; pass < 2; pass++) { // the limit reads the root's last measured height
      root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    }
    root.layout(0, 0, 480, 800);
    ImageView cover = root.findViewById(R.id.cover);
    int w = cover.getDrawable().getIntrinsicWidth(), h = cover.getDrawable().getIntrinsicHeight();
    assertEquals(320, cover.getHeight()); // 0.4 of 800, narrower than the 480 it could have
    // The expected width is 320 × w / h from the drawable's intrinsic size, with one pixel of
    // slack for rounding.
    assertEquals(320.0 * w / h, cover.getWidth(), 1);
    // Fit mode 0 measures as a plain ImageView.
    ImageView plain = new ImageView(a), fit0 = new AspectRatioImageView(a, null);
    for (ImageView v : new ImageView[] {plain, fit0}) {
      v.setImageDrawable(cover.getDrawable().getConstantState().newDrawable());
      // Both views get the same drawable and the same AT_MOST 300 × 50 limits, so equal sizes show
      // that fit mode 0 leaves the measuring unchanged.
      v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
          View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
    }
    assertEquals(plain.getMeasuredWidth(), fit0.getMeasuredWidth());
    assertEquals(plain.getMeasuredHeight(), fit0.getMeasuredHeight());
    // No ancestor with the id: the walk ends at the window's root and no limit applies.
    View shown = open().findViewById(R.id.cover);
    ((View) shown.getParent()).setId(View.NO_ID);
    shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    // With no height limit the height follows the full width, 480 × h / w in integer arithmetic.
    assertEquals(480 * h / w, shown.getMeasuredHeight());
  }
}
