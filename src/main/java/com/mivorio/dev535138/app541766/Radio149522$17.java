/*
 * Shows the track info dialog from the AudioItem alone: it clears the pending lookup, takes the
 * title and description from the item, blanks the other fields and resets the scroll to the top.
 */
package com.mivorio.dev535138.app541766;

final class Radio149522$17
    implements Runnable
{
final AudioItem item;
final Radio149522 this$0;

Radio149522$17(Radio149522 this$0, AudioItem audioitem)
{
    this.this$0 = this$0;
    item = audioitem;
}

@Override
public final void run()
{
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingTrackInfoItem = null;
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
}
}
