/*
 * Shows invites read from MyDatabaseHelper, reloaded on each resume, on a filter change and after
 * each action on an invite. matches keeps the invites of the chosen FilterType, and the adapter
 * wraps the shown list. A row tap leads to openInvite and each row's buttons lead to accept or
 * refuse; each of these first marks the invite read in the database and then reloads. Accepting
 * stores the invite's password in preferences, sets up audio and camera for a call and asks the
 * host to enter the channel.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Invite;

/**
 * The notifications (invites): calls, live broadcasts and new followers, the newest first, by the
 * chosen filter. A live broadcast's row enters its channel; the others open the profile. A call or
 * live invite not answered yet is accepted (its channel is entered) or refused.
 */
public class NotificationListFragment extends Fragment {

    /**
     * ALL keeps every invite; CALL covers both audio and video calls.
     */
    public enum FilterType {ALL, CALL, LIVE, FRIEND}

    /**
     * The adapter's backing list, cleared and refilled on each load.
     */
    private final List<Invite> shownInvites = new ArrayList<>();
    private FilterType filterType = FilterType.ALL;
    private InviteAdapter adapter;
    private TextView txtEmpty;

    public NotificationListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        ListView listView = view.findViewById(R.id.list_notifications);
        txtEmpty = view.findViewById(R.id.txt_empty);
        adapter = new InviteAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openInvite(adapter.getItem(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadInvites();
    }

    /**
     * May be called before the view exists; the type is kept and applied on the next load, such as
     * the one in onResume.
     */
    public void applyFilter(FilterType type) {
        filterType = type;
        loadInvites();
    }

    private boolean matches(Invite invite) {
        switch (filterType) {
            case CALL:
                return invite.getType() == Invite.TYPE_AUDIO_CALL || invite.getType() == Invite.TYPE_VIDEO_CALL;
            case LIVE:
                return invite.getType() == Invite.TYPE_LIVE;
            case FRIEND:
                return invite.getType() == Invite.TYPE_FRIEND;
            default:
                return true;
        }
    }

    private void loadInvites() {
        // Without a view there is nothing to fill, so the call returns before reading the
        // database.
        if (adapter == null) {
            return;
        }
        shownInvites.clear();
        for (Invite invite : MyDatabaseHelper.getInstance().getAllInvites()) {
            if (matches(invite)) {
                shownInvites.add(invite);
            }
        }
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shownInvites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openInvite(Invite invite) {
        // A live invite with a non-empty channel is accepted straight away; one without a channel
        // falls through to the profile like the other types.
        if (invite.getType() == Invite.TYPE_LIVE && invite.getChannel() != null && !invite.getChannel().isEmpty()) {
            accept(invite);
            return;
        }
        // Marked read first so the row loses its bold text on the reload below.
        MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), Invite.STATUS_READ);
        // Opening a profile needs a source and the notifications activity; elsewhere only the read
        // state changes.
        if (invite.getSource() != null && getActivity() instanceof MyNotificationListActivity) {
            ((MyNotificationListActivity) getActivity()).showProfile(invite.getSource());
        }
        loadInvites();
    }

    private static boolean isCall(Invite invite) {
        return invite.getType() == Invite.TYPE_AUDIO_CALL || invite.getType() == Invite.TYPE_VIDEO_CALL;
    }

