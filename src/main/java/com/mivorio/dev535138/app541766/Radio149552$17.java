/*
 * Shows dialog 2 in place of dialog 3 for one AudioItem, with only its title and description and
 * empty artist, album, year and shoutcast fields.
 */
package com.mivorio.dev535138.app541766;

final class Radio149552$17
  implements Runnable
{
  final Radio149552 owner;
  final AudioItem item;

  Radio149552$17(Radio149552 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Radio149552.clearTrackInfoState(owner);
    // Here prepareTrackInfoDialog runs before the fields are assigned; refreshTrackInfoViews is
    // called after the assignments.
    Radio149552.prepareTrackInfoDialog(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Radio149552.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
