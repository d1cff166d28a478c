package com.ralvezo.thechainsmokersmusicoffline.app;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded.
 */
final class Audio566659$19 implements Runnable {
	final Audio566659 outer;
	
	Audio566659$19 (Audio566659 outer) {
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
