package com.mivorio.dev535138.app541766;

import android.net.Uri;

/**
 * Tells the kinds of links that the web page screen handles apart, and shows them to the user.
 */
public final class UriHelper {
    /** The longest link text a message shows; longer ones are cut and end in an ellipsis. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriHelper() {
    }

    /**
     * @return True for a link into this app (mivorio:), which IntentHelper.openMivorioUri opens.
     */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * @return True for a link to a file on this device (the app's assets, a file or a content provider).
     */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "content".equals(scheme);
    }

    /**
     * @return The tel: link with the number's separators (spaces, dashes, brackets, dots) taken out.
     */
    public static Uri normalizeTelUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[\\s()./-]", ""), null);
    }

    /**
     * @return The link as the user reads it, with its escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * @return The text, cut to MAX_DISPLAY_LENGTH characters for a message.
     */
    public static String formatForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
