/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149408$18 implements Runnable {
    final Radio149408 radio;

    Radio149408$18(Radio149408 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
