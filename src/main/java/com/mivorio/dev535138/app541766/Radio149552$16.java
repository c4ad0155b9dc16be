/*
 * Takes a TrackInfo lookup result for one AudioItem, fills the owner's track fields from it, and
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149552$16
  implements TrackInfoCallback
{
  final Radio149552 owner;
  final AudioItem item;

  Radio149552$16(Radio149552 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    Radio149552.clearTrackInfoState(owner);
    owner.trackTitle = item.title;
    // A null result leaves artist, album and year as empty strings. The title and description
    // always come from the item, and the shoutcast text is always cleared.
    if (paramTrackInfo != null)
    {
      owner.trackArtist = paramTrackInfo.artist;
      owner.trackAlbum = paramTrackInfo.album;
      owner.trackYear = paramTrackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Radio149552.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    // The dialog is prepared after the fields are set and the views are refreshed, and just before
    // showDialog(2).
    Radio149552.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
