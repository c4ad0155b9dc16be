/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast; the metadata
 * listener posts it to the UI thread.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio149540 owner;
  TrackInfoErrorRunnable(Radio149540 radio) {
    this.owner = radio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
