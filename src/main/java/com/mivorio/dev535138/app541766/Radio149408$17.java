/*
 * Opens dialog 2 for an item that has no track details. It removes dialog 3, blanks all four info
 * strings, takes the title and image from the item and marks the data ready.
 */
package com.mivorio.dev535138.app541766;

final class Radio149408$17 implements Runnable {
    final Radio149408 radio;

    final AudioItem item;

    Radio149408$17(Radio149408 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.hideInfo();
        radio.setInfoText();
        radio.itemC = item.title;
        radio.infoC = "";
        radio.infoD = "";
        radio.infoE = "";
        radio.infoF = "";
        radio.itemD = item.image;
        radio.loadInfoImage();
        radio.dataReady = true;
        radio.showDialog(2);
    }
}
