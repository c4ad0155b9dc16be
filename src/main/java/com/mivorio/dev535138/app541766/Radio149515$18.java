/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149515$18 implements Runnable
{
	final Radio149515 radio;
	
	Radio149515$18(final Radio149515 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
