package com.mivorio.dev535138.app541766;

final class ShowTrackInfoRunnable implements Runnable {
   
   final Radio149588 owner;
   final AudioItem item;
   
   ShowTrackInfoRunnable(Radio149588 radio149588, AudioItem item) {
      this.owner = radio149588;
      this.item = item;
   }

   @Override
   public final void run() {
      
      // Shows the track info dialog with only the item's title and description; artist, album,
      // year and shoutcast text are cleared.
      owner.removeDialog(3);
      owner.cancelTrackInfoProgressDialog();
      owner.updateTrackInfoDialog();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.purgeCachedTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
         
   }
   
}
