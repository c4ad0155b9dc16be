/*
 * Shows the track-info dialog for one item using only its title and description, after closing
 * dialog 3 and the progress indicator.
 */
package com.mivorio.dev535138.app541766;

final class Radio149549$17 implements Runnable
  {
    final Radio149549 radio;
    final AudioItem item;

    Radio149549$17(Radio149549 radio, AudioItem item)
      {
        this.radio = radio;
        this.item = item;
      }

    @Override
    public final void run()
      {
        this.radio.removeDialog(3);
        this.radio.hideProgress();
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field has been reset and refilled, so they show
        // the new title and the blank fields together.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
      }
  }
