/*
 * Removes dialog 3 and shows a long toast on the radio saying track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149556$18 implements Runnable {
    final Radio149556 radio;
    Radio149556$18(Radio149556 audioservice1)
    {
        radio = audioservice1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
