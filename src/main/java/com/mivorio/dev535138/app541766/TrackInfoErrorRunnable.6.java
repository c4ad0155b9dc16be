/*
 * Dismisses dialog 3 and shows a long failure toast; it is posted to the UI thread for every
 * track-info error.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio149544 outer;

    TrackInfoErrorRunnable(Radio149544 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
