package com.mivorio.dev535138.app541766;

final class Radio149526$17 implements Runnable {
    final Radio149526 radio;
    final AudioItem item;

    Radio149526$17(Radio149526 med, AudioItem audioitem) {
        radio = med;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio149526.access$5200(radio);
        Radio149526.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio149526.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
