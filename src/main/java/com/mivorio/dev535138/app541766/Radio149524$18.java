/*
 * Runnable that removes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149524$18 implements Runnable {
    final Radio149524 outer;

    Radio149524$18(final Radio149524 paramRadio149524) {
        outer = paramRadio149524;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
