/*
 * Removes dialog 3 and reports in a toast that track info could not be obtained.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149539$18 implements Runnable {
    final Radio149539 this$0;

    Radio149539$18(Radio149539 radio) {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
