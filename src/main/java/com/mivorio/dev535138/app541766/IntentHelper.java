package com.mivorio.dev535138.app541766;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Makes and starts the intents that open the web page screen's links.
 */
public final class IntentHelper {
    /** Extra naming the asset page that the web page screen opens. */
    private static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev535138.app541766.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * @return An intent that writes a message (sms, smsto), or else one that views the link.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Opens the link in the app that views it.
     *
     * @throws ActivityNotFoundException If no app views it.
     */
    public static void openExternalUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a screen of this app: mivorio://Screen opens the screen of that class, and
     * mivorio://Screen/page.html opens it on that page of its assets.
     *
     * @return False if the link names no screen of this app.
     */
    public static boolean openMivorioUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        if (intent.resolveActivityInfo(activity.getPackageManager(), 0) == null) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }
}
