package com.mivorio.dev535138.app541766;

import android.net.Uri;

/**
 * Rewrites the links that the web page screen hands to other apps into the form their intent
 * filters match: Android matches schemes case-sensitively, and a page may write "MAILTO:" or
 * "HTTP:".
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    /**
     * @param uri  Link of a kind that another app opens (tel, sms, mailto, geo, market, vnd.youtube).
     * @param code Number the caller gives with each kind of link; the rewrite is the same for all.
     * @return The link with its scheme in lower case.
     */
    public static Uri rewrite(Uri uri, int code) {
        return toExternalUri(uri);
    }

    /**
     * @return The link with its scheme in lower case, for the app that opens it.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
