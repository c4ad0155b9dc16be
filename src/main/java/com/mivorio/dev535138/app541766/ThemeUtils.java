package com.mivorio.dev535138.app541766;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme and its colors.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @param attr Theme attribute that names a theme, such as R.attr.toolbar_theme.
     * @return The theme's resource id, 0 if the attribute isn't set.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The context with the theme applied over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return The theme's primary text color.
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /**
     * @return The theme's secondary text color, or the given color if the theme has none.
     */
    public static int getSecondaryTextColor(Context themed, int color) {
        return getColor(themed, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
