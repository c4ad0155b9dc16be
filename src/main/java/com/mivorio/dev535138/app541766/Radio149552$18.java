/*
 * Removes dialog 3 and shows R.string.unable_to_get_track_info as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

final class Radio149552$18
  implements Runnable
{
  final Radio149552 owner;

  Radio149552$18(Radio149552 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
