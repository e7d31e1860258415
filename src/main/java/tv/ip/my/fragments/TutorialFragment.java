/*
 * The layout resource id travels in the fragment's arguments bundle: newInstance puts it there and
 * onCreateView reads it back, so a page the framework rebuilds from its arguments shows the same
 * layout.
 */
package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the tutorial: shows the layout it was made with.
 */
public class TutorialFragment extends Fragment {
    private static final String ARG_LAYOUT = "layout";

    public static TutorialFragment newInstance(int layoutResId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be made through newInstance; otherwise getArguments returns null here
        // and inflation fails.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
