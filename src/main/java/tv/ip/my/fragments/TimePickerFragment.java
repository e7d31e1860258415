/*
 * Fills two pickers with the stored tribune length, split into minutes and seconds, and on save
 * writes their total in seconds back through the app controller, then closes the panel. Close
 * leaves the stored length unchanged.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelData;

/** The length of a tribune turn (minutes and seconds). */
public class TimePickerFragment extends Fragment {

    public static TimePickerFragment newInstance() {
        return new TimePickerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        final NumberPicker pickerMinutes = view.findViewById(R.id.picker_minutes);
        final NumberPicker pickerSeconds = view.findViewById(R.id.picker_seconds);
        // Both pickers run 0 to 59, so the longest length that can be saved is 59*60+59 = 3599
        // seconds.
        pickerMinutes.setMinValue(0);
        pickerMinutes.setMaxValue(59);
        pickerSeconds.setMinValue(0);
        pickerSeconds.setMaxValue(59);
        final ChannelData data = AppController.getInstance().getChannelData();
        // Example: a stored length of 125 seconds gives 125/60 = 2, and 2 % 60 = 2 minutes.
        pickerMinutes.setValue(data.getTribuneDuration() / 60 % 60);
        // For the same 125 seconds, 125 % 60 = 5 seconds.
        pickerSeconds.setValue(data.getTribuneDuration() % 60);
        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: 2 minutes and 5 seconds give 2*60+5 = 125 seconds.
                int seconds = pickerMinutes.getValue() * 60 + pickerSeconds.getValue();
                // Passes the enabled flag as read when the view was made, so only the length is
                // meant to change.
                AppController.getInstance().setTribune(data.isTribuneEnabled(), seconds);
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
