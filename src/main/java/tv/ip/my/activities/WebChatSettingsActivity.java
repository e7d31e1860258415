/*
 * Edits the web chat settings, which are saved in two different ways. The switch writes the on/off
 * flag to AppSettings on each tap. The three text fields are read from the config table when the
 * screen opens and are written back only when Save is pressed, which then closes the screen. Up in
 * the app bar closes the screen without writing the fields.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tv.ip.my.R;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

/**
 * The web chat settings: the on/off flag of AppSettings, and the last code and the web and
 * websocket servers kept in the config table.
 */
public class WebChatSettingsActivity extends MyBaseActivity {
    private SwitchCompat mSwitchWebchat;
    private EditText mCodeInput;
    private EditText mWebServerInput;
    private EditText mWebSocketInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webchat_settings);

        Toolbar appBar = findViewById(R.id.app_bar);
        appBar.setTitle(R.string.webchat_title);
        setSupportActionBar(appBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mSwitchWebchat = findViewById(R.id.switch_webchat);
        mCodeInput = findViewById(R.id.txt_webchat_code);
        mWebServerInput = findViewById(R.id.txt_webchat_webserver);
        mWebSocketInput = findViewById(R.id.txt_webchat_websocket);

        MyDatabaseHelper db = MyDatabaseHelper.getInstance();
        mSwitchWebchat.setChecked(mAppController.getAppSettings().isWebchatEnabled());
        mCodeInput.setText(db.getConfigStringValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_LASTCODE));
        mWebServerInput.setText(db.getConfigStringValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_WEBSERVER));
        mWebSocketInput.setText(db.getConfigStringValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_WEBSOCKET));

        mSwitchWebchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is a click listener, not a checked-change one, so the setChecked call above
                // does not fire it. The flag is stored as soon as the user taps, whether or not
                // Save is pressed later.
                mAppController.getAppSettings().setWebchatEnabled(mSwitchWebchat.isChecked());
            }
        });

        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /** Stores the three fields; an empty field removes its value. */
    private void save() {
        saveValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_LASTCODE, mCodeInput);
        saveValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_WEBSERVER, mWebServerInput);
        saveValue(AppSettings.GLOBAL_DB_WEBCHAT_SAVED_WEBSOCKET, mWebSocketInput);
        Toast.makeText(this, R.string.webchat_saved, Toast.LENGTH_SHORT).show();
        // finish comes after all three writes and the toast, so the values are stored before the
        // screen goes away.
        finish();
    }

    private void saveValue(String key, EditText input) {
        // The value is trimmed before the empty check, so a field of only blanks removes its key
        // instead of storing spaces; for example, "  abc " is stored as "abc".
        String value = input.getText().toString().trim();
        if (value.isEmpty()) {
            MyDatabaseHelper.getInstance().removeConfigValue(key);
        } else {
            MyDatabaseHelper.getInstance().setConfigValue(key, value);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate closes the screen without saving the text fields; any
        // switch change was already stored when it was tapped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
