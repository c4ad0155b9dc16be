package com.mivorio.dev535138.app541766;

/**
 * The largest bitmap sizes a hardware canvas reports, recorded by MaxTextureSizeLinearLayout on
 * its first draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
