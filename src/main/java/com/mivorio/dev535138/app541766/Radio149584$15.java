package com.mivorio.dev535138.app541766;

final class Radio149584$15 implements MetadataFetchTask.ResultListener {
    final Radio149584 radio;
    final AudioItem item;

    Radio149584$15(Radio149584 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Radio149584.applyResult(this.radio, this.item, result);
    }

    @Override
    public final void onError(String error, int internalCode) {
        // Only internal codes -3 and -1 record the message; every other error is ignored.
        if ((internalCode == -3) || (internalCode == -1)) {
            radio.lastErrorMessage = error;
        }
    }
}
