/*
 * Removes dialog 3 and shows a long toast. Radio149588$15 posts it to the UI thread on every fetch
 * error.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   
   final Radio149588 owner;
   
   TrackInfoErrorRunnable(Radio149588 radio149588) {
      this.owner = radio149588;
   }

   @Override
   public final void run() {
      
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      
   }
   
}
