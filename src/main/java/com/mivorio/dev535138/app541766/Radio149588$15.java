package com.mivorio.dev535138.app541766;

/**
 * Listener handed to StreamInfoTask; it forwards fetched info to the owning Radio149588
 * together with the item captured at construction.
 */
final class Radio149588$15 implements StreamInfoTask.DownloadListener2 {
   
   final AudioItem item;
   
   Radio149588$15(Radio149588 radio149588, AudioItem item) {
      this.owner = radio149588;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo pInfo) {
      owner.showTrackInfo(item, pInfo);
   }

   @Override
   public final void onError(String pString, int pCode) {
      // Only error codes -3 and -1 keep the returned text; every error shows the toast
      if (pCode == -3 || 
         pCode == -1) {
         owner.lastBadHtml = pString;
      }
      owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
   }
   
   private final Radio149588 owner;
   
}
