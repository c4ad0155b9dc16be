package com.mivorio.dev535138.app541766;

/**
 * Listener handed to ShoutcastInfoFetcher; it forwards fetched info to the owning Radio149588
 * together with the item captured at construction.
 */
final class ShowTrackInfoListener implements ShoutcastInfoFetcher.DownloadListener2 {
   
   final AudioItem item;
   
   ShowTrackInfoListener(Radio149588 radio149588, AudioItem item) {
      this.owner = radio149588;
      this.item = item;
   }

   @Override
   public final void onInfo(ShoutcastInfo pInfo) {
      owner.showTrackInfo(item, pInfo);
   }

   @Override
   public final void onError(String pString, int pCode) {
      // Only error codes -3 and -1 keep the returned text
      if (pCode == -3 || 
         pCode == -1) {
         owner.lastHtml = pString;
      }
   }
   
   private final Radio149588 owner;
   
}
