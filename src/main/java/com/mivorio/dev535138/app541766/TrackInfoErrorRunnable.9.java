/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio226876 radio;
	
	TrackInfoErrorRunnable(Radio226876 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dialog 3 shows the retrieval progress
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
