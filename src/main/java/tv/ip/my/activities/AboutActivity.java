/*
 * Shows the about screen, which has three parts. The first is an app bar whose up arrow closes the
 * activity. The second is a pair of buttons that open the terms and privacy pages in
 * MyWebViewActivity. The third is a version label read from the package manager when the activity
 * is created.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;

public class AboutActivity extends MyBaseActivity {
  private Toolbar mAppBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_about);

    // The app bar is optional in the layout; when present it becomes the support action bar, so
    // its up arrow reaches onOptionsItemSelected.
    mAppBar = findViewById(R.id.app_bar);
    if (mAppBar != null) {
      mAppBar.setTitle(getString(R.string.about));
      setSupportActionBar(mAppBar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }

    Button btnPrivacy = findViewById(R.id.btn_privacy);
    Button btnTerms = findViewById(R.id.btn_terms);

    btnTerms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(AboutActivity.this, MyWebViewActivity.class);
        // The web view gets the URL under "href" with chat and invite both turned off; the privacy
        // button below sends the same extras with its own URL.
        i.putExtra("href", getString(R.string.terms_url));
        i.putExtra("enableChat", false);
        i.putExtra("enableInvite", false);
        startActivity(i);
      }
    });

    btnPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(AboutActivity.this, MyWebViewActivity.class);
        i.putExtra("href", getString(R.string.privacy_url));
        i.putExtra("enableChat", false);
        i.putExtra("enableInvite", false);
        startActivity(i);
      }
    });

    PackageInfo packageInfo;
    // These defaults keep the label usable if the lookup fails, giving " (0)".
    String strVersion = "";
    int intVersionCode = 0;
    TextView version = findViewById(R.id.version);
    try {
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      intVersionCode = packageInfo.versionCode;
      strVersion = packageInfo.versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Locale.ENGLISH keeps the digits ASCII on any device locale; for example name "1.2" and code
    // 7 give "1.2 (7)", with " [DEBUG]" added when AppController.DEBUG is set.
    String finalVer = String.format(Locale.ENGLISH, "%s (%d)", strVersion, intVersionCode);
    version.setText(AppController.DEBUG ? finalVer.concat(" [DEBUG]") : finalVer);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
