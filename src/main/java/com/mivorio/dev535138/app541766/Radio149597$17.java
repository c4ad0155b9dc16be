/*
 * Runnable that shows dialog 2 for one audio item with only its title and description, after
 * removing dialog 3, clearing the metadata task and pending item, and emptying the other
 * track-info fields.
 */
package com.mivorio.dev535138.app541766;

final class Radio149597$17 implements Runnable {
    final Radio149597 owner;
    final AudioItem item;

    Radio149597$17(Radio149597 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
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
