/*
 * Fills the activity's track info fields for one audio item from a TrackInfo result, closes the
 * waiting dialog and opens the track info dialog. A null result blanks artist, album and year and
 * keeps the item's own description; a non-null result replaces the description with the formatted
 * duration or a not-available string.
 */
package com.mivorio.dev535138.app541766;

final class Radio149538$16 implements TrackInfoCallback {
    final Radio149538 radio;
    final AudioItem item;

    Radio149538$16(Radio149538 this$0, AudioItem item) {
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: waiting for track info, dialog 2: track info
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is always blanked on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // duration goes through Integer.parseInt, so it must be empty or a whole number; any other
        // text throws.
        if (trackInfo != null) {
            // A known duration becomes the description text; otherwise duration_not_available.
            this.radio.trackInfoDescription = trackInfo.duration.length() > 0 ? TimeFormatter.format(Integer.parseInt(trackInfo.duration)) : this.radio.getString(R.string.duration_not_available);
        }
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
