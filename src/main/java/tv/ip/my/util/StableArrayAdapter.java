/*
 * Binds ClsMedia items to rows inflated from the given layout, reusing recycled views. Row ids
 * come from each item's getId string, handed out in first-seen order, so a reorder by
 * DynamicListView keeps every item's id. The row of the item that DynamicListView reports as
 * dragged is made invisible, so the hover copy seems lifted out of it.
 */
package tv.ip.my.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.model.ClsMedia;

/**
 * The playlist rows: title, duration and drag handle. An item keeps its row id however the list
 * is reordered, and the row of the item being dragged is left blank.
 */
public class StableArrayAdapter extends ArrayAdapter<ClsMedia> {
    private final int mLayout;
    private final DynamicListView mListView;
    /**
     * Entries are only ever added, so an id string keeps its row id for the adapter's lifetime.
     */
    private final Map<String, Long> mIds = new HashMap<>();

    public StableArrayAdapter(Context context, int layout, List<ClsMedia> items, DynamicListView listView) {
        super(context, layout, items);
        mLayout = layout;
        mListView = listView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        String key = getItem(position).getId();
        Long id = mIds.get(key);
        if (id == null) {
            // The next id is the map's size, giving 0, 1, 2 in the order items are first asked
            // for; items with equal getId share one row id.
            id = (long) mIds.size();
            mIds.put(key, id);
        }
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        }
        ClsMedia media = getItem(position);
        ((TextView) view.findViewById(R.id.txt_title)).setText(media.getTitle());
        ((TextView) view.findViewById(R.id.txt_info)).setText(formatDuration(media.getDuration()));
        // Compared by reference; every other row is set VISIBLE again because a recycled view may
        // be the one blanked for an earlier drag.
        view.setVisibility(media == mListView.getDraggedMedia() ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    /** h:mm:ss from an hour, m:ss below. */
    private static String formatDuration(long seconds) {
        // For example, 3725 seconds gives "1:02:05", and 75 seconds gives "1:15".
        if (seconds >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
