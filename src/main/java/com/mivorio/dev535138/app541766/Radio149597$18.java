/*
 * Runnable that removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149597$18 implements Runnable {
    final Radio149597 owner;

    Radio149597$18(Radio149597 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
