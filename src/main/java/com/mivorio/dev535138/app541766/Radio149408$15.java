package com.mivorio.dev535138.app541766;

/**
 * Listener for one item's stream info; passes that same item along so the display matches the
 * request.
 */
final class Radio149408$15 implements StreamInfoTask.DownloadListener2 {
    final Radio149408 radio;

    final AudioItem item;

    Radio149408$15(Radio149408 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        radio.displayShoutcastInfo(item, info);
    }

    @Override
    public void onStatus(String message, int code) {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            // Other codes leave any earlier errorMessage untouched.
            radio.errorMessage = message;
        }
    }
}
