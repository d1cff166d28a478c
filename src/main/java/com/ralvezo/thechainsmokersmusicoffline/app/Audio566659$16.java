package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * Receives the stream info loaded for a track.
 */
final class Audio566659$16 implements TrackInfoLoader.LoadListener {
	final Audio566659 outer;
	final AudioItem item;
	
	Audio566659$16 (Audio566659 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
  
  @Override
  public final void onEntryReady (final StreamInfo info) {
    outer.showTrackInfo (item, info);
  }
  
  @Override
  public final void onStatusChanged (final String html, final int resultCode) {
    // Only result codes -3 and -1 keep the HTML; any other code leaves lastBadHtml as it was.
    if ((resultCode == -3) ||
        (resultCode == -1)) {
      outer.lastBadHtml = html;
    }
  }
}
