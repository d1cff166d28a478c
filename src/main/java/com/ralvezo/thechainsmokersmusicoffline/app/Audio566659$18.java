package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * Shows the track info from the audio item alone.
 */
final class Audio566659$18 implements Runnable {
	final Audio566659 outer;
	final AudioItem item;
	
	Audio566659$18 (Audio566659 outer, AudioItem item) {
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
