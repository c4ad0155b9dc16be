/*
 * Shows track info for one audio item from only its title and description, blanking artist, album,
 * year and shoutcast fields before opening dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149513$17
        implements Runnable
{
    final Radio149513 radio;
    final AudioItem item;

    Radio149513$17(Radio149513 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // Stopping first means the refresh animation starts from a stopped state.
        this.radio.stopRefreshAnimation();
        this.radio.startRefreshAnimation();
        this.radio.trackTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
