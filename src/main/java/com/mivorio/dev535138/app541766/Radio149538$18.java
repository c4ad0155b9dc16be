/*
 * Runnable that closes the waiting-for-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149538$18 implements Runnable {
    final Radio149538 radio;

    Radio149538$18(Radio149538 this$0) {
        this.radio = this$0;
    }

    @Override
    public final void run() {
        // dialog 3: waiting for track info
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
