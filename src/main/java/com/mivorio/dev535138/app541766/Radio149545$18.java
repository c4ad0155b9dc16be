package com.mivorio.dev535138.app541766;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying track info could not be fetched.
 */
final class Radio149545$18 implements Runnable {
	final Radio149545 radio;

	Radio149545$18(Radio149545 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
