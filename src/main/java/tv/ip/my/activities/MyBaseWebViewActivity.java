package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tv.ip.my.R;

/**
 * A screen with a toolbar and a WebView (JavaScript on) for the page at the Intent's "href"
 * (mainUrl). The subclass loads mainUrl itself, with the headers it
 * needs, and hears each navigation and page end through onMyshouldOverrideUrlLoading and
 * onMyPageFinished.
 */
public class MyBaseWebViewActivity extends MyBaseActivity {

    protected Toolbar appBar;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected String mainUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web_view);

        mainUrl = getIntent().getStringExtra("href");

        appBar = findViewById(R.id.app_bar);
        appBar.setTitle("");
        appBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onMyshouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onMyshouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onMyPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
    }

    /** A link was followed: true when the subclass loads it itself. */
    protected boolean onMyshouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    protected void onMyPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    /** Back goes back in the page's history before it closes the screen. */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
