/*
 * Fills the outer Radio149514's track-info fields from a fetched TrackInfo, then removes dialog 3
 * and shows dialog 2. A null result shows a toast and leaves artist, year and album empty.
 */
package com.mivorio.dev535138.app541766;

import android.widget.Toast;

// Callback when track info has been fetched.
final class Radio149514$16 implements TrackInfoCallback {
    Radio149514$16(Radio149514 outer, AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }

    final Radio149514 outer;

    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoItem = null;
        // The item's own title is used when info is null or its title is empty.
        outer.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : val$item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoYear = info.year;
            outer.trackInfoAlbum = info.album;
        } else {
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
        }
        // The stream section is always cleared, because TrackInfo does not supply it.
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, and the scroll position is reset to 0.
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }



}
