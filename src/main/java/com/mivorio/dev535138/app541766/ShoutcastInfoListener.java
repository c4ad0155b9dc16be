package com.mivorio.dev535138.app541766;

final class ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener2 {

    final Radio190580 owner;
    final AudioItem item;

    ShoutcastInfoListener(Radio190580 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo result) {
        owner.showShoutcastInfo(item, result);
    }

    /**
     * Only statuses -3 and -1 record the returned html on the owner; all other statuses are
     * ignored.
     */
    @Override
    public final void onStatus(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
