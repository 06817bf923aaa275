/*
 * Robolectric tests of MainActivity's start. One test checks that the WebView is loaded at APP_URL
 * and that its client serves the bundled index.html for the root and for an app route, while an
 * unknown asset and a foreign host get null. The other places a widget, calls the AndroidWidget
 * bridge directly and reads the widget's rendered text. Every test starts from a fresh
 * VaultManager singleton, and load() drives the client's interception without a real page.
 */
package com.teltelix.mohannad_alayash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshVault() throws Exception {
        // Without this reset, assets and versions loaded by an earlier test would still be held by
        // the singleton.
        VaultManagerTest.resetVault();
    }

    /** J1: the start opens the vault and the WebView's client serves the bundled page. */
    @Test
    public void startServesBundledPageFromVault() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] index = Files.readAllBytes(Paths.get("src/main/web/index.html"));

        assertEquals(MainActivity.APP_URL, shadowOf(activity.webView).getLastLoadedUrl());
        // Both an empty path and a deeper route get the same index.html bytes and text/html, so
        // page routes resolve to the single entry file.
        for (String path : new String[] {"", "prayers/today"}) {
            WebResourceResponse response = load(activity.webView, MainActivity.APP_URL + path);
            assertEquals("text/html", response.getMimeType());
            assertArrayEquals(index, response.getData().readAllBytes());
        }
        // An unknown file gets null rather than index.html, and the foreign host is turned away
        // before the vault is asked.
        assertNull(load(activity.webView, MainActivity.APP_URL + "missing.js"));
        assertNull(load(activity.webView, "https://elsewhere.test/"));
    }

    /** J4: the page's interface stores the widget data and re-renders the placed widget. */
    @Test
    public void pageHandsScheduleToPlacedWidget() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int widgetId = widgets.createWidget(PrayerWidgetProvider.class, R.layout.prayer_widget);
        // Adhan is one hour ahead (3,600,000 ms) and iqamah is 75 minutes ahead (4,500,000 ms), so
        // asr is the next item whenever the test runs.
        long now = System.currentTimeMillis();
        String schedule = "[{\"id\":\"asr\",\"name\":\"العصر\",\"adhanTime\":\"15:20\",\"adhanTimestamp\":"
                + (now + 3_600_000) + ",\"iqamahTime\":\"15:35\",\"iqamahTimestamp\":" + (now + 4_500_000) + "}]";

        // The bridge is taken from the shadow's registered interfaces, so this is the same object
        // page script would call.
        MainActivity.WidgetBridge bridge =
                (MainActivity.WidgetBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidWidget");
        // With false stored, the times below stay in Western digits, and the null palette leaves
        // the light theme in effect.
        bridge.saveWidgetData(schedule, false, "light", null);

        View view = widgets.getViewFor(widgetId);
        assertEquals("صلاة العصر", text(view, R.id.widget_next_prayer_name));
        assertEquals("الأذان: 15:20 | الإقامة: 15:35", text(view, R.id.widget_next_prayer_times));
    }

    /**
     * Assumes the view at id is a TextView; any other view type throws a ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds a minimal main-frame GET for url and hands it straight to the installed
     * WebViewClient. It returns whatever response that client would give WebView, or null.
     */
    static WebResourceResponse load(WebView webView, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}
