/*
 * Callback for a finished track-info fetch. It removes dialog 3 and clears the owning
 * Radio149588's pending load. It then fills the track-info fields from the result and the captured
 * item, and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149588$16 implements TrackInfoCallback {
   
   @Override
   public final void onTrackInfo(TrackInfo pTrackInfo) {
      
      owner.removeDialog(3);
      owner.infoLoadTask = null; owner.pendingItem = null;
      
      // Every field is set before showDialog, so the dialog shows this
      // item's values.
      owner.trackInfoTitle = item.title;
      
      // A null result empties artist, album and year, so values from an earlier item are never
      // shown.
      if (pTrackInfo != null) {
         owner.trackInfoArtist = pTrackInfo.artist;
         owner.trackInfoAlbum = pTrackInfo.album;
         owner.trackInfoYear = pTrackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      
      owner.showDialog(2);
      
   }
   
   final Radio149588 owner;
   
   final AudioItem item;
   
   Radio149588$16(Radio149588 radio149588, AudioItem item) {
      this.owner = radio149588;
      this.item = item;
   }

}