    /** Enters the invite's channel (a call with or without video, or a live broadcast). */
    private void accept(Invite invite) {
        // Marked read before entering, so the accept and refuse buttons are gone on the next load.
        MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), Invite.STATUS_READ);
        // The channel's password goes where the channel screen reads it.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("last_password", invite.getPassword());
        editor.apply();
        // For a call both flags follow its type: a video call turns the camera on and audio-only
        // off, an audio call does the opposite, and a live invite leaves both as they were.
        if (isCall(invite)) {
            AppController.getInstance().setCameraEnabled(invite.getType() == Invite.TYPE_VIDEO_CALL);
            AppController.getInstance().setAudioOnly(invite.getType() == Invite.TYPE_AUDIO_CALL);
        }
        ((MyBaseActivity) getActivity()).requestEnterChannel(invite.getChannel(), invite.getTopic());
        // Reloaded after the enter request so the row shows as read.
        loadInvites();
    }

    /** Answers no: a caller hears that the user is busy. */
    private void refuse(Invite invite) {
        // A refused live invite is only marked read; for a call the source is also sent a reject
        // message.
        MyDatabaseHelper.getInstance().setInviteStatus(invite.getId(), Invite.STATUS_READ);
        if (isCall(invite)) {
            AppController.getInstance().sendRejectCallMessage(invite.getSource());
        }
        loadInvites();
    }

    /**
     * Caches a row's views in its tag so a recycled row skips findViewById.
     */
    private static class Holder {
        SimpleDraweeView avatar;
        TextView type;
        TextView text;
        TextView time;
        View actions;
        View accept;
        View refuse;
    }

    private class InviteAdapter extends ArrayAdapter<Invite> {
        InviteAdapter(Context context) {
            super(context, 0, shownInvites);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_row, parent, false);
                holder = new Holder();
                holder.avatar = convertView.findViewById(R.id.img_avatar);
                holder.type = convertView.findViewById(R.id.txt_type);
                holder.text = convertView.findViewById(R.id.txt_text);
                holder.time = convertView.findViewById(R.id.txt_time);
                holder.actions = convertView.findViewById(R.id.actions);
                holder.accept = convertView.findViewById(R.id.btn_accept);
                holder.refuse = convertView.findViewById(R.id.btn_refuse);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Invite invite = getItem(position);
            // Falls back from source name to source id to an empty string, so the formatted texts
            // never show "null".
            String who = invite.getSourceName() != null ? invite.getSourceName() : invite.getSource();
            if (who == null) {
                who = "";
            }
            holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(invite.getSource())));

            // Any type other than the two call types and live is shown as a new follower.
            switch (invite.getType()) {
                case Invite.TYPE_AUDIO_CALL:
                case Invite.TYPE_VIDEO_CALL:
                    holder.type.setText(R.string.notification_type_call);
                    holder.type.setBackgroundResource(R.drawable.notification_type_call);
                    // A missed call has its own text whatever its type.
                    if (invite.getStatus() == Invite.STATUS_MISSED) {
                        holder.text.setText(getContext().getString(R.string.notification_missed_call_text, who));
                    } else if (invite.getType() == Invite.TYPE_VIDEO_CALL) {
                        holder.text.setText(getContext().getString(R.string.notification_video_call_text, who));
                    } else {
                        holder.text.setText(getContext().getString(R.string.notification_audio_call_text, who));
                    }
                    break;
                case Invite.TYPE_LIVE:
                    holder.type.setText(R.string.notification_type_live);
                    holder.type.setBackgroundResource(R.drawable.notification_type_live);
                    String text = getContext().getString(R.string.notification_live_text, who);
                    // A live invite with a topic gets it appended after a colon.
                    if (invite.getTopic() != null && !invite.getTopic().isEmpty()) {
                        text = text + ": " + invite.getTopic();
                    }
                    holder.text.setText(text);
                    break;
                default:
                    holder.type.setText(R.string.notification_type_friend);
                    holder.type.setBackgroundResource(R.drawable.notification_type_friend);
                    holder.text.setText(getContext().getString(R.string.notification_friend_text, who));
                    break;
            }
            // Not yet opened: bold.
            holder.text.setTypeface(null, invite.getStatus() == Invite.STATUS_READ ? Typeface.NORMAL : Typeface.BOLD);
            // Shows both date and time in the device's formats.
            holder.time.setText(DateFormat.getDateFormat(getContext()).format(invite.getTimestamp()) + " "
                    + DateFormat.getTimeFormat(getContext()).format(invite.getTimestamp()));
            // A call or live invite not answered yet (nor missed) can be accepted or refused.
            boolean open = (isCall(invite) || invite.getType() == Invite.TYPE_LIVE)
                    && (invite.getStatus() == Invite.STATUS_NEW || invite.getStatus() == Invite.STATUS_VIEWED);
            // Once accepted or refused the status is READ, which hides the buttons on the reload.
            holder.actions.setVisibility(open ? View.VISIBLE : View.GONE);
            // Listeners are set on every bind because a recycled row must act on the invite it
            // shows now, held in the final local.
            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept(invite);
                }
            });
            holder.refuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refuse(invite);
                }
            });
            return convertView;
        }
    }
}
