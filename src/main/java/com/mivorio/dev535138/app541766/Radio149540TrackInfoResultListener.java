/*
 * When a track-info fetch finishes, closes dialog 3 and clears the owner's pending fetch fields.
 * It then copies the title and description from the item and the artist, album and year from the
 * result, resets the scroll, and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149540TrackInfoResultListener implements TrackInfoCallback {
  final Radio149540 owner;
  final AudioItem item;

  Radio149540TrackInfoResultListener(Radio149540 radio, AudioItem item) {
    owner = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    owner.removeDialog(3);
    owner.metadataLoader = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (null != result) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
  }
}
