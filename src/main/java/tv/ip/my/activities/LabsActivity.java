/*
 * Builds an experimental-settings screen that shows hardware codec, camera, audio input, web chat
 * and TV-only toggles and writes each change straight into the shared AppSettings and
 * AppController. onCreate probes which hardware decoders and encoders the device has, hides
 * controls that cannot apply, fills the encoder-type spinner and attaches the listeners. onResume
 * then restores the switch states from MyDatabaseHelper and AppSettings. Restoring runs after the
 * listeners are attached, so each restored state that differs from the current one also passes
 * through the same listeners.
 */
package tv.ip.my.activities;

import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;

public class LabsActivity extends MyBaseActivity {

    private SwitchCompat btnHwDecoderH264;
    private SwitchCompat btnHwDecoderH265;
    private SwitchCompat btnHwEncoder;
    private SwitchCompat btnCamera2;
    private SwitchCompat btnWebChat;
    private SwitchCompat btnOptimizeForSat;
    private SwitchCompat btnStartOnBoot;
    private Toolbar mAppBar;
    /**
     * Availability flags are filled once in onCreate by probing for decoders (second argument
     * false) or encoders (true). The listeners check them later to decide whether a toggle is
     * stored or refused with a toast.
     */
    private boolean hasDecH264 = false;
    private boolean hasDecH265 = false;
    private boolean hasDecVP9 = false;
    private boolean hasEncH264 = false;
    private boolean hasEncH265 = false;
    private AppCompatSpinner spinnerAudioInput;
    private AppCompatSpinner spinnerVideoencoder;
    private View viewEncoderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labs);
        mAppBar = findViewById(R.id.app_bar);
        if (mAppBar != null) {
            mAppBar.setTitle(getString(R.string.btn_labs));
            setSupportActionBar(mAppBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        btnHwDecoderH264 = findViewById(R.id.switch_hw_decoder_avc);
        btnHwDecoderH265 = findViewById(R.id.switch_hw_decoder_hevc);
        btnHwEncoder = findViewById(R.id.switch_hw_encoder);
        btnCamera2 = findViewById(R.id.switch_camera2);
        btnWebChat = findViewById(R.id.switch_webchat);
        spinnerAudioInput = findViewById(R.id.spinner_audio_input);
        spinnerVideoencoder = findViewById(R.id.spinner_encoder_type);
        viewEncoderType = findViewById(R.id.view_encoder_type);
        hasDecH264 = AppSettings.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_AVC, false);
        hasDecH265 = AppSettings.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC, false);
        hasDecVP9 = AppSettings.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_VP9, false);
        hasEncH264 = AppSettings.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_AVC, true);
        hasEncH265 = AppSettings.checkCodecAvailable(MediaFormat.MIMETYPE_VIDEO_HEVC, true);

        // Each label must keep its "h264" or "h265" text, because both the initial selection and
        // the selection listener find the codec by substring match on the lowercased label.
        List<String> encodeCodecNames = new ArrayList<>();
        // With no hardware encoder the whole encoder-type row is hidden and the spinner is left
        // without an adapter.
        if (!hasEncH264 && !hasEncH265) {
            viewEncoderType.setVisibility(View.GONE);
        } else {
            if (hasEncH264) {
                encodeCodecNames.add("h264 (padrão)");
            }
            if (hasEncH265) {
                encodeCodecNames.add("h265");
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, encodeCodecNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerVideoencoder.setAdapter(dataAdapter);
            viewEncoderType.setVisibility(View.VISIBLE);
        }
        // The spinner is usable only while hardware encoding is on, and the encoder switch
        // listener re-applies this on every toggle.
        spinnerVideoencoder.setEnabled(mAppController.getAppSettings().isHwEncoderEnabled());

        if (hasDecH264) {
            btnHwDecoderH264.setVisibility(View.VISIBLE);
        } else {
            btnHwDecoderH264.setVisibility(View.GONE);
        }

        if (hasDecH265) {
            btnHwDecoderH265.setVisibility(View.VISIBLE);
        } else {
            btnHwDecoderH265.setVisibility(View.GONE);
        }
        // The codec suffix is appended to the label text taken from the layout, so each new
        // instance of the activity starts again from the layout text.
        btnHwDecoderH264.setText(btnHwDecoderH264.getText() + " h264 (avc)");
        btnHwDecoderH265.setText(btnHwDecoderH265.getText() + " h265 (hevc)");

        // The controller flag is set to availability AND checked, so the controller never reports
        // an h264 decoder the device lacks. On a device without one, the switch is hidden and any
        // change only shows a toast.
        btnHwDecoderH264.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hasDecH264) {
                    mAppController.getAppSettings().setHwDecoderEnabled(AppSettings.VideoCodec.H264, isChecked);
                    mAppController.setHasDecoderH264(hasDecH264 && isChecked);
                } else {
                    Toast.makeText(LabsActivity.this, "Decodificação em h264 por hardware não disponível", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnHwDecoderH265.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hasDecH265) {
                    mAppController.getAppSettings().setHwDecoderEnabled(AppSettings.VideoCodec.H265, isChecked);
                    mAppController.setHasDecoderH265(hasDecH265 && isChecked);
                } else {
                    Toast.makeText(LabsActivity.this, "Decodificação em h265 por hardware não disponível", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only one of the two encoders needs to exist for the setting to be stored. The spinner's
        // enabled state is then re-read from settings rather than taken from isChecked.
        btnHwEncoder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hasEncH264 || hasEncH265) {
                    mAppController.getAppSettings().setHwEncoderEnabled(isChecked);
                    spinnerVideoencoder.setEnabled(mAppController.getAppSettings().isHwEncoderEnabled());
                    // On TV the camera2 switch is usable only while hardware encoding is on, and
                    // its checked state is refreshed from the stored camera2 setting.
                    if (mAppController.getAppSettings().isTv()) {
                        btnCamera2.setEnabled(isChecked);
                        btnCamera2.setChecked(mAppController.getAppSettings().isCamera2Enabled());
                    }
                } else {
                    Toast.makeText(LabsActivity.this, "Codificação por hardware não disponível", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The camera2 switch and its listener exist only on TV. The listener stores the change
        // only while hardware encoding is enabled; otherwise it shows a toast and leaves the
        // switch in the position the user set.
        if (mAppController.getAppSettings().isTv()) {
            btnCamera2.setVisibility(View.VISIBLE);
            btnCamera2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mAppController.getAppSettings().isHwEncoderEnabled())
                        mAppController.getAppSettings().setCamera2Enabled(isChecked);
                    else {
                        Toast.makeText(LabsActivity.this, "Nova API de Camera não disponível", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            btnCamera2.setVisibility(View.GONE);
        }

        // The selection uses the enum ordinal, so the spinner's entries must stay in the same
        // order as the AudioInputType constants that the listener below maps positions 0 and 1 to.
        spinnerAudioInput.setSelection(mAppController.getAppSettings().getAudioInputType().ordinal());
        spinnerAudioInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0 and 1 fall through and leave the stored audio input
                // unchanged.
                switch (position) {
                    case 0:
                        mAppController.getAppSettings().setAudioInputType(AppSettings.AudioInputType.OPENSL);
                        break;
                    case 1:
                        mAppController.getAppSettings().setAudioInputType(AppSettings.AudioInputType.JAVA_AUDIO_INPUT);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the spinner entry that contains the stored codec's name. For example, if both
        // encoders exist the list is ["h264 (padrão)", "h265"], and a stored H265 gives "h265",
        // which matches index 1. If nothing matches, the spinner keeps its default first entry.
        AppSettings.VideoCodec hwEncoderType = mAppController.getAppSettings().getHwEncoderType();
        for (int i = 0; i < encodeCodecNames.size(); i++) {
            if (encodeCodecNames.get(i).toLowerCase().contains(hwEncoderType.name().toLowerCase())) {
                spinnerVideoencoder.setSelection(i);
                break;
            }
        }
        // Reads the label instead of using the position, because the list may hold only h265 at
        // position 0 when no h264 encoder exists.
        spinnerVideoencoder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemSelected = (String) spinnerVideoencoder.getSelectedItem();
                if (itemSelected.toLowerCase().contains("h264"))
                    mAppController.getAppSettings().setHwEncoderType(AppSettings.VideoCodec.H264);
                else if (itemSelected.toLowerCase().contains("h265"))
                    mAppController.getAppSettings().setHwEncoderType(AppSettings.VideoCodec.H265);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Plain users see web chat only in debug builds. The switch uses a click listener, so the
        // setChecked call in onResume updates its look without writing the setting back.
        if (mAppController.getUserRole() == AppController.UserRole.USER && !AppController.DEBUG) {
            btnWebChat.setVisibility(View.GONE);
        } else {
            btnWebChat.setVisibility(View.VISIBLE);
            btnWebChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newValue = btnWebChat.isChecked();
                    mAppController.getAppSettings().setWebchatEnabled(newValue);
                    mAppController.enableWebChat(newValue);
                }
            });
        }


        // The satellite and start-on-boot switches are looked up only on TV, so on other devices
        // these fields stay null. Each change is written straight to AppSettings.
        if (mAppController.getAppSettings().isTv()) {
            btnOptimizeForSat = findViewById(R.id.btn_switch_optimize_for_satellite);
            btnStartOnBoot = findViewById(R.id.btn_switch_start_on_boot);
            if (btnOptimizeForSat != null) {
                btnOptimizeForSat.setVisibility(View.VISIBLE);
                btnOptimizeForSat.setChecked(mAppController.getAppSettings().optimizedForSatelliteNetwork());
            }
            btnOptimizeForSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAppController.getAppSettings().optimizeForSatelliteNetwork(isChecked);
                }
            });
            if (btnStartOnBoot != null) {
                btnStartOnBoot.setVisibility(View.VISIBLE);
                btnStartOnBoot.setChecked(mAppController.getAppSettings().needStartOnBoot());
            }
            btnStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mAppController.getAppSettings().setStartOnBoot(isChecked);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Re-reads the stored flags on every resume so the switches reflect changes made
        // elsewhere. A null from the database means no stored value and unchecks the switch.
        super.onResume();
        Boolean hwDecoderH264 = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_HW_DECODER_H264_KEY);
        Boolean hwDecoderH265 = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_HW_DECODER_H265_KEY);
        Boolean hwEncoder = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_HW_ENCODER_KEY);
        if (hwDecoderH264 != null) {
            btnHwDecoderH264.setChecked(hwDecoderH264.booleanValue());
        } else {
            btnHwDecoderH264.setChecked(false);
        }
        if (hwDecoderH265 != null) {
            btnHwDecoderH265.setChecked(hwDecoderH265.booleanValue());
        } else {
            btnHwDecoderH265.setChecked(false);
        }
        if (hwEncoder != null) {
            btnHwEncoder.setChecked(hwEncoder.booleanValue());
        } else {
            btnHwEncoder.setChecked(false);
        }
        if (mAppController.getAppSettings().isTv()) {
            Boolean camera2Enabled = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_CAMERA_2_KEY);
            if (camera2Enabled != null) {
                btnCamera2.setChecked(camera2Enabled.booleanValue());
            } else {
                btnCamera2.setChecked(false);
            }
            // Applied after the encoder switch is restored, so on TV camera2 is enabled exactly
            // when hardware encoding is checked.
            btnCamera2.setEnabled(btnHwEncoder.isChecked());
        }

        // Re-selected from settings on resume, with the same ordinal-to-position rule used in
        // onCreate.
        spinnerAudioInput.setSelection(mAppController.getAppSettings().getAudioInputType().ordinal());
        btnWebChat.setChecked(mAppController.getAppSettings().isWebchatEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem
                                                 item) {
        int id = item.getItemId();
        // The toolbar's up arrow only closes this screen; it does not navigate to a parent
        // activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
