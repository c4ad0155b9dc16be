/*
 * Removes dialog 3 and shows a long toast saying that track info couldn't be fetched. The download
 * listener runs it through runOnUiThread after any error.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149536ToastRunnable implements Runnable {
    private final Radio149536 radio;

    Radio149536ToastRunnable(Radio149536 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);

        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
