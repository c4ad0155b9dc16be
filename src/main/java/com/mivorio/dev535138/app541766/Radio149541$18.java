/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149541$18 implements Runnable {
    final Radio149541 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio149541$18(Radio149541 radio149541) {
        this$0 = radio149541;
    }
}
