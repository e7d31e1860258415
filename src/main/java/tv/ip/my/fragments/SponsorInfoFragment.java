/*
 * Shows a sponsor status panel for one of three states taken from its arguments: exemption enabled
 * and trusted, enabled but untrusted (a warning naming the operator), or disabled. newInstance
 * packs the values into the arguments bundle, onCreate reads them back, and onCreateView picks the
 * icon and text and may start a self-close timer. The close button and the timer both end in
 * close(), which cancels the timer and asks the hosting MyBaseActivity to close the panel. The
 * timer runnable is shared between onCreateView, close and onDestroyView, so each can cancel what
 * the view posted.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.controller.AppController;

public class SponsorInfoFragment extends Fragment {
    private static final String TAG = "SponsorInfoFragment";

    /**
     * Filled only from the arguments bundle in onCreate; onCreateView then reads these three
     * fields to choose the display state.
     */
    private boolean enabled;
    private boolean trustable;
    private String operator;

    /**
     * The values travel in the arguments bundle, which the framework keeps when it recreates the
     * fragment. The keys must match the ones read in onCreate.
     */
    public static SponsorInfoFragment newInstance(boolean enabled, boolean trustable, String operator) {
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "newInstance");
        SponsorInfoFragment fragment = new SponsorInfoFragment();
        Bundle args = new Bundle();
        args.putString("operator", operator);
        args.putBoolean("enabled", enabled);
        args.putBoolean("trustable", trustable);
        fragment.setArguments(args);
        return fragment;
    }

    private AppController mAppController;

    private TextView txtMessage;
    private ImageView iconActive;
    private ImageView iconActiveAlert;
    private ImageView iconInactive;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so the
     * delayed close runs on that thread.
     */
    private Handler timerHandler = new Handler();
    private Runnable timerRunnable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "onCreate");
        // Missing arguments fall back to an empty operator and false flags, which selects the
        // disabled state.
        operator = getArguments().getString("operator", "");
        enabled = getArguments().getBoolean("enabled", false);
        trustable = getArguments().getBoolean("trustable", false);
        mAppController = AppController.getInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The self-close timer goes with the view that posted it.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_sponsor_info, container, false);

        txtMessage = view.findViewById(R.id.txt_message);
        ImageButton btnClose = view.findViewById(R.id.btn_close);
        View frameView = view.findViewById(R.id.frame_view);
        iconActive = view.findViewById(R.id.icon_active);
        iconActiveAlert = view.findViewById(R.id.icon_active_alert);
        iconInactive = view.findViewById(R.id.icon_inactive);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Example: enabled true and trustable false shows the alert icon and the warning text,
        // with the operator upper-cased, so "abc" appears as "ABC".
        if (enabled) {
            if (trustable) {
                iconActive.setVisibility(View.VISIBLE);
                txtMessage.setText("Isenção de internet: ATIVADA");
            } else {
                iconActiveAlert.setVisibility(View.VISIBLE);
                txtMessage.setText("ATENÇÃO! Para garantir que a isenção de internet seja ativada, verifique se o SIM 1 (operadora " + operator.toUpperCase() + ") está configurado para dados móveis. Caso não esteja, tarifas de dados são aplicáveis.");
            }
        } else {
            iconInactive.setVisibility(View.VISIBLE);
            txtMessage.setText("Isenção de internet: DESATIVADA. Tarifas de dados são aplicáveis.");
        }

        // A new runnable is made on each view creation, so removeCallbacks in onDestroyView and
        // close always target the one this view may have posted.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                close();
            }
        };

        // The warning state stays until the user closes it; the others close themselves
        if (trustable || !enabled) {
            // 12000 ms, so the trusted and disabled states disappear after 12 seconds unless
            // closed earlier.
            timerHandler.postDelayed(timerRunnable, 12000);
        }

        return view;
    }

    public void close() {
        if (AppController.DEBUG) Log.d("SPONSORDIALOGLOG", "close");
        // Removing the pending runnable first keeps a button close from being followed by a second
        // close from the timer.
        timerHandler.removeCallbacks(timerRunnable);
        try {
            // After the fragment is detached there is no activity. A host that is not a
            // MyBaseActivity fails the cast, and that failure is only printed.
            if (getActivity() != null) {
                ((MyBaseActivity) getActivity()).closeSponsorInfo(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
