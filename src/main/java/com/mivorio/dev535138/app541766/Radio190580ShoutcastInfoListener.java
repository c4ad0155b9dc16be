/*
 * Relays the outcome of one stream-info fetch to its Radio190580 owner: a result goes to
 * showTrackInfo with the item this listener was built for, and an error posts
 * TrackInfoErrorRunnable.
 */
package com.mivorio.dev535138.app541766;

final class Radio190580ShoutcastInfoListener implements StreamInfoTask.DownloadListener2 {

    final Radio190580 owner;
    final AudioItem item;

    Radio190580ShoutcastInfoListener(Radio190580 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only statuses -3 and -1 record the returned html on the owner; all other statuses are
     * ignored.
     */
    @Override
    public final void onError(String html, int status) {
        // The error runnable is posted for every status, before the switch decides whether to keep
        // the html.
        owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
