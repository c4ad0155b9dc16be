package com.mivorio.dev535138.app541766;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Radio149592$18 implements Runnable {
    Radio149592$18(Radio149592 radio149592) {
        super();
        outer = radio149592;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio149592 outer;
}
