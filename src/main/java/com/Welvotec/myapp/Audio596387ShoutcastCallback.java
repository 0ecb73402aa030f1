package com.Welvotec.myapp;

/**
 * Routes Shoutcast lookup results for one item back to its Audio596387 screen.
 */
final class Audio596387ShoutcastCallback implements ShoutcastInfoTask.Listener {
    Audio596387ShoutcastCallback(Audio596387 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        owner.showTrackAndShoutcastInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only a bad number or a page that is no status page keeps the returned HTML; other
        // errors are dropped.
        if ((errorCode == ShoutcastInfoTask.ERROR_BAD_NUMBER) || (errorCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)) {
            owner.lastBadHtml = html;
        }
    }

    private final Audio596387 owner;
    private final AudioItem item;
}
