/*
 * Robolectric tests for the Html46957 web page screen. Every test opens it the way a user would,
 * through a fresh Device and the launcher row that carries the screen's title. Android's WebView
 * does not load pages here, so the tests call the screen's WebViewClient, WebChromeClient and
 * download listener directly. They then read back, through shadows, what was loaded, reloaded,
 * started, toasted or requested. Together the tests cover the start page and its link markup,
 * refresh progress, link routing by scheme, missing apps, downloads, location prompts and Up
 * navigation.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Html46957Test {
    /**
     * Asset URL the screen's WebView should load on start. The app-scheme link test also expects
     * it on the screen that the link opens.
     */
    private static final String PAGE = "file:///android_asset/Html46957/index.html";

    /** Starts the launcher, taps the web page's row and starts the screen that it opens. */
    private static Html46957 open() {
        // The launcher row is matched against this resource's text. get() hands back the activity
        // after setup(), so its WebView already has its start URL.
        return (Html46957) new Device().open(RuntimeEnvironment.getApplication().getString(R.string.Html46957_activity_title)).get();
    }

    /**
     * Takes the intent that the given activity started, checks that it targets another Html46957,
     * and runs that screen through setup() so its WebView loads the page the intent names.
     */
    private static Html46957 follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(Html46957.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Html46957.class, next).setup().get();
    }

    /**
     * The shadow records loaded URLs, reload counts, and the clients and download listener that
     * the screen installed on the WebView.
     */
    private static ShadowWebView web(Html46957 activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    @Test
    public void showsItsPageWithTheLinks() throws Exception {
        Html46957 activity = open();
        assertEquals("Web Page", activity.getTitle().toString());
        assertEquals(PAGE, web(activity).getLastLoadedUrl());
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // file as one string.
        try (InputStream in = activity.getAssets().open("Html46957/index.html")) {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            for (String link : new String[]{"mailto:", "tel:", "geo:", "market:", "https:", ".wav"}) {
                // A link kind passes if it starts an href value or sits just before a closing
                // quote. For example, ".wav" is found in text such as track.wav".
                assertTrue(link, html.contains("href=\"" + link) || html.contains(link + "\""));
            }
        }
        // The ad container starts with no child views.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void refreshFromTheMenuReloadsAndShowsProgressWhileLoading() {
        Html46957 activity = open();
        // clickMenuItem returns whether the screen handled the item. The reload is then counted
        // once on the WebView.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, web(activity).getReloadInvocations());

        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();
        // The page lifecycle is driven by hand. The refresh item carries an action view only
        // between onPageStarted and onPageFinished.
        client.onPageStarted(webView, PAGE, null);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        client.onPageFinished(webView, PAGE);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void linksOpenTheMatchingApps() {
        Html46957 activity = open();
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();
        // Each case gives the link the page hands over, the expected intent action, and the
        // expected data after Uri.decode. The tel case shows that dashes are dropped from the
        // number, and sms goes out as ACTION_SENDTO rather than VIEW.
        String[][] cases = {
                {"mailto:radio@example.com?subject=Radio", Intent.ACTION_VIEW, "mailto:radio@example.com?subject=Radio"},
                {"tel:+1-555-010-0199", Intent.ACTION_DIAL, "tel:+15550100199"},
                {"geo:0,0?q=Broadcasting+House", Intent.ACTION_VIEW, "geo:0,0?q=Broadcasting+House"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"sms:+15550100199", Intent.ACTION_SENDTO, "sms:+15550100199"},
        };
        for (String[] c : cases) {
            // True means the screen takes the link itself instead of letting the WebView load it.
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // link's intent.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], Uri.decode(started.getDataString()));
        }

        // A web link loads in the page itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
        // Returning false leaves the https link to the WebView and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link into the app opens the named screen on the named page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Html46957/index.html"));
        // The app scheme's host and path name the screen and the asset page. Here they lead back
        // to Html46957 loading PAGE.
        assertEquals(PAGE, web(follow(activity)).getLastLoadedUrl());
    }

    @Test
    public void linkWithNoAppToTakeItShowsItsMessage() {
        Html46957 activity = open();
        // With activity checking on, a start with no matching activity fails as on a device, and
        // none of the links below can resolve. The screen then shows a toast whose text depends on
        // the scheme. An unknown app screen gets the generic message that includes the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = web(activity).getWebViewClient();
        String[][] cases = {
                {"mailto:radio@example.com", "No email app is set up."},
                {"tel:5550100", "No phone dialer is available."},
                {"geo:0,0?q=x", "No app found to show this place on a map."},
                {"market://details?id=x", "No app store found to open this link."},
                {"sms:5550100", "No app found to open this link."},
                {"mivorio://NoSuchScreen", "Failed to open mivorio://NoSuchScreen"},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadLinkGoesToAnAppForItsTypeElseToTheBrowser() {
        Html46957 activity = open();
        // The download listener gets a URL and a MIME type. With nothing checked, the started
        // intent carries both.
        String url = "http://localhost:8765/audio/track.wav";
        web(activity).getDownloadListener().onDownloadStart(url, "", "", "audio/wav", 100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertEquals("audio/wav", started.getType());

        // No app plays it: the browser gets the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // This browser activity answers only untyped http VIEW intents, because its filter
        // declares a scheme but no MIME type.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The typed intent finds no app that can play audio/wav. The same URL is then sent again
        // without a type, and the browser can take it.
        web(activity).getDownloadListener().onDownloadStart(url, "", "", "audio/wav", 100);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());
    }

    @Test
    public void locationPromptIsDeniedWithoutAskingForPermissions() {
        Html46957 activity = open();
        List<Object> answer = new ArrayList<>();
        // The callback records origin, allow and retain in that order. The screen is expected to
        // deny the prompt without retaining the answer, and to request no runtime permission.
        web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                (origin, allow, retain) -> {
                    answer.add(origin);
                    answer.add(allow);
                    answer.add(retain);
                });
        assertEquals(List.of("file://", false, false), answer);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void upReturnsToTheLauncher() {
        Html46957 activity = open();
        // Up starts MainActivity and finishes this screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
