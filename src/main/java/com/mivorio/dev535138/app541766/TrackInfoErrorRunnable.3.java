/*
 * Runs on the UI thread after a track-info error. It removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio149525 radio;

	TrackInfoErrorRunnable(final Radio149525 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
