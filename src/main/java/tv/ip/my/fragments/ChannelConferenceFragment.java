/*
 * Builds one flat list of rows from three user lists: transmitting users, speak requests and
 * participants. Each non-empty list gets a header row, and empty ones are left out. The host
 * activity calls updateUserView with fresh lists; the rows are built from copies and swapped in on
 * the UI thread. A tap acts by row type and by the viewer's rights from AppController: it switches
 * the received stream, allows a request, or opens a menu with profile, private message and kick.
 * The fragment registers with the host in onViewCreated and asks it for the current received media
 * id when rendering.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelUser;

/**
 * The channel's people (second tab): who is transmitting (a tap shows that stream), who asks to
 * speak (the owner or an operator lets them), and everyone present (profile, private message,
 * and a kick for the owner or an operator).
 */
public class ChannelConferenceFragment extends Fragment implements MyVideoActivity.ChannelConferenceInterface {
    /**
     * Row types. Header rows cannot be clicked and are drawn bold on the toolbar color.
     */
    private static final int ROW_HEADER = 0;
    private static final int ROW_MEDIA = 1;
    private static final int ROW_REQUEST = 2;
    private static final int ROW_USER = 3;

    /**
     * A header row has only a title, and every other row has only a user.
     */
    private static class Row {
        final int type;
        final ChannelUser user;
        final String title;

