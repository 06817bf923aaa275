/*
 * Starts the app by opening the vault first, then building a WebView whose client answers every
 * request for APP_HOST from VaultManager and leaves other hosts to the network. It exposes
 * WidgetBridge to page script as AndroidWidget and loads APP_URL. Last, it starts VaultManager's
 * OTA check with the same WebView, so the check's results can be reported back into the page.
 */
package com.teltelix.mohannad_alayash;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * MainActivity
 * ============
 * The app's start: opens the RAM Vault, shows the web UI from the app's virtual origin (answered
 * by VaultManager), lets the page hand its schedule to the home-screen widget, and checks for
 * OTA updates.
 */
public class MainActivity extends Activity {
    // Virtual origin whose every request is answered from the RAM Vault
    public static final String APP_HOST = "app.vault.local";
    public static final String APP_URL = "https://" + APP_HOST + "/";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The vault is opened before the WebView exists, so the first intercepted request for
        // APP_URL already finds its assets.
        VaultManager.getInstance().initVault(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Other hosts are left to the network
                if (!APP_HOST.equals(request.getUrl().getHost())) return null;
                // If the vault returns null, WebView loads the URL itself. For an unknown path
                // such as missing.js, the tests expect exactly that null.
                return VaultManager.getInstance().interceptRequest(request.getUrl());
            }
        });
        // The page calls this object through this window property, so the name must match the page
        // script.
        webView.addJavascriptInterface(new WidgetBridge(), "AndroidWidget");
        setContentView(webView);
        webView.loadUrl(APP_URL);

        // The check runs after loadUrl, and it is given the WebView so it can push status script
        // into the page.
        VaultManager.getInstance().checkForOtaUpdates(this, webView);
    }

    /**
     * Called by the web UI as window.AndroidWidget.saveWidgetData(...) whenever its schedule,
     * digits or theme change.
     */
    public class WidgetBridge {
        @JavascriptInterface
        public void saveWidgetData(String scheduleJson, boolean useArabicNumbers, String themeId, String paletteJson) {
            // The data is stored first, so the redraw on the next line reads the new values.
            PrayerWidgetProvider.saveWidgetData(MainActivity.this, scheduleJson, useArabicNumbers, themeId, paletteJson);
            PrayerWidgetProvider.updateAllWidgets(MainActivity.this);
        }
    }
}
