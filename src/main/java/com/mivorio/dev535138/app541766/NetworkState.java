package com.mivorio.dev535138.app541766;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network as the app's process sees it: the callers ask without a context, so the
 * process's application gives the connectivity service.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
