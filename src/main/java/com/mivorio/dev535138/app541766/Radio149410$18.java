/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149410$18 implements Runnable {
    final Radio149410 outer;


    Radio149410$18(Radio149410 globalAudioStreamer) {
        this.outer = globalAudioStreamer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
