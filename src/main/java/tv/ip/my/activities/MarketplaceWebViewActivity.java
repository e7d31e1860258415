/*
 * Shows a marketplace page in the base WebView with the app bar hidden and, when a token extra is
 * given, sends it as a Bearer Authorization header. Navigation to the marketplace host is reloaded
 * with that header, while other hosts load normally without it. After each page load, URLs
 * matching the cart or done patterns empty the back history. A JavaScript bridge lets the page
 * return a result string to the caller and close the activity.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import tv.ip.my.controller.AppSettings;

public class MarketplaceWebViewActivity extends MyBaseWebViewActivity {

    private static final String TAG = "MarketplaceWebViewActivity";
    /**
     * Regex patterns for full-URL matching. The bracketed parts stand for an order id and an
     * optional query string.
     */
    private List<String> urlsToClearHistory = new ArrayList<>();
    private Map<String, String> extraHeaders = new HashMap<>();
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a token, extraHeaders stays empty and pages load with no Authorization header.
        String token = getIntent().getStringExtra("token");
        if (token != null)
            extraHeaders.put("Authorization", "Bearer " + token);

        appBar.setVisibility(View.GONE);
        urlsToClearHistory.add("https://admin.marketplace.example/webview/order/[-a-zA-Z0-9]*/cart[-a-zA-Z0-9?=&]*");
        urlsToClearHistory.add("https://admin.marketplace.example/webview/order/[-a-zA-Z0-9]*/done[-a-zA-Z0-9?=&]*");
        webView.addJavascriptInterface(new WebAppInterface(this), AppSettings.WEBVIEW_INTERFACE_NAME);
        webView.loadUrl(mainUrl, extraHeaders);
        float pixelDensity = getResources().getDisplayMetrics().density;
        // Converts 24 dp to pixels; for example, a density of 2.0 places the progress bar at 48
        // px.
        progressBar.setY(24 * pixelDensity);
    }

    @Override
    protected void onMyPageFinished(WebView view, String url) {
        super.onMyPageFinished(view, url);
        for (String urlToClear : urlsToClearHistory) {
            // Escapes slashes and dots so that dots match only literal dots. The bracket classes
            // contain neither character, so they are unchanged. String.matches requires the whole
            // URL to match.
            String urlPattern = urlToClear.replaceAll("/", Matcher.quoteReplacement("\\/"));
            urlPattern = urlPattern.replaceAll("\\.", Matcher.quoteReplacement("\\."));

            if (url.matches(urlPattern)) {
                webView.clearHistory();
            }
        }
    }

    @Override
    protected boolean onMyshouldOverrideUrlLoading(WebView view, String url) {
        super.onMyshouldOverrideUrlLoading(view, url);
        Uri uri = Uri.parse(url);
        String host = uri.getHost();

        // Only the marketplace host receives the authorization header
        if (host != null && host.equals("admin.marketplace.example")) {
            view.loadUrl(url, extraHeaders);
            return true;
        } else {
            return false;
        }
    }

    public class WebAppInterface extends AbstractWebAppInterface {
        WebAppInterface(Context c) {
            super(c);
        }

        @Override
        @JavascriptInterface
        public String getObject(String name) {
            return "{}";
        }

        @Override
        @JavascriptInterface
        public void sendObject(String name, String object) {
            Log.d("MyApplication", "sendObject: " + object);
            // The page's object string goes back to the caller as the "data" extra with RESULT_OK,
            // and the activity then closes.
            Intent result = new Intent();
            result.putExtra("data", object);
            setResult(RESULT_OK, result);
            finish();
        }

        @Override
        @JavascriptInterface
        public void close() {
            finish();
        }

        @Override
        @JavascriptInterface
        public String getNick() {
            return null;
        }

    }
}
