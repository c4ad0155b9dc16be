package com.mivorio.dev535138.app541766;

import android.widget.Toast;

/**
 * This runnable handles displaying an error, currently just a toast,
 * to the user when we were unable to get track info.
 */
final class TrackInfoErrorRunnable
	implements Runnable
	{
	final Radio149548 radio;

	TrackInfoErrorRunnable(Radio149548 radio)
		{
		this.radio = radio;
		}

	@Override
	public final void run()
		{
		radio.removeDialog(3);
		// A long toast is the only feedback, and no track info fields change.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
