/*
 * Pre-checks the radio button that matches the stored notification state and sends the saved
 * choice to the services controller, which replies to the host's response listener. Save sends a
 * delete request for "off" and a set request with a period for every other choice, then closes the
 * panel at once without waiting for the reply. Close only pops the back stack. The host is taken
 * from the attaching activity, so this must run inside an activity that implements the video
 * activity interface.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import tv.ip.my.R;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelData;

/**
 * How often the user hears of the channel's activity: never, at each activity (the default
 * period, -1), at most once an hour or once a day (periods in minutes). The services server keeps
 * the choice; its answer goes to the channel screen, which reads the channel's profile again.
 */
public class SelectChannelActivityPeriodFragment extends Fragment {
    private VideoActivityInterface host;

    public static SelectChannelActivityPeriodFragment newInstance() {
        return new SelectChannelActivityPeriodFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the activity does not implement the interface; the
        // host is needed later for the save request's response listener.
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_channel_activity_period, container, false);
        final RadioGroup group = view.findViewById(R.id.group_period);
        ChannelData data = AppController.getInstance().getChannelData();
        // Disabled notifications win over any stored period, and any period other than 60 or 1440,
        // such as -1, shows as "every activity".
        if (!data.isNotificationEnabled()) {
            group.check(R.id.radio_period_off);
        } else if (data.getNotificationPeriod() == 60) {
            group.check(R.id.radio_period_hour);
        } else if (data.getNotificationPeriod() == 1440) {
            group.check(R.id.radio_period_day);
        } else {
            group.check(R.id.radio_period_every);
        }
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController app = AppController.getInstance();
                int checked = group.getCheckedRadioButtonId();
                if (checked == R.id.radio_period_off) {
                    // Turning notifications off deletes the setting instead of sending a period.
                    app.getMyServicesController().deleteChannelActivity(app.getChannel(), host.getResponseListener());
                } else {
                    // Example: the hour radio gives 60, the day radio 1440, and any other checked
                    // id, including the "every" radio, gives -1.
                    int period = checked == R.id.radio_period_hour ? 60 : checked == R.id.radio_period_day ? 1440 : -1;
                    app.getMyServicesController().setChannelActivity(app.getChannel(), period, host.getResponseListener());
                }
                // The panel closes right after sending; the server's answer reaches the host's
                // listener, not this fragment.
                getFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.btn_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
