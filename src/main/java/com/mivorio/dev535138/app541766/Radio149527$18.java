/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149527$18 implements Runnable {
  final Radio149527 activity;

  Radio149527$18(Radio149527 radio149527)
  {
    this.activity = radio149527;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
