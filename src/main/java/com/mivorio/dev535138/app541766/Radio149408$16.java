package com.mivorio.dev535138.app541766;

final class Radio149408$16 implements TrackInfoCallback {
    final Radio149408 radio;

    final AudioItem item;

    Radio149408$16(Radio149408 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.gettingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null info shows the failure toast and still opens the dialog, with year, artist and album blank.
        if (info != null) {
            radio.trackInfoTitle = info.title.length() > 0 ? item.title + "\n\n" + info.title : item.title;
            radio.trackInfoYear = info.year;
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
        } else {
            radio.showToast(radio.getString(R.string.unable_to_get_track_info));
            radio.trackInfoYear = "";
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
        }
        // The stream status is cleared even when info is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // All fields are assigned before this call, so the dialog opens with this item's values.
        radio.showDialog(2);
    }
}
