package com.mivorio.dev535138.app541766;

import android.widget.Toast;

// Callback when loading stream info from an internet stream ends in error.
final class Radio149514$18 implements Runnable {
    Radio149514$18(Radio149514 outer) {
        this.outer = outer;
    }

    final Radio149514 outer;

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay on screen behind the error toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
