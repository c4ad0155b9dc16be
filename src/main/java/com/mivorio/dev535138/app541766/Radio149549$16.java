/*
 * Fills the activity's track-info fields for one item once its lookup returns, then swaps dialog 3
 * for dialog 2. Clearing metadataLoader and pendingTrackItem marks the lookup as finished.
 */
package com.mivorio.dev535138.app541766;

final class Radio149549$16 implements TrackInfoCallback
  {
    final Radio149549 radio;
    final AudioItem item;

    Radio149549$16(Radio149549 radio, AudioItem item)
      {
        this.radio = radio;
        this.item = item;
      }

    @Override
    public final void onTrackInfo(TrackInfo info)
      {
        this.radio.removeDialog(3);
        this.radio.metadataLoader = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        // Each showing starts scrolled to the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showDialog(2);
      }
  }
