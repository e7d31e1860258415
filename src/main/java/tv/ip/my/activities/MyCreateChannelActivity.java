/*
 * Collects the settings for a new live broadcast and hands off to the video screen. onCreate sets
 * the title hint to the last saved topic or, if none is stored, to the user's nick followed by the
 * is-live text. The two spinners and the switch write isPrivate, the controller's audio-only flag
 * and shareWithFollowers as the user picks. The start button runs configureChannel, which saves
 * the topic, may notify followers, starts MyVideoActivity and closes this screen. onResume closes
 * the screen at once whenever the controller already holds a channel.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

public class MyCreateChannelActivity extends MyBaseActivity {

    private final static String TAG = "MyCreateChannelActivity";

    private EditText txtTitle;
    private SwitchCompat switchNotify;

    private boolean isAdvancedSettingsVisible = false;
    /**
     * Set only by the visibility spinner; it decides whether a channel password is created and
     * whether it is sent to followers.
     */
    private boolean isPrivate = false;
    /**
     * Mirrors the notify switch and starts false, so followers are notified only after the user
     * turns the switch on.
     */
    private boolean shareWithFollowers = false;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // Built before the layout so it is ready as the fallback hint; the "%s %s" format joins
        // the nick and the is-live text with one space.
        String defaultTopic = String.format("%s %s", mAppController.getAppSettings().getUserInfo().getNick(), getString(R.string.is_live));
        // get the last created topic from configuration table;
        String lastTopic = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_DEFAULT_TOPIC_KEY);

        setContentView(R.layout.activity_create_channel);

        Toolbar toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {

            toolbar.setTitle(R.string.start_live_streaming);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtTitle = findViewById(R.id.txt_title);
        if (txtTitle != null) {
            // A saved topic wins over the default; only the hint is set and the text stays empty,
            // so the start button can tell whether the user typed anything.
            txtTitle.setHint(lastTopic != null ? lastTopic : defaultTopic);
        }

        Button btnStart = findViewById(R.id.btn_start);
        if (btnStart != null) {
            btnStart.requestFocus();
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty title takes the hint text, so the topic that configureChannel saves
                    // and sends is the one the user saw.
                    if (txtTitle.getText().toString().isEmpty())
                    {
                        txtTitle.setText(txtTitle.getHint());
                    }

                    configureChannel();
                }
            });
        }

        List<String> visibilityOptions = new ArrayList<String>();
        visibilityOptions.add(getString(R.string.Public));
        visibilityOptions.add(getString(R.string.Private));

        AppCompatSpinner txVisibilitySpinner = findViewById(R.id.opt_visibility);
        ArrayAdapter<String> txVisibilityAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, visibilityOptions);
        txVisibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (txVisibilitySpinner != null) {
            txVisibilitySpinner.setAdapter(txVisibilityAdapter);
            txVisibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (AppController.DEBUG) Log.d(TAG, "onItemSelected txVisibiltySpinner: " + position);

                    // The position follows the order of visibilityOptions: 0 is Public and 1 is
                    // Private. Any other position leaves isPrivate unchanged.
                    switch (position) {
                        case 0:
                            isPrivate = false;
                            break;
                        case 1:
                            isPrivate = true;
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        List<String> typeOptions = new ArrayList<String>();
        typeOptions.add("Áudio e Vídeo");
        typeOptions.add("Apenas áudio");

        AppCompatSpinner txTypeSpinner = findViewById(R.id.opt_transmission_type);
        ArrayAdapter<String> txTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, typeOptions);
        txTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (txTypeSpinner != null) {
            txTypeSpinner.setAdapter(txTypeAdapter);
            txTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (AppController.DEBUG) Log.d(TAG, "onItemSelected txTypeSpinner: " + position);

                    // Position 0 is the first entry (audio and video) and 1 is the second (audio
                    // only). The choice is stored in the shared controller, not in a field of this
                    // activity.
                    switch (position) {
                        case 0:
                            mAppController.setAudioOnly(false);
                            break;
                        case 1:
                            mAppController.setAudioOnly(true);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        switchNotify = findViewById(R.id.switch_notify);
        if (switchNotify != null) {
            // Starts the switch from the field so the two agree before the user changes anything.
            switchNotify.setChecked(shareWithFollowers);
            switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (AppController.DEBUG) Log.d(TAG, "switchNotify: " + isChecked);
                    shareWithFollowers = isChecked;
                }
            });
        }
    }

    @Override
    public void onResume(){

        super.onResume();
        if (AppController.DEBUG) Log.d("CALLLOG", "MyCreateChannelActivity: onResume");

        // se ja existe um canal ativo, fecha esta tela
        if (mAppController.getChannel() != null) {

            if (AppController.DEBUG) Log.d("CALLLOG", "MyCreateChannelActivity: onResume: mAppController.getChannel() != null");
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes the screen without creating a channel.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configureChannel()
    {
        // A password is created only for a private channel and only when none exists yet, so an
        // existing password is reused.
        if (isPrivate && mAppController.getChannelPwd() == null)
        {
            mAppController.setChannelPwd();
        }

        // grava o ultimo topico para o proximo canal
        MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_DEFAULT_TOPIC_KEY, txtTitle.getText().toString());

        try
        {
            if (shareWithFollowers) {

                // The password is sent only when Private was chosen here; otherwise null goes
                // out.
                mAppController.getMyServicesController().notifyFollowers(
                        mAppController.generateChannelName(), !isPrivate ? null : mAppController.getChannelPwd(),
                        txtTitle.getText().toString(), AppController.getInstance().getCurrentTimeMillis(),
                        null
                );
            }

            // The channel name, topic and private flag travel as extras; the password is not among
            // them and stays in the controller.
            Intent myIntent = new Intent(MyCreateChannelActivity.this, MyVideoActivity.class);
            myIntent.putExtra("EXTRA_CHANNEL", mAppController.generateChannelName());
            myIntent.putExtra("EXTRA_CHANNEL_TOPIC", txtTitle.getText().toString());
            myIntent.putExtra("EXTRA_CHANNEL_PRIVATE", isPrivate);

            MyCreateChannelActivity.this.startActivity(myIntent);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }

        // Runs whether or not the try block failed, so an exception only prints its trace and the
        // screen still closes.
        finish();
    }
}
