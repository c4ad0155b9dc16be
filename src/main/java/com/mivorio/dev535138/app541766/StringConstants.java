package com.mivorio.dev535138.app541766;

/**
 * Text values the track info steps share.
 */
final class StringConstants {
    /** A blank track info field. */
    static final String EMPTY = "";

    private StringConstants() {
    }
}
