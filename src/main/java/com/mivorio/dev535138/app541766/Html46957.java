/*
 * Shows HTML content in a WebView inside a toolbar activity and sends every navigation through
 * UrlLoadingClient.handleUrl, which passes tel, sms, mailto, geo, market and vnd.youtube links,
 * and URIs accepted by UriHelper.isMivorioUri, to other apps while ordinary pages load in place.
 * onCreate configures the WebView, installs ChromeClient and UrlLoadingClient, then loads one of
 * three things: a bundled asset named by an intent extra, the saved WebView state, or a URL from
 * resources. When location permissions are missing, ChromeClient stores the geolocation callback
 * and origin in pendingCallback and pendingOrigin, and onRequestPermissionsResult answers them
 * later. The page-load callbacks and the options menu share the loading flag and refreshItem,
 * because the menu may be created after a load has already begun.
 */
package com.mivorio.dev535138.app541766;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html46957 extends MivorioActivity {
    /**
     * Request code that links a permission result in onRequestPermissionsResult back to
     * ChromeClient's location request; results with any other code go to the parent class.
     */
    private final static int PERMISSION_REQUEST_ID = 1;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult treats the
     * request as granted only if every returned entry is granted.
     */
    private static String[] locationPermissions =
            { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };


    /**
     * One instance is shared by all instances of this activity, and isParentReachable is its only
     * user.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * The value -1 means unset; onCreate fills it from AppInfo.getAppNameResId only while it is
     * still -1.
     */
    int themeIndex = -1;
    private int savedIndex = -1;
    WebView webView;
    /**
     * When true, handleUrl hands ordinary non-local URLs to another app instead of loading them
     * here, and sms/smsto links fall into that same branch.
     */
    private boolean openExternally = false;
    MenuItem refreshItem;
    /**
     * onPageStarted sets this and onPageFinished clears it; onCreateOptionsMenu reads it so that a
     * menu inflated in the middle of a load still gets startRefreshAnimation.
     */
    private boolean loading = false;
    /**
     * onCreate reads this when it sets up the WebView settings, and ChromeClient reads it again;
     * while it is false, every page prompt is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * These two fields keep a geolocation prompt alive across the rationale dialog and the system
     * request. ChromeClient sets both together, and onRequestPermissionsResult clears both after
     * it answers.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;


    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
                                            final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs, so an estimate of 5 MB yields a
            // quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Decides in three steps: deny at once if location support is off, allow at once if
            // both permissions are held, and otherwise ask the user and answer later. The final
            // false argument tells the WebView not to remember the answer.
            if (!geolocationEnabled) {
                // Location support is turned off for this page.
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat
                    .checkSelfPermission(Html46957.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat
                            .checkSelfPermission(Html46957.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager
                            .PERMISSION_GRANTED) {
                // Both location permissions are already granted.
                callback.invoke(origin, true, false);
            } else {
                // Stored so that the dialog handlers or onRequestPermissionsResult can answer this
                // prompt later; a second prompt that arrives before then replaces both values.
                pendingCallback = callback;
                pendingOrigin = origin;
                // If the platform says a rationale should be shown for either permission, an
                // explanatory dialog comes before the system request.
                if (ActivityCompat
                                .shouldShowRequestPermissionRationale(Html46957.this, "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat
                                .shouldShowRequestPermissionRationale(Html46957.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(R.string.location_permission_request);
                    // The same listener serves both dialog buttons.
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                // Only the positive button goes on to the system request; its
                                // result comes back through onRequestPermissionsResult, which also
                                // answers the stored callback.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(Html46957.this, locationPermissions, PERMISSION_REQUEST_ID);
                                    break;

                                // Declining denies the page straight away, without asking the
                                // system.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;

                                default:
                                    break;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html46957.this)
                            .b(message)
                            .a(buttonListener)
                            .b(buttonListener)
                            .a(new DialogInterface.OnCancelListener() {
                                // Dismissing the dialog counts as declining, so the page still
                                // gets an answer.
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                }
                            })
                            .b()
                            .show();
                } else {
                    // Request the permission.  The result arrives in Html46957.onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html46957.this, locationPermissions, PERMISSION_REQUEST_ID);
                }
            }
        }
    }


    /**
     * Holds lastUrl, the most recent URL it let load or sent to another app; the about:blank
     * branch of handleUrl uses it to replay or reload that URL.
     */
    private final class UrlLoadingClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Builds the intent with IntentHelper.createIntent and starts it. Any exception, including
         * one thrown while building the intent, shows a toast and returns false. lastUrl is
         * updated even when the call fails.
         */
        private boolean startIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            Intent i;
            try {
                i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Used on Android N and later, where the WebView passes a request object; unlike the
         * string overload, it has no empty-URL check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true keeps the WebView on its current
            // page, and lastUrl records the value as given.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Returning true stops the WebView from loading the URL, and returning false lets it load
         * in place. The order of the branches matters. Mivorio URIs come first, and sms/smsto is
         * only handled here when openExternally is off. Otherwise those schemes fall to the
         * external-open branch.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // A failure to open only shows a toast; the method still returns true, so the WebView
            // never loads such a URI itself.
            if (UriHelper.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Html46957.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT)
                         .show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Tel links are normalized before they are rewritten, then opened with
                // ACTION_DIAL, which fills in the dialer rather than placing a call.
                Uri u = UriRewriter.rewrite(UriHelper.normalizeTelUri(uri), 5432);
                openIntentForUri(Intent.ACTION_DIAL, u, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriRewriter.rewrite(uri, 5432);
                // The result of startIntent is ignored here, so true is returned even when no app
                // can take the link.
                startIntent(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Each branch passes a fixed number to UriRewriter.rewrite: tel, sms/smsto and
                // market share one value, mailto and geo share another, and vnd.youtube uses a
                // third.
                Uri u = UriRewriter.rewrite(uri, 5418);
                openIntentForUri(Intent.ACTION_VIEW, u, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri u = UriRewriter.rewrite(uri, 5418);
                openIntentForUri(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri u = UriRewriter.rewrite(uri, 5432);
                openIntentForUri(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri u = UriRewriter.rewrite(uri, 5383);
                openIntentForUri(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // In external mode, local URIs still load in place; every other URI is converted
                // with UriRewriter.toExternalUri and handed to another app.
                if (openExternally) {
                    Uri modifiedUri = null;
                    String suppliedUrl = null;
                    try {
                        if (UriHelper.isLocalUri(uri)) {
                            lastUrl = urlString;
                            return false;
                        }

                        modifiedUri = UriRewriter.toExternalUri(uri);
                        suppliedUrl = modifiedUri.toString();

                        try {
                            IntentHelper.openExternalUrl(view.getContext(), suppliedUrl);
                        } catch (ActivityNotFoundException ex2) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = suppliedUrl;
                        return true;
                    } catch (Exception ex) {
                        // Fall through to the logic below.
                    }

                    // This point is reached only when an exception escaped the try block. The
                    // toast names the URI as far as processing got: the local URI, the rewritten
                    // URI if toExternalUri succeeded, or the original URI otherwise. The method
                    // still returns true in every case.
                    if (UriHelper.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT)
                             .show();
                        lastUrl = urlString;
                    } else if (modifiedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(modifiedUri)), Toast.LENGTH_SHORT)
                             .show();
                        lastUrl = suppliedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT)
                             .show();
                        lastUrl = urlString;
                    }

                    return true;
                }

                // This exact bundled webkit asset folder URL always loads in place.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri u = Uri.parse(lastUrl);
                    boolean hasHandledScheme = false;
                    if (u != null) {
                        String lastScheme = u.getScheme();
                        // These are the schemes that the branches above send to other apps. A
                        // scheme handled above but missing from this list would be loaded with
                        // view.loadUrl instead of being replayed.
                        hasHandledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if (hasHandledScheme) {
                        // The last URL uses a handled scheme; handle it again.
                        handleUrl(view, u);
                        return true;
                    } else {
                        // Load the last URL instead of the blank page.
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Ordinary URLs load in place and become lastUrl.
                lastUrl = urlString;
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing loading stops a menu created later from starting the refresh animation;
            // MenuItemCompat.a is applied only once the menu exists.
            loading = false;

            if (refreshItem != null) android.support.v4.view.MenuItemCompat.a(refreshItem);

            // Flushes cookies after each page through the CookieSyncManager instance that onCreate
            // creates.
            CookieSyncManager.getInstance().sync();
        }

        /**
         * A messageId of 0 fails without a toast, and every caller ignores the boolean result.
         * lastUrl is set before the intent starts, so the about:blank branch can replay it even if
         * starting fails.
         */
        private boolean openIntentForUri(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks a load as running so that onCreateOptionsMenu can start the animation if the
            // menu is created later.
            loading = true;

            startRefreshAnimation();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; that method calls this again if
     * a load is already running.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.b(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html46957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing this activity and the fixed key
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills themeIndex only on the first onCreate for this object; any value other than -1 is
        // kept.
        if (themeIndex == -1) themeIndex = AppInfo.getAppNameResId(this);

        setToolbarTitle(R.string.Html46957_activity_title);

        // This must come before the CookieSyncManager.getInstance calls in onPageFinished, onPause
        // and onResume, which all rely on the instance it creates.
        CookieSyncManager.createInstance(this);
    
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is turned on in the settings only when geolocationEnabled is set, and
        // ChromeClient checks the same flag on each prompt.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database folder is built from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Apps targeting Lollipop or later block mixed content and third-party cookies by
            // default; compatibility mode and this call relax both for this WebView only.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom, overview mode and wide viewport all follow zoomEnabled, while the on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // A download is offered to any app that can view its MIME type; if none exists,
                // the URL is opened through IntentHelper.openExternalUrl instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openExternalUrl(webView.getContext(), url);
                }
            }
        
        });

        String htmlPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra names an asset page relative to a fixed prefix; it is null when the intent
            // lacks the extra.
            htmlPage = intent.getStringExtra("com.mivorio.dev535138.app541766.NAVIGATION_PAGE");
        }

        if (htmlPage != null && !htmlPage.equals("")) {
            String prefix = "file:///android_asset/" + "Html46957";
            String url = prefix + htmlPage;

            webView.loadUrl(url);
        } else {
            // Restoring the saved state keeps the page and its history after the activity is
            // recreated; the resource URL loads only on a fresh start.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html46957_webview_content));
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so that the page-load callbacks can work on the refresh item; before this line it
        // is null.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and the activity handles the key only when there
        // is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reloads the current page; the click is consumed even if webView is not yet set.
            if (webView != null) webView.reload();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView by calling its onPause by name, then stops cookie syncing until
        // onResume starts it again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Both pending fields must be set, so a result that arrives with no stored prompt goes to
        // the parent class.
        if (requestCode == PERMISSION_REQUEST_ID && pendingCallback != null && pendingOrigin != null) {
            // This is the result of a location request.  Pass it on to the pending callback.
            boolean granted = false;
            // An empty grantResults array, as happens when the request is interrupted, counts as
            // denied.
            if (grantResults.length > 0) {
                granted = true;

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            pendingCallback.invoke(pendingOrigin, granted, false);
            // Cleared after answering, so a later result with the same code cannot answer the same
            // prompt twice.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            // Not a pending location request, so let the parent handle it.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView by calling its onResume by name, then restarts cookie syncing.
        callWebViewMethod("onResume");
    
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the WebView's page and history in the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Finds a public no-argument WebView method by name through reflection and calls it. A missing
     * method or a failed call is ignored, and nothing happens while webView is null.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Method not available on this platform version
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Ignored
            }
        }
    }
}
