/*
 * Dismisses dialog 3 on the activity and shows the track-info failure message as a long toast.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio226877 radio;

    TrackInfoErrorRunnable(Radio226877 paramRadio)
    {
        this.radio = paramRadio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
