/*
 * Callback that receives the fetched track info for audioItem. It removes dialog 3, clears the
 * outer activity's pending fetch fields, fills the outer's track-info fields and then shows dialog
 * 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149524$16 implements TrackInfoCallback {
    final Radio149524 outer;
    final AudioItem    audioItem;

    Radio149524$16(final Radio149524 paramRadio149524, final AudioItem paramAudioItem) {
        outer = paramRadio149524;
        audioItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        //dismiss progress dialog and display track info dialog
        outer.removeDialog(3);
        // Clears the finished fetch before the new values are set.
        outer.infoTask = null;
        outer.pendingItem = null;
        if (trackInfo != null) {
            outer.trackInfoTitle = audioItem.title;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoTitle = audioItem.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // The scroll position is reset so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
