/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149584$18 implements Runnable {
    final Radio149584 radio;

    Radio149584$18(Radio149584 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
