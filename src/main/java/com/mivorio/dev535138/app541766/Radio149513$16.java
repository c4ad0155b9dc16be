/*
 * Handles a finished track lookup for one audio item: it closes dialog 3, clears the pending task
 * and track, copies the item's title and description plus any lookup details into the activity's
 * track-info fields, then opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149513$16
        implements TrackInfoCallback
{
    final Radio149513 radio;
    final AudioItem item;

    Radio149513$16(Radio149513 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingTrack = null;
        this.radio.trackTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so nothing from an earlier track is
        // shown.
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The dialog opens at the top; onPrepareDialog fills its views from these fields.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
