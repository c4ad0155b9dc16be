/*
 * Handles a finished track-info lookup for one audio item. It dismisses dialog 3, clears the
 * pending lookup, fills the activity's track-info fields from the result and the item, and opens
 * dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoLoadedListener implements TrackInfoCallback
{
    final Radio226877 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio226877 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank and only
        // the item's title and description filled in.
        if (info != null)
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The stream field is blank on this path whether or not info arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
    }
}
