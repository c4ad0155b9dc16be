/*
 * Opens track-info dialog 2 using only the item's own title and description. Before that it
 * dismisses dialog 3, clears the pending lookup, blanks the artist, album, year and stream fields
 * and resets the scroll position.
 */
package com.mivorio.dev535138.app541766;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Radio226877 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio226877 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The flag is set before showDialog, so the dialog is built while it already reads true.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
