/*
 * Removes dialog 3 and shows a toast, with duration 1 (Toast.LENGTH_LONG), saying that track info
 * could not be retrieved.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149518$18
    implements Runnable
{

    Radio149518$18(Radio149518 radio149518)
    {
        radio = radio149518;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio149518 radio;
}
