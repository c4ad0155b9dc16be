package com.mivorio.dev535138.app541766;

/**
 * Passes Shoutcast download results for one item back to the radio.
 */
final class Radio149536DownloadListener implements StreamInfoTask.DownloadListener2 {
    private final Radio149536 radio;
    private final AudioItem item;

    Radio149536DownloadListener(Radio149536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcast) {
        radio.showTrackInfo(item, shoutcast);
    }

    @Override
    public final void onError(String url, int error) {
        switch (error) {
            // Only these two codes record the failing URL; every error shows the failure toast.
            case -3:
            case -1:
                // Remember the URL that failed with these error codes
                radio.lastBadUrl = url;
                break;
        }
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.runOnUiThread(new Radio149536ToastRunnable(radio));
    }
}
