/*
 * Displays the application log held by Logger in a single text view and offers three toolbar
 * actions: reload the text, share the log file through a chooser, or clear the log and reload.
 * Each refresh reads the whole log content with Logger.getFileContent and replaces the displayed
 * text.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import tv.ip.my.R;
import tv.ip.my.util.Logger;

public class LogActivity extends MyBaseActivity {


    private TextView mLogTextView;
    private Toolbar appBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        appBar = findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setTitle("");
            // The close icon in the navigation slot finishes the activity, with no title shown.
            appBar.setNavigationIcon(R.drawable.ic_close_main_24dp);
            setSupportActionBar(appBar);
            appBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        mLogTextView = findViewById(R.id.logTxtView);
        updateLogs();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update_log) {
            updateLogs();
        } else if (id == R.id.action_send_log) {
            // Sharing uses a fixed log.html path under external storage, so what is shared is
            // whatever Logger has written to that file, which may differ from the text on screen
            // if it has not been reloaded.
            final String filePath = Environment.getExternalStorageDirectory()
                    + "/cnmeBox/log.html";

            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Log File");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Log file");
            ArrayList<Uri> uris = new ArrayList<>();

            // convert from paths to Android friendly Parcelable Uri's
            File fileIn = new File(filePath);
            // FileProvider turns the file path into a content URI, and the read-permission flag
            // lets the app chosen in the chooser open it. The URI goes into a list because
            // ACTION_SEND_MULTIPLE expects a list of streams.
            Uri u = FileProvider
                    .getUriForFile(this, "tv.ip.cnmebox.fileprovider", fileIn);
            uris.add(u);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(shareIntent, "Send Log"));


        } else if (id == R.id.action_clear_log) {
            // The view is reloaded right after clearing so it shows the emptied log instead of the
            // old text.
            Logger.clearLog();
            updateLogs();
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateLogs() {
        String log = Logger.getFileContent();
        mLogTextView.setText(log);
    }
}
