/*
 * Shows dialog 2 for the captured item with no fetched details. It removes dialog 3, clears the
 * pending load, takes title and description from the item, and leaves artist, album, year and
 * shoutcast text empty.
 */
package com.mivorio.dev535138.app541766;

final class Radio149588$17 implements Runnable {
   
   final Radio149588 owner;
   final AudioItem item;
   
   Radio149588$17(Radio149588 radio149588, AudioItem item) {
      this.owner = radio149588;
      this.item = item;
   }

   @Override
   public final void run() {
      
      owner.removeDialog(3);
      owner.infoLoadTask = null; owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
         
   }
   
}
