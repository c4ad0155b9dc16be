/*
 * Removes dialog 3 on radio and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio149546 radio;

    TrackInfoErrorRunnable (Radio149546 radio) {
        this.radio = radio;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
