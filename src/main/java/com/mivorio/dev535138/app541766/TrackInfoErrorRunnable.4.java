/*
 * Handles a failed track info lookup on the Radio149529: it removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio149529 radio;
	
	TrackInfoErrorRunnable(Radio149529 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		Toast errorToast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		
		errorToast.show();
	}
}
