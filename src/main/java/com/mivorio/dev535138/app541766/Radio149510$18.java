/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149510$18 implements Runnable {
	final Radio149510 outer;
	Radio149510$18(Radio149510 paramRadio) {this.outer = paramRadio;}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
