/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149530$18 implements Runnable {
	final Radio149530 radio;

	Radio149530$18(Radio149530 paramRadio) {
		radio = paramRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
