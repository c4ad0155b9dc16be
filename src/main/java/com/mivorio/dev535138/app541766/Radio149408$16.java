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
        radio.hideInfo();
        radio.itemC = item.title;
        // A null info still opens the dialog, with infoC, infoD and infoE blank.
        if (info != null) {
            radio.infoC = info.title;
            radio.infoD = info.artist;
            radio.infoE = info.album;
        } else {
            radio.infoC = "";
            radio.infoD = "";
            radio.infoE = "";
        }
        // infoF is cleared even when info is present.
        radio.infoF = "";
        radio.itemD = item.image;
        radio.loadInfoImage();
        radio.dataReady = true;
        radio.setInfoText();
        // All fields are assigned before this call, so the dialog opens with this item's values.
        radio.showDialog(2);
    }
}
