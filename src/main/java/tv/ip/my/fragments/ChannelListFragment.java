/*
 * Shows a filterable list of channels whose data comes from AppController. When the IS_FAVORITE
 * argument is set, creating the view asks for the favourite list. The host then calls
 * onChannelListLoaded, which copies the controller's list into the full list and filters it again.
 * applyFilter rebuilds the shown list from the full list and picks the empty-state text. The
 * adapter is built over the shown list itself, so refilling that list and notifying is what
 * redraws the rows, while a pull to refresh repeats the request and a tap asks the host activity
 * to enter the row's channel.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.FavoriteChannel;

/**
 * A list of channels; with the argument IS_FAVORITE, the favourite channels (those of the users
 * followed), loaded by AppController. The host filters it and hands it the load result
 * (onChannelListLoaded); a tap opens the channel.
 */
public class ChannelListFragment extends Fragment implements MyMainActivity.MainFragmentsInterface {
    /**
     * Read once in onCreate from the arguments; a missing argument bundle counts as false.
     */
    private boolean mIsFavorite;
    /**
     * mAll holds the channels of the last successful load; mShown is the filtered part that the
     * adapter displays, and it is only cleared and refilled, never replaced.
     */
    private final List<FavoriteChannel> mAll = new ArrayList<>();
    private final List<FavoriteChannel> mShown = new ArrayList<>();
    /**
     * Kept so that a load arriving later is filtered with the text the user already typed.
     */
    private String mFilter = "";
    /**
     * mLoaded stays false until the first answer, which keeps the empty text hidden while loading;
     * mLoadFailed records whether the latest answer was a failure.
     */
    private boolean mLoaded;
    private boolean mLoadFailed;

    private ChannelAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private TextView mTxtEmpty;
    private ProgressBar mProgress;

    /**
     * Registers with the host so it can forward filter text and load results; a host that is not a
     * MyBaseActivity gets no registration.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MyBaseActivity) {
            ((MyBaseActivity) context).onChannelFragmentAttach(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFavorite = getArguments() != null && getArguments().getBoolean("IS_FAVORITE", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        mSwipeContainer = view.findViewById(R.id.swipeContainer);
        mTxtEmpty = view.findViewById(R.id.txt_empty);
        mProgress = view.findViewById(R.id.progress);
        ListView listView = view.findViewById(R.id.listView);

        // The adapter gets mShown itself, so applyFilter's changes reach it through
        // notifyDataSetChanged.
        mAdapter = new ChannelAdapter(getActivity(), mShown);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FavoriteChannel channel = mAdapter.getItem(position);
                // Once the fragment is detached getActivity returns null, instanceof is false and
                // the tap is dropped.
                if (channel != null && getActivity() instanceof MyBaseActivity) {
                    ((MyBaseActivity) getActivity()).requestEnterChannel(channel.getChannel(), null);
                }
            }
        });

        mSwipeContainer.setColorSchemeResources(R.color.accentColor);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });

        // The spinner is hidden only in onChannelListLoaded, so it shows until the first answer
        // arrives.
        mProgress.setVisibility(View.VISIBLE);
        load();
        return view;
    }

    /**
     * Without IS_FAVORITE no request is made here.
     */
    private void load() {
        if (mIsFavorite) {
            AppController.getInstance().requestFavoriteChannelList();
        }
    }

    /**
     * May be called before the view exists, which the null checks further down allow for.
     */
    @Override
    public void onChannelListLoaded(boolean success) {
        mLoaded = true;
        mLoadFailed = !success;
        // On failure the previous channels are kept, so a failed refresh still shows the last good
        // list, and the error text appears only when nothing was ever loaded.
        if (success) {
            mAll.clear();
            mAll.addAll(AppController.getInstance().getFavoriteChannels());
        }
        // mProgress is null before onCreateView, and the swipe container is set in the same step,
        // so one check covers both.
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
            mSwipeContainer.setRefreshing(false);
        }
        // The stored filter is reapplied to the new data; explicit is not read by this
        // implementation.
        applyFilter(mFilter, false);
    }

    /** Keeps the channels whose name, owner nick or owner name holds the text. */
    @Override
    public void applyFilter(CharSequence filter, boolean explicit) {
        // Null counts as no filter; both sides are lowercased with the default locale, so the
        // filter "Ana" keeps a channel whose owner nick is "ana_b".
        mFilter = filter == null ? "" : filter.toString();
        String text = mFilter.toLowerCase(Locale.getDefault());
        mShown.clear();
        for (FavoriteChannel channel : mAll) {
            if (text.isEmpty() || contains(channel.getChannel(), text) || contains(channel.getNick(), text)
                    || contains(channel.getName(), text)) {
                mShown.add(channel);
            }
        }
        // Before the view exists only the lists are updated.
        if (mAdapter == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        // Order matters: nothing loaded after a failure shows the error, an empty full list shows
        // the no-favourites text, and only a non-empty list that the filter empties shows the
        // no-channel-found text.
        if (!mLoaded) {
            mTxtEmpty.setVisibility(View.GONE);
        } else if (mLoadFailed && mAll.isEmpty()) {
            mTxtEmpty.setText(R.string.channel_list_error);
            mTxtEmpty.setVisibility(View.VISIBLE);
        } else if (mAll.isEmpty()) {
            mTxtEmpty.setText(R.string.no_favorite_channels);
            mTxtEmpty.setVisibility(View.VISIBLE);
        } else if (mShown.isEmpty()) {
            mTxtEmpty.setText(R.string.no_channel_found);
            mTxtEmpty.setVisibility(View.VISIBLE);
        } else {
            mTxtEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * A null field never matches, so a channel missing its nick or name can still match on its
     * other fields.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }

    /**
     * Caches a row's views in its tag so a recycled row skips findViewById.
     */
    private static class Holder {
        SimpleDraweeView avatar;
        TextView name;
        TextView channel;
    }

    /** Rows show the owner's name and avatar over the channel name. */
    private static class ChannelAdapter extends ArrayAdapter<FavoriteChannel> {
        ChannelAdapter(Context context, List<FavoriteChannel> channels) {
            super(context, 0, channels);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoriteChannel channel = getItem(position);
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.person_list_row, parent, false);
                holder = new Holder();
                holder.avatar = convertView.findViewById(R.id.listIcon);
                holder.name = convertView.findViewById(R.id.listText);
                holder.channel = convertView.findViewById(R.id.listSubText);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A null or empty owner name falls back to the nick.
            holder.name.setText(channel.getName() != null && !channel.getName().isEmpty() ? channel.getName() : channel.getNick());
            holder.channel.setText(channel.getChannel());
            // The avatar URL is built by the app settings from the owner's nick.
            holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(channel.getNick())));
            return convertView;
        }
    }
}
