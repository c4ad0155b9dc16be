package com.mivorio.dev535138.app541766;

import android.content.Context;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return The player the screens use; every station plays through the stream player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
