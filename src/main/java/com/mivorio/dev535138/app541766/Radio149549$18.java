/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149549$18 implements Runnable
  {
    final Radio149549 radio;

    Radio149549$18(Radio149549 radio)
      {
        this.radio = radio;
      }

    @Override
    public final void run()
      {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
      }
  }
