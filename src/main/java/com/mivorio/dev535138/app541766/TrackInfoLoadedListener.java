package com.mivorio.dev535138.app541766;

final class TrackInfoLoadedListener implements TrackInfoCallback
{
    final Radio226877 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio226877 paramRadio, AudioItem paramAudioItem)
    {
        this.radio = paramRadio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.pendingTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // With null track info, artist, album and year are set to empty strings, so values from an
        // earlier track do not remain.
        if (paramTrackInfo != null)
        {
            this.radio.trackInfoArtist = paramTrackInfo.artist;
            this.radio.trackInfoAlbum = paramTrackInfo.album;
            this.radio.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always empty on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
    }
}
