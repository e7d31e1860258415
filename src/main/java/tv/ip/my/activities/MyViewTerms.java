/*
 * Shows the terms page in a WebView and reports the user's choice to the calling activity. The
 * page comes from the "url" extra or, when that is absent, the terms_url string resource, and the
 * progress bar is hidden once the page finishes loading. Closing returns RESULT_QUIT_APP, while
 * agreeing stores the "revision" extra as the accepted terms version in the database configuration
 * and returns RESULT_OK.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import tv.ip.my.R;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

public class MyViewTerms extends MyBaseActivity {
    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progress;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needRegisteredUser = false;
        super.onCreate(savedInstanceState);

        mReconnectOnForeground = false;
        setContentView(R.layout.activity_view_terms);

        progress = findViewById(R.id.loadingInfo);

        webView = findViewById(R.id.web_view);

        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript and DOM storage are enabled for the page while local file access is turned
        // off.
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Starts at 100 percent scale; the wide viewport and pinch zoom stay available while the
        // on-screen zoom buttons are hidden.
        webView.setInitialScale(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg)
            {
                // Page console output is copied to logcat under the WEBVIEWLOG tag with its source
                // and line, and the default handling still runs.
                Log.d("WEBVIEWLOG", cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId() );
                return super.onConsoleMessage(cmsg);
            }
        });

        String url = getIntent().getStringExtra("url");

        webView.loadUrl(url != null ? url : getString(R.string.terms_url));

        ImageButton close = findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without agreeing quits the app (MyRegistrationActivity.RESULT_QUIT_APP).
                setResult(MyRegistrationActivity.RESULT_QUIT_APP);
                finish();
            }
        });

        Button agree = findViewById(R.id.btn_terms_agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                String revision = getIntent().getStringExtra("revision");
                // A missing revision extra is saved as an empty string, so the key is written on
                // every agreement.
                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_ACCEPTED_TERMS_VERSION_KEY, revision == null ? "" : revision);
                // The result intent carries no extras; the accepted version travels only through
                // the database write above.
                setResult(Activity.RESULT_OK, returnIntent);

                finish();
            }
        });
    }
}
