/*
 * Closes dialog 3 and shows the unable_to_get_track_info text as a toast; both touch the UI, so it
 * must run on the UI thread.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackErrorToastRunnable implements Runnable {
    final Radio149543 radio;

    TrackErrorToastRunnable(Radio149543 radio){
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
