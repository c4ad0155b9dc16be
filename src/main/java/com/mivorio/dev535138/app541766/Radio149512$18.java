/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149512$18 implements Runnable {
    final Radio149512 this$0;

    Radio149512$18(Radio149512 radio) {
        this.this$0 = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
