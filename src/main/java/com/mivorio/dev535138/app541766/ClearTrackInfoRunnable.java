package com.mivorio.dev535138.app541766;

import android.app.Activity;

/**
 * Closes the getting track info dialog (3) when there is no track to fetch its info for.
 */
final class ClearTrackInfoRunnable implements Runnable {
	final Activity radio;

	ClearTrackInfoRunnable(final Activity radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
	}
}
