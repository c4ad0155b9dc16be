/*
 * Runnable that removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149547$18 implements Runnable {
	final Radio149547 outer;

	Radio149547$18(Radio149547 radio149547) {
		super();

		outer = radio149547;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}	
}
