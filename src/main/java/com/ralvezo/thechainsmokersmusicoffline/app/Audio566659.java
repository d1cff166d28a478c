package com.ralvezo.thechainsmokersmusicoffline.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The main activity: the cover above the playlist's tracks. A click on a track shows its info.
 */
public class Audio566659 extends Activity {
  /** The file in the app's data directory that holds the saved playlist. */
  static final String PLAYLIST_FILENAME = "playlist.dat";
  /** The id of the playlist that is expanded from the track arrays. */
  static final String PLAYLIST_ID = "tracks";

  /** The HTML of the last answer that was not a track, kept by StreamInfoListener. */
  String lastBadHtml;
  boolean showingTrackInfo;
  String trackInfoTitle = "";
  String trackInfoArtist = "";
  String trackInfoAlbum = "";
  String trackInfoYear = "";
  String trackInfoShoutcast = "";
  String trackInfoDescription = "";

  private ListView listView;
  private View trackInfoView;
  private BroadcastReceiver receiver;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.main);
    listView = (ListView) findViewById (R.id.list);
    listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = Audio566659_PlaylistManager.getCurrentPlaylist().tracks[position];
        showDialog (3);
        new TrackInfoLoader (item.file, new StreamInfoListener (Audio566659.this, item)).start();
      }
    });

    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive (Context context, Intent intent) {
        if (Audio566659_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals (intent.getAction())) {
          // No saved playlist: expand an empty one from the track arrays, and save it.
          Audio566659_PlaylistManager.setCurrentPlaylist (
              new Playlist (PLAYLIST_ID, getString (R.string.app_name)));
          Intent expand = new Intent (Audio566659_PlaylistManager.ACTION_EXPAND_PLAYLIST, null,
              Audio566659.this, Audio566659_PlaylistManager.class);
          expand.putExtra (Audio566659_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
          expand.putExtra (Audio566659_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
          expand.putExtra (
              Audio566659_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
          expand.putExtra (Audio566659_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
          expand.putExtra (Audio566659_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
          expand.putExtra (Audio566659_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
          startService (expand);
        } else {
          // Loaded or expanded: the manager has set the current playlist.
          listView.setAdapter (new ArrayAdapter<String> (Audio566659.this,
              android.R.layout.simple_list_item_1,
              Audio566659_PlaylistManager.getCurrentPlaylist().trackTitles));
        }
      }
    };
    // The manager's broadcasts carry the default category, so the filter must name it.
    IntentFilter filter = new IntentFilter();
    filter.addAction (Audio566659_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction (Audio566659_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction (Audio566659_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addCategory (Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance (this).registerReceiver (receiver, filter);

    startService (Audio566659_PlaylistManager.createLoadIntent (this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance (this).unregisterReceiver (receiver);
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog (int id) {
    if (id == 2) {
      return new AlertDialog.Builder (this)
          .setTitle (R.string.track_info)
          .setView (getTrackInfoView())
          .setPositiveButton (android.R.string.ok, null)
          .create();
    } else if (id == 3) {
      ProgressDialog dialog = new ProgressDialog (this);
      dialog.setMessage (getString (R.string.loading_track_info));
      return dialog;
    }
    return super.onCreateDialog (id);
  }

  /**
   * Shows the info of a track once its URL has answered. Called off the main thread.
   *
   * @param info What the URL answered, or null when it gave no track.
   */
  void showTrackInfo (final AudioItem item, final StreamInfo info) {
    if (info == null) {
      runOnUiThread (new InfoFailureReporter (this));
    } else if ((info.contentType != null) && info.contentType.startsWith ("audio/")) {
      new Thread() {
        @Override
        public void run() {
          final TrackMetadata metadata = readMetadata (info.url);
          runOnUiThread (new Runnable() {
            @Override
            public void run() {
              new MetadataInfoShower (Audio566659.this, item).onMetadataLoaded (metadata);
            }
          });
        }
      }.start();
    } else {
      runOnUiThread (new ItemInfoShower (this, item));
    }
  }

  /**
   * @return The artist, album and year of the track at the URL (missing ones as ""), or null
   * when none could be read.
   */
  private static TrackMetadata readMetadata (String url) {
    TrackMetadata result = null;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // A URL needs the variant with headers; the one without takes local paths only.
      retriever.setDataSource (url, new HashMap<String, String>());
      String artist = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String year = retriever.extractMetadata (MediaMetadataRetriever.METADATA_KEY_YEAR);
      if ((artist != null) || (album != null) || (year != null)) {
        result = new TrackMetadata ((artist == null) ? "" : artist,
            (album == null) ? "" : album, (year == null) ? "" : year);
      }
    } catch (RuntimeException e) {
      // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable URL,
      // which leaves the result null.
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing is left to free.
      }
    }
    return result;
  }

  void resetTrackInfoFields() {
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = "";
    trackInfoDescription = "";
  }

  /**
   * Copies the track info fields into the track info view, and hides the empty ones.
   */
  void updateTrackInfoViews() {
    setTrackInfoText (R.id.track_info_title, trackInfoTitle);
    setTrackInfoText (R.id.track_info_artist, trackInfoArtist);
    setTrackInfoText (R.id.track_info_album, trackInfoAlbum);
    setTrackInfoText (R.id.track_info_year, trackInfoYear);
    setTrackInfoText (R.id.track_info_shoutcast, trackInfoShoutcast);
    setTrackInfoText (R.id.track_info_description, trackInfoDescription);
  }

  private void setTrackInfoText (int id, String text) {
    TextView textView = (TextView) getTrackInfoView().findViewById (id);
    textView.setText (text);
    textView.setVisibility (TextUtils.isEmpty (text) ? View.GONE : View.VISIBLE);
  }

  /**
   * Drops the old dialog 2 and takes the track info view out of it, so that the next
   * showDialog (2) builds a new dialog around the view.
   */
  void prepareTrackInfoDialog() {
    removeDialog (2);
    ViewParent parent = getTrackInfoView().getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView (trackInfoView);
    }
  }

  /**
   * @return The track info view, inflated on first use.
   */
  private View getTrackInfoView() {
    if (trackInfoView == null) {
      trackInfoView = getLayoutInflater().inflate (R.layout.track_info, null);
    }
    return trackInfoView;
  }

  /**
   * Receives the stream info loaded for a track.
   */
  static final class StreamInfoListener implements TrackInfoLoader.LoadListener {
    final Audio566659 outer;
    final AudioItem item;

    StreamInfoListener (Audio566659 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onEntryReady (final StreamInfo info) {
      outer.showTrackInfo (item, info);
    }

    @Override
    public final void onStatusChanged (final String html, final int resultCode) {
      // Only RESULT_HTTP_ERROR and RESULT_HTML keep the HTML; any other code leaves lastBadHtml
      // as it was.
      if ((resultCode == TrackInfoLoader.RESULT_HTTP_ERROR) ||
          (resultCode == TrackInfoLoader.RESULT_HTML)) {
        outer.lastBadHtml = html;
      }
    }
  }

  /**
   * Shows the track info once the track's metadata has been loaded.
   */
  static final class MetadataInfoShower implements InfoCallback {
    final Audio566659 outer;
    final AudioItem item;

    MetadataInfoShower (Audio566659 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onMetadataLoaded (final TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown. Every field is reset so that nothing from a
      // previous track remains.
      outer.removeDialog (3);
      outer.resetTrackInfoFields();
      outer.trackInfoTitle = item.title;
      if (metadata != null) {
        outer.trackInfoArtist = metadata.artist;
        outer.trackInfoAlbum = metadata.album;
        outer.trackInfoYear = metadata.year;
      } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // All fields are filled before the views are updated and the dialog is shown.
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.prepareTrackInfoDialog();
      outer.showDialog (2);
    }
  }

  /**
   * Shows the track info from the audio item alone.
   */
  static final class ItemInfoShower implements Runnable {
    final Audio566659 outer;
    final AudioItem item;

    ItemInfoShower (Audio566659 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
      // This is the same as the metadata path, but only the title and description come from the
      // item. Here prepareTrackInfoDialog runs before the fields are set.
      outer.removeDialog (3);
      outer.resetTrackInfoFields();
      outer.prepareTrackInfoDialog();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // The views are updated after every field is set and before dialog 2 is shown.
      outer.updateTrackInfoViews();
      outer.showingTrackInfo = true;
      outer.showDialog (2);
    }
  }

  /**
   * Reports that the track info could not be loaded.
   */
  static final class InfoFailureReporter implements Runnable {
    final Audio566659 outer;

    InfoFailureReporter (Audio566659 outer) {
      this.outer = outer;
    }

    @Override
    final public void run() {
      // Dialog 3 is removed first, so it is not left open when loading fails.
      outer.removeDialog (3);
      Toast.makeText (outer, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
  }
}
