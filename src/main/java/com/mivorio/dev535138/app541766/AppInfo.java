package com.mivorio.dev535138.app541766;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return The string resource of the app's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param resId The app name's string resource; 0 or -1 takes the label as the package manager gives it.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
