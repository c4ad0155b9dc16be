/*
 * Fills the activity's track info fields from a lookup result, or with blanks when it is null,
 * then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149522$16 implements TrackInfoCallback
{
final AudioItem item;
final Radio149522 this$0;

Radio149522$16(Radio149522 this$0, AudioItem audioitem)
{
    this.this$0 = this$0;
    item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo)
{
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackInfoItem = null;
    // A missing or empty title falls back to the item's own title, so a result titled "" shows
    // item.title.
    this$0.trackInfoTitle = trackinfo != null && trackinfo.title.length() > 0 ? trackinfo.title : item.title;
    if (trackinfo != null)
    {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
    } else
    {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
}
}
