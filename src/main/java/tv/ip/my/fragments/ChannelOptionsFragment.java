/*
 * Builds the channel options screen and wires each button either to the host activity or to
 * AppController. Flipping a mode or tribune switch sends a request to AppController. The switches
 * are only set to the channel's state by updateSwitches, which this fragment calls once after
 * creating its view and which the host can call whenever channel data or the user's role changes.
 * A shared updating flag tells the switch listeners whether a change came from the user or from
 * updateSwitches. The fragment registers with the host only after its views exist.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.activities.MyReportActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.model.ChannelData;

/**
 * The channel's options (third tab): audio and video, the channel's notifications, the desktop
 * login, reporting someone else's channel, and for the owner or an operator the topic, welcome
 * message, banner, bans, the channel's modes and the tribune. The switches show what the server
 * answered: a change is only asked for.
 */
public class ChannelOptionsFragment extends Fragment implements MyVideoActivity.ChannelOptionsInterface {
    /**
     * Set in onAttach by casting the context, so the hosting activity must implement
     * VideoActivityInterface or attaching throws ClassCastException.
     */
    private VideoActivityInterface host;
    /**
     * Holds the owner and operator controls and is also the view whose post queues updateSwitches'
     * work; null means the view has not been created yet.
     */
    private View ownerOptions;
    private TextView txtNotifications;
    private TextView txtHeadset;
    private TextView txtTribuneTime;
    private Switch switchTribune;
    private View btnReport;
    /** The switches of the channel's modes, and the mode letter each one sets. */
    private final int[] modeSwitchIds = {R.id.switch_moderated, R.id.switch_participation, R.id.switch_self_voice,
            R.id.switch_text_only};
    /**
     * Parallel to modeSwitchIds: index i of each array belongs to the same switch, so both must
     * keep the same order and length, and the modes array in updateSwitches follows that order
     * too.
     */
    private final String[] modeLetters = {ChannelData.MODERATED, ChannelData.MOBILE, ChannelData.SELFVOICE,
            ChannelData.TEXTONLY};
    /**
     * Filled in onCreateView from modeSwitchIds.
     */
    private final Switch[] modeSwitches = new Switch[modeSwitchIds.length];
    /** Set while the switches are set from the channel's data, which asks for nothing. */
    private boolean updating;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_options, container, false);
        ownerOptions = view.findViewById(R.id.owner_options);
        txtNotifications = view.findViewById(R.id.txt_notifications);
        txtHeadset = view.findViewById(R.id.txt_headset);
        txtTribuneTime = view.findViewById(R.id.txt_tribune_time);
        switchTribune = view.findViewById(R.id.switch_tribune);
        btnReport = view.findViewById(R.id.btn_report);

        // One listener for all the buttons, dispatching on the clicked view's id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_av_settings) {
                    host.showAVSettings();
                } else if (id == R.id.btn_notifications) {
                    host.showSelectActivityPeriodFragment();
                } else if (id == R.id.btn_option_edit_topic) {
                    host.editTopic();
                } else if (id == R.id.btn_welcome_message) {
                    host.showWelcomeMessageSetupFragment();
                } else if (id == R.id.btn_banner) {
                    host.showBannerSetupFragment();
                } else if (id == R.id.btn_ban_list) {
                    host.showBanListFragment();
                } else if (id == R.id.btn_tribune_time) {
                    host.showDatePicker();
                } else if (id == R.id.btn_desktop_login) {
                    AppController.getInstance().requestDesktopLogin();
                } else if (id == R.id.btn_report) {
                    startActivity(new Intent(getActivity(), MyReportActivity.class));
                }
            }
        };
        // Each id must exist in the layout, because findViewById's result is used without a check.
        int[] buttons = {R.id.btn_av_settings, R.id.btn_notifications, R.id.btn_option_edit_topic,
                R.id.btn_welcome_message, R.id.btn_banner, R.id.btn_ban_list, R.id.btn_tribune_time,
                R.id.btn_desktop_login, R.id.btn_report};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(click);
        }
        // Flipping the tribune keeps the duration the channel already has; the duration itself is
        // chosen through the date picker button.
        switchTribune.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updating) {
                    ChannelData data = AppController.getInstance().getChannelData();
                    AppController.getInstance().setTribune(isChecked, data.getTribuneDuration());
                }
            }
        });
        for (int i = 0; i < modeSwitchIds.length; i++) {
            // Copied into a final local so each listener keeps its own letter.
            final String letter = modeLetters[i];
            modeSwitches[i] = view.findViewById(modeSwitchIds[i]);
            modeSwitches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!updating) {
                        // self voice takes the seconds a user may transmit: here, with no limit
                        boolean selfVoice = isChecked && letter.equals(ChannelData.SELFVOICE);
                        // The request is "+" or "-" followed by the letter, for example "+" and
                        // the moderated letter when moderated is switched on; only switching self
                        // voice on sends an argument.
                        AppController.getInstance().setChannelMode((isChecked ? "+" : "-") + letter,
                                selfVoice ? String.valueOf(AppSettings.CHANNEL_SELFVOICE_INFINITE) : null);
                    }
                }
            });
        }
        // Shows the current state at once; the work is posted, so it runs after this view has been
        // returned.
        updateSwitches();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered only once the view exists, so the host's calls find the views already in
        // place.
        host.onChannelOptionsFragmentAttach(this);
    }

    // MyVideoActivity.ChannelOptionsInterface

    /** Shows the options as the channel's data and the user's role now are. */
    @Override
    public void updateSwitches() {
        // Before onCreateView there is nothing to update.
        if (ownerOptions == null) {
            return;
        }
        // Queued on the UI thread, so the views are touched there whichever thread calls this.
        ownerOptions.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been removed before the queued work runs, and periodText's
                // getString needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                AppController app = AppController.getInstance();
                ChannelData data = app.getChannelData();
                // The owner or an operator sees the management options; only a channel that is not
                // one's own can be reported.
                ownerOptions.setVisibility(app.isMyChannelOrCall() || app.isIAmOperator() ? View.VISIBLE : View.GONE);
                btnReport.setVisibility(app.isMyChannelOrCall() ? View.GONE : View.VISIBLE);
                txtNotifications.setText(periodText(data.isNotificationEnabled(), data.getNotificationPeriod()));
                boolean[] modes = {data.isModeratedEnabled(), data.isMobileEnabled(), data.isSelfVoiceEnabled(),
                        data.isTextOnlyEnabled()};
                // setChecked fires the change listeners; with updating set they skip their
                // requests, so showing the server's state sends nothing back.
                updating = true;
                for (int i = 0; i < modeSwitches.length; i++) {
                    modeSwitches[i].setChecked(modes[i]);
                }
                switchTribune.setChecked(data.isTribuneEnabled());
                updating = false;
                // Splits seconds into minutes and seconds, for example 125 gives "2:05";
                // Locale.ENGLISH keeps the digits Western whatever the device's locale.
                int seconds = data.getTribuneDuration();
                txtTribuneTime.setText(String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60));
            }
        });
    }

    /** state: a headset is in, or the phone is held to the ear. */
    @Override
    public void onHeadsetPlugged(boolean state) {
        // Ignored until the view exists.
        if (txtHeadset != null) {
            txtHeadset.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    /** The options hold no transmission-profile spinner; the engine picks the profile. */
    @Override
    public void setSelectionTxSpinner(int index) {
    }

    /**
     * Off when disabled, 60 minutes gives the hourly label, 1440 the daily one, and any other
     * value, 0 included, the generic label.
     */
    private String periodText(boolean enabled, int periodMinutes) {
        if (!enabled) {
            return getString(R.string.period_off);
        } else if (periodMinutes == 60) {
            return getString(R.string.period_hour);
        } else if (periodMinutes == 1440) {
            return getString(R.string.period_day);
        }
        return getString(R.string.period_every);
    }
}
