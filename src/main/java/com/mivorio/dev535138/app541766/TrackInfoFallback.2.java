/*
 * Fills the track-info dialog from the item alone: it dismisses dialog 3, resets and prepares the
 * fields, copies the title and description, blanks the other fields, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoFallback implements Runnable
{
  final Radio149540 owner;
  final AudioItem item;
  TrackInfoFallback(Radio149540 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
