/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149528$18 implements Runnable {
	final Radio149528 radio;
  
    Radio149528$18(Radio149528 that) {
    	radio = that;
    }
@Override
public final void run()
{
  radio.removeDialog(3);
  Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
}
}
