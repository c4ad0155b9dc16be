/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final
class Radio149511$18 implements Runnable {
	final Radio149511 radio;
	Radio149511$18(Radio149511 radio) {
		this.radio = radio;
	}
	
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
