/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149522$18
    implements Runnable
{
final Radio149522 this$0;

Radio149522$18(Radio149522 this$0)
{
    this.this$0 = this$0;
}

@Override
public final void run()
{
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}
}
