/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast over the host
 * activity.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149560$18 implements Runnable {
	Radio149560$18(Radio149560 radio)
	{
		this.this$0 = radio;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
	
	private final Radio149560 this$0;
}
