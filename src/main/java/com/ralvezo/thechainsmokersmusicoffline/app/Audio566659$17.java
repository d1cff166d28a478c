package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * Shows the track info once the track's metadata has been loaded.
 */
final class Audio566659$17 implements InfoCallback {
	final Audio566659 outer;
	final AudioItem item;
	
	Audio566659$17 (Audio566659 outer, AudioItem item) {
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
