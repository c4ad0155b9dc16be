package com.mivorio.dev535138.app541766;

/**
 * Attribute sets that the app's views read from their layouts.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleable {
        /** Index 0: the scrim drawable that ScrimInsets*Layout draws in the insets. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };

        private Styleable() {
        }
    }
}
