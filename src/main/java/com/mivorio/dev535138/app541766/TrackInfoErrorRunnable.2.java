/*
 * Runnable that removes dialog 3 from the given Radio149523 and shows the unable_to_get_track_info
 * text as a long toast.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio149523 radio;

    TrackInfoErrorRunnable(Radio149523 radio) {
    	this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
