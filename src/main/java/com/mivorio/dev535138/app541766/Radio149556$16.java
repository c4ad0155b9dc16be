package com.mivorio.dev535138.app541766;

final class Radio149556$16 implements TrackInfoCallback {
    final Radio149556 radio;
	final AudioItem item;
    Radio149556$16(Radio149556 audioservice1,
        AudioItem audioitem)
    {
        radio = audioservice1;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the pending request cancelled before dialog 2 is shown, so both
        // dialogs are never open together.
        radio.removeDialog(3);
        radio.cancelTrackInfoRequest();
        radio.trackInfoItemTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoTitle = trackinfo.title;
            radio.trackInfoAlbum = trackinfo.album;
        } else
        {
            // With no track info, the fields are blanked rather than keeping values from an
            // earlier item.
            radio.trackInfoArtist = "";
            radio.trackInfoTitle = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoComment = "";
        radio.trackInfoItemDescription = item.description;
        // The fields are filled before updateTrackInfo, and trackInfoReady is set before the
        // dialog is shown.
        radio.updateTrackInfo();
        radio.trackInfoReady = true;
        radio.invalidateTrackInfo();
        radio.showDialog(2);
    }
}
