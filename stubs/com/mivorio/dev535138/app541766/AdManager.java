package com.mivorio.dev535138.app541766;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens show their ads through. The ad service is not
 * part of this build: the ad layout is left empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Shows a content ad in the layout; with no ad service, the layout stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes the ads after the screen comes back.
     */
    public static void resume() {
    }

    /**
     * Readies the ads again when the screen restarts.
     */
    public static void onActivityRestart() {
    }
}
