/*
 * Closes dialog 3 and shows a long toast (the literal 1 equals Toast.LENGTH_LONG) saying track
 * info is unavailable.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149526$18 implements Runnable {
    final Radio149526 radio;

    Radio149526$18(Radio149526 med) {
        radio = med;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
