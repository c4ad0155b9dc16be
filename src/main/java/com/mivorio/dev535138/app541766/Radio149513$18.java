/*
 * Closes dialog 3, then shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149513$18
        implements Runnable
{
    final Radio149513 radio;

    Radio149513$18(Radio149513 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
