package com.mivorio.dev535138.app541766;

final class Radio149526$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149526 radio;
    final AudioItem item;

    Radio149526$15(Radio149526 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        Radio149526.access$3100(radio, item, shoutcastinfo);
    }

    /**
     * Codes -3 and -1 fall through and record the URL in lastBadUrl; all other codes are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3: 
            case -1: 
                radio.lastBadUrl = s;
            default:
                return;
        }
    }
}