        Row(int type, ChannelUser user, String title) {
            this.type = type;
            this.user = user;
            this.title = title;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private VideoActivityInterface host;
    private ArrayAdapter<Row> adapter;
    private ListView listView;
    /**
     * When set, transmitting rows also show their media id in brackets.
     */
    private boolean showMediaId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_conference, container, false);
        listView = view.findViewById(R.id.list_users);
        listView.setEmptyView(view.findViewById(R.id.txt_no_users));
        adapter = new ArrayAdapter<Row>(getContext(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Row item = getItem(position);
                row.setText(rowText(item));
                // Convert views are reused, so typeface and background are set for every row, not
                // only for headers.
                row.setTypeface(null, item.type == ROW_HEADER ? Typeface.BOLD : Typeface.NORMAL);
                row.setBackgroundColor(item.type == ROW_HEADER
                        ? ContextCompat.getColor(getContext(), R.color.tool_bar_button_color) : 0);
                return row;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disabling headers keeps their taps from reaching onRowClick, which needs
                // row.user.
                return getItem(position).type != ROW_HEADER;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onRowClick(rows.get(position));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host.onChannelConferenceFragmentAttach(this);
    }

    /**
     * Example: a video sender named "u1", watched, with media ids shown, gives "u1 - video [12] -
     * watching". The labels come from string resources.
     */
    private String rowText(Row row) {
        AppController app = AppController.getInstance();
        if (row.type == ROW_HEADER) {
            return row.title;
        }
        ChannelUser user = row.user;
        StringBuilder text = new StringBuilder(displayName(user));
        if (row.type == ROW_MEDIA) {
            text.append(" - ").append(getString(user.isMediaVoice() ? R.string.conference_voice : R.string.conference_video));
            if (showMediaId) {
                text.append(" [").append(user.getMediaId()).append("]");
            }
            // A media id of 0 never counts as watched, even when the host's current id is 0.
            if (user.getMediaId() != 0 && user.getMediaId() == host.getCurrentMediaId()) {
                text.append(" - ").append(getString(R.string.conference_watching));
            }
        } else if (row.type == ROW_REQUEST) {
            text.append(" - ").append(getString(R.string.conference_asks_to_speak));
        } else {
            // Owner takes precedence over operator, so at most one tag is shown.
            if (app.isOwner(user.getNickname())) {
                text.append(" (").append(getString(R.string.conference_owner)).append(")");
            } else if (app.isOperator(user.getNickname())) {
                text.append(" (").append(getString(R.string.conference_operator)).append(")");
            }
            // An unread private message takes precedence over an existing conversation.
            if (user.hasUnreadPrivateMessage()) {
                text.append(" - ").append(getString(R.string.conference_new_message));
            } else if (user.hasPrivateMessage()) {
                text.append(" - ").append(getString(R.string.conference_conversation));
            }
        }
        return text.toString();
    }

    private void onRowClick(final Row row) {
        final AppController app = AppController.getInstance();
        final String nick = row.user.getNickname();
        // The own nick is compared ignoring case.
        boolean isMe = nick.equalsIgnoreCase(app.getAppSettings().getUserInfo().getNick());
        // The channel or call owner and operators may allow requests and kick.
        boolean canManage = app.isMyChannelOrCall() || app.isIAmOperator();
        if (row.type == ROW_MEDIA) {
            // The own stream shows as the camera preview (media -1).
            if (isMe) {
                host.setMediaIdRx(-1);
            } else {
                // The stream is requested from the controller, and the host switches its view to
                // it.
                app.requestMediaIdRx(row.user.getMediaId());
                host.setMediaIdRx(row.user.getMediaId());
            }
        } else if (row.type == ROW_REQUEST && canManage) {
            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.conference_allow_speak, displayName(row.user)))
                    .setPositiveButton(R.string.conference_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.setMediaTx(nick, true, !app.hasMediaVoiceUser());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else if (!isMe) {
            // The owner can never be kicked, even by an operator. Kick is the third entry, so
            // which 2 means kick.
            final boolean canKick = canManage && !app.isOwner(nick);
            String[] options = canKick
                    ? new String[]{getString(R.string.conference_profile), getString(R.string.conference_private_message), getString(R.string.conference_kick)}
                    : new String[]{getString(R.string.conference_profile), getString(R.string.conference_private_message)};
            new AlertDialog.Builder(getContext())
                    .setTitle(displayName(row.user))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                host.showProfile(nick);
                            } else if (which == 1) {
                                host.showPrivateMessage(nick, false);
                            } else {
                                host.requestKick(nick, nick);
                            }
                        }
                    })
                    .show();
        }
    }

    private static String displayName(ChannelUser user) {
        // Falls back to the nickname when the name is null or empty.
        return user.getName() != null && !user.getName().isEmpty() ? user.getName() : user.getNickname();
    }

    /**
     * Copies while holding the list's own lock, so a writer that also synchronizes on the list
     * cannot change it during the copy.
     */
    private static List<ChannelUser> copy(List<ChannelUser> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    // MyVideoActivity.ChannelConferenceInterface

    /** May come from any thread: the lists are copied here and shown on the UI thread. */
    @Override
    public void updateUserView(List<ChannelUser> mediaUserList, List<ChannelUser> mediaRequestList, List<ChannelUser> userList) {
        final List<Row> newRows = new ArrayList<>();
        List<ChannelUser> media = copy(mediaUserList);
        List<ChannelUser> requests = copy(mediaRequestList);
        List<ChannelUser> users = copy(userList);
        // Before the first view is created, the copies are made and then dropped.
        if (listView == null) {
            return;
        }
        if (!media.isEmpty()) {
            newRows.add(new Row(ROW_HEADER, null, getString(R.string.conference_transmitting)));
            for (ChannelUser user : media) {
                newRows.add(new Row(ROW_MEDIA, user, null));
            }
        }
        if (!requests.isEmpty()) {
            newRows.add(new Row(ROW_HEADER, null, getString(R.string.conference_requests)));
            for (ChannelUser user : requests) {
                newRows.add(new Row(ROW_REQUEST, user, null));
            }
        }
        if (!users.isEmpty()) {
            // The participants header gets the user count as a format argument.
            newRows.add(new Row(ROW_HEADER, null, getString(R.string.conference_participants, users.size())));
            for (ChannelUser user : users) {
                newRows.add(new Row(ROW_USER, user, null));
            }
        }
        // Rows are built on the calling thread; the shared rows list is only changed here, on the
        // UI thread.
        listView.post(new Runnable() {
            @Override
            public void run() {
                rows.clear();
                rows.addAll(newRows);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void showMediaId(boolean show) {
        // Only redraws the rows; the rows themselves do not change.
        showMediaId = show;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
