/*
 * Drives BaseWebViewActivity under Robolectric by starting it the way callers do, then invoking
 * its WebViewClient and JavaScript channel directly. open builds the activity from the intent that
 * the companion's startActivity produced, so every test goes through that launch path. It keeps
 * the WebView and its shadow for the history, reload and script checks. loadError and request fake
 * failures for a chosen URL, post feeds page messages and flushes the main looper, and tint
 * renders an icon to read its colour.
 */
package com.norvetro.flutter_native_webview_page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseWebViewActivityTest {
    /**
     * The path carries the tc language segment and the poi_id that the share test relies on.
     */
    private static final String URL = "https://pages.test/tc/pillar/poi?poi_id=P1";

    private BaseWebViewActivity activity;
    private WebView webView;
    private ShadowWebView page;

    private void open(String url, String lang) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        BaseWebViewActivity.Companion.startActivity(caller, Uri.parse(url), lang);
        // The caller's next started intent is the one the companion built, so the activity gets
        // exactly the extras a real launch passes.
        activity = Robolectric.buildActivity(BaseWebViewActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // Assumes the WebView is the first child of its container.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
        page = shadowOf(webView);
    }

    private WebViewClient client() {
        return page.getWebViewClient();
    }

    private static WebResourceRequest request(String url) {
        // Every request claims to be a main-frame GET, so the activity can only tell these
        // requests apart by their URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private void loadError(String url, int errorCode) {
        client().onReceivedError(webView, request(url), new WebResourceError() {
            @Override public int getErrorCode() { return errorCode; }
            @Override public CharSequence getDescription() { return "error " + errorCode; }
        });
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void post(String message) {
        ((JavaScriptChannel) page.getJavascriptInterface("Royale")).postMessage(message);
        // Message handling posts work to the main thread; idling runs it before the assertions
        // read started activities or icon colours.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour that an icon's drawable paints at its centre. */
    private int tint(int id) {
        Drawable icon = ((ImageView) activity.findViewById(id)).getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 24, 24);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(12, 12);
    }

    @Test
    public void loadsThePageAndItsToolbarGoesBackForwardSharesAndHome() {
        open(URL, "tc");
        assertEquals(URL, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Two history entries make canGoBack true, so back navigates inside the page rather than
        // closing the screen.
        page.pushEntryToHistory(URL);
        page.pushEntryToHistory("https://pages.test/tc/next");
        // Finishing a load injects the script that forwards page messages to the Royale channel.
        client().onPageFinished(webView, "https://pages.test/tc/next");
        assertTrue(page.getLastEvaluatedJavascript().contains("window.Royale.postMessage(String(data))"));

        click(R.id.btn_goBack);
        assertEquals(1, page.getGoBackInvocations());
        // Going back also clears the WebView cache.
        assertTrue(page.wasClearCacheCalled());
        click(R.id.btn_goForward);
        assertEquals(1, page.getGoForwardInvocations());
        assertFalse(activity.isFinishing());

        click(R.id.btn_share);
        // Share starts a chooser; the send intent itself is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The return URL is the launch URL, not the latest history entry: it is percent-encoded
        // with Uri.encode, then Base64-encoded in the URL-safe alphabet with no line breaks.
        String returnUrl = Base64.encodeToString(Uri.encode(URL).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        assertEquals(webView.getTitle() + "\nhttps://pages.test/download?return_url=" + returnUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btn_home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheScreenWhenThePageHasNoHistory() {
        open(URL, "en");
        click(R.id.btn_goBack);
        // With no history, back finishes the activity without calling goBack.
        assertEquals(0, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLoadErrorOfThePageShowsTheErrorPageInItsLanguageAndRetryReloads() {
        open(URL, "tc");
        View errorPage = activity.findViewById(R.id.error_page);
        TextView tip = activity.findViewById(R.id.txt_error_tip);
        assertEquals(View.GONE, errorPage.getVisibility());

        // Both errors use -2, the value of ERROR_HOST_LOOKUP, on a main-frame request, so only the
        // URL differs: an error for a resource other than the loaded page leaves the error page
        // hidden.
        loadError("https://pages.test/missing.png", -2);
        assertEquals(View.GONE, errorPage.getVisibility());

        loadError(URL, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        // The tip and the retry label follow the tc language passed at launch.
        assertEquals("網絡連接失敗，請檢查你的網絡設置", tip.getText().toString());
        assertEquals("重試", ((TextView) activity.findViewById(R.id.btn_retry)).getText().toString());
        // Showing the error page also recolours the toolbar with a fixed opaque ARGB colour.
        assertEquals(0xFFBF9A5E, ((ColorDrawable) activity.findViewById(R.id.tool_bar).getBackground()).getColor());

        // the failed load still finishes: the error page stays until a load finishes without error
        client().onPageFinished(webView, URL);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        click(R.id.btn_retry);
        // Retry calls reload once; the error page stays up until that reload finishes.
        assertEquals(1, page.getReloadInvocations());
        client().onPageFinished(webView, URL);
        assertEquals(View.GONE, errorPage.getVisibility());
    }

    @Test
    public void anHttpErrorOtherThan404IsABusyServer() {
        open(URL, "ko");
        // A 503 response for the loaded page shows the busy-server tip, here in Korean because the
        // screen opened with ko.
        client().onReceivedHttpError(webView, request(URL), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals("시스템 이용자가 많습니다. 잠시 후 다시 시도해주십시오", ((TextView) activity.findViewById(R.id.txt_error_tip)).getText().toString());
    }

    @Test
    public void thePageMessagesDialMailOpenAndColourTheButtons() {
        open(URL, "en");
        // Messages are JSON objects with a type and a payload; app.phone opens the dialer
        // directly, with no chooser.
        post("{\"type\":\"app.phone\",\"payload\":{\"phone\":\"12345678\"}}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345678", dial.getDataString());

        post("{\"type\":\"app.mailto\",\"payload\":{\"email\":\"info@pages.test\"}}");
        // Mail goes through a chooser, as open does below; each chooser's EXTRA_INTENT carries the
        // real intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mailto:info@pages.test", mail.getDataString());
        // The address appears both in the mailto data and in EXTRA_EMAIL.
        assertArrayEquals(new String[] {"info@pages.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        post("{\"type\":\"app.open\",\"payload\":{\"url\":\"https://other.test/a\"}}");
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.test/a", view.getDataString());

        // the navigation screen belongs to the indoor map plugin, which this app leaves out
        post("{\"type\":\"navigation.pois\",\"payload\":{\"pois\":[\"P1\",\"P2\"]}}");
        post("not a message");
        // getNextStartedActivity consumes each intent it returns, so null means neither the
        // navigation message nor the unparseable string started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // with no page to go back to, back still closes the screen: tinted enabled, forward disabled
        post("{\"type\":\"btnColor\",\"payload\":{\"enabledColor\":\"0xFF00FF00\",\"disabledColor\":\"0xFF0000FF\"}}");
        assertEquals(Color.GREEN, tint(R.id.btn_goBack));
        // Forward takes the disabled colour because the page has no forward history.
        assertEquals(Color.BLUE, tint(R.id.btn_goForward));
        assertEquals(Color.GREEN, tint(R.id.btn_share));
        assertEquals(Color.GREEN, tint(R.id.btn_home));
    }
}
