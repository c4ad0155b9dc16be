/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149603$18 implements Runnable {

	Radio149603$18(final Radio149603 radio149603) {
		outer = radio149603;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio149603 outer;
}
