/*
 * Lists stored conversations, reading them from MyDatabaseHelper on each resume, after a delete
 * and on each update call from the host. Every reload fills the full list, then applyFilter
 * rebuilds the shown list that the adapter wraps, and refreshView redraws it and toggles the empty
 * text. The adapter also reads the filter text to highlight the match in each name. Two buttons
 * either broadcast a request for the host's search bar or ask MyConversationListActivity for a
 * user to start a conversation with.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.activities.MyConversationListActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.my.util.ChatUtils;
import tv.ip.platform.NotificationParams;

/**
 * The conversations kept in the database, the most recent first, with each one's last message,
 * time and unread count; a filter keeps those whose name or nick holds its text. A tap opens one,
 * a long press deletes it.
 */
public class ConversationListFragment extends Fragment {
    /**
     * shownConversations is the adapter's backing list; it is cleared and refilled, never
     * replaced, so the adapter keeps seeing it.
     */
    private final List<Conversation> allConversations = new ArrayList<>();
    private final List<Conversation> shownConversations = new ArrayList<>();
    /**
     * Stored trimmed, so " ana " filters as "ana".
     */
    private String filter = "";
    private ConversationAdapter adapter;
    private TextView txtEmpty;

    public ConversationListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        ListView listView = view.findViewById(R.id.list_conversations);
        txtEmpty = view.findViewById(R.id.txt_empty);
        // Built here because its constructor calls getActivity, which is only set while the
        // fragment is attached.
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Conversation conversation = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
                // The extras name the other party, a user or a group, and say which of the two it
                // is.
                intent.putExtra("EXTRA_TARGET_USER", conversation.getTargetUser());
                intent.putExtra("EXTRA_IS_GROUP", conversation.isGroup());
                startActivity(intent);
            }
        });

        // Returning true consumes the long press, so no click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                confirmDelete(adapter.getItem(position));
                return true;
            }
        });

        view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 = the activity shows its search bar
                Intent intent = new Intent("SEARCH_BAR_ACTIONS");
                // Sent through LocalBroadcastManager, so only receivers in this app get it.
                intent.putExtra("EXTRA_ACTION", 1);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
        view.findViewById(R.id.btn_new_conversation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other hosts ignore the button.
                if (getActivity() instanceof MyConversationListActivity) {
                    ((MyConversationListActivity) getActivity()).showUserListToResult();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made while another screen was open.
        loadConversations();
    }

    /** Asks before forgetting a conversation and its messages. */
    private void confirmDelete(final Conversation conversation) {
        // Uses the conversation's name when set, else the target user id.
        String name = conversation.getName() != null ? conversation.getName() : conversation.getTargetUser();
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.chat_delete_conversation)
                .setMessage(getString(R.string.chat_delete_conversation_message, name))
                .setPositiveButton(R.string.chat_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleted by target and group flag, then the list is read again so the row
                        // disappears.
                        MyDatabaseHelper.getInstance().deleteConversation(conversation.getTargetUser(), conversation.isGroup());
                        loadConversations();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Rereads the whole list from the database instead of patching it; the rows keep the order the
     * database returns.
     */
    private void loadConversations() {
        allConversations.clear();
        allConversations.addAll(MyDatabaseHelper.getInstance().getAllConversations());
        applyFilter();
    }

    /**
     * Matching ignores case in the default locale; the target user is read without a null check,
     * so each stored conversation needs one, while a null name simply does not match.
     */
    private void applyFilter() {
        shownConversations.clear();
        String lowerFilter = filter.toLowerCase(Locale.getDefault());
        for (Conversation conversation : allConversations) {
            if (lowerFilter.isEmpty()
                    || conversation.getTargetUser().toLowerCase(Locale.getDefault()).contains(lowerFilter)
                    || (conversation.getName() != null
                    && conversation.getName().toLowerCase(Locale.getDefault()).contains(lowerFilter))) {
                shownConversations.add(conversation);
            }
        }
        refreshView();
    }

    /**
     * The trimmed text is used both for matching and for the highlight in each row.
     */
    public void setFilter(CharSequence text) {
        filter = text == null ? "" : text.toString().trim();
        applyFilter();
    }

    /** A private or group message came: its conversation moves up with it. */
    public void updateConversation(NotificationParams params) {
        // The params are not read: any message triggers a full reload from the database.
        loadConversations();
    }

    /** An ack changed the state of one of my messages. */
    public void updateConversationStatus(NotificationParams params) {
        loadConversations();
    }

    /**
     * Like the other update methods, the arguments are ignored and everything is reloaded.
     */
    public void updateConversationStatus(long messageId, int status, boolean readList) {
        loadConversations();
    }

    /** Draws the rows again (online state). */
    public void refreshView() {
        // Does nothing before the view exists; otherwise redraws the rows, which rereads each
        // user's online state, and shows the empty text when nothing is left to show.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(shownConversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static class Holder {
        SimpleDraweeView avatar;
        TextView name;
        View online;
        TextView lastMessage;
        TextView time;
        TextView unread;
    }

    /**
     * An inner class because it reads the fragment's filter for highlighting and wraps
     * shownConversations.
     */
    private class ConversationAdapter extends ArrayAdapter<Conversation> {
        ConversationAdapter() {
            super(getActivity(), 0, shownConversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A row's views are found once, when it is inflated, and cached in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.conversation_list_row, parent, false);
                holder = new Holder();
                holder.avatar = convertView.findViewById(R.id.img_avatar);
                holder.name = convertView.findViewById(R.id.txt_name);
                holder.online = convertView.findViewById(R.id.img_online);
                holder.lastMessage = convertView.findViewById(R.id.txt_last_message);
                holder.time = convertView.findViewById(R.id.txt_time);
                holder.unread = convertView.findViewById(R.id.txt_unread);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Conversation conversation = getItem(position);
            AppController controller = AppController.getInstance();

            String name = conversation.getName() != null ? conversation.getName() : conversation.getTargetUser();
            // The part of the name matching the current filter is highlighted in the accent
            // colour.
            holder.name.setText(ChatUtils.applyHighlight(name, filter, AppController.getColor(getContext(), R.color.accentColor)));
            // Groups and users have separate avatar URLs, both keyed by the target id.
            holder.avatar.setImageURI(Uri.parse(conversation.isGroup()
                    ? controller.getAppSettings().getGroupAvatarThumbUri(conversation.getTargetUser())
                    : controller.getAppSettings().getUserAvatarThumbUri(conversation.getTargetUser())));
            // Only one-to-one conversations show the online dot.
            holder.online.setVisibility(!conversation.isGroup() && controller.isUserOnline(conversation.getTargetUser())
                    ? View.VISIBLE : View.GONE);

            ChatMessage last = conversation.getLastMessage();
            // An empty conversation shows no preview, one's own message goes into the "you"
            // string, a group message from someone else is prefixed with its sender, as in "bob:
            // hi", and a direct message shows bare.
            if (last == null) {
                holder.lastMessage.setText("");
            } else if (last.isMyMessage()) {
                holder.lastMessage.setText(getContext().getString(R.string.chat_you, lastText(last)));
            } else if (conversation.isGroup() && last.getFrom() != null) {
                holder.lastMessage.setText(last.getFrom() + ": " + lastText(last));
            } else {
                holder.lastMessage.setText(lastText(last));
            }

            long ts = conversation.getTimestamp();
            // Compared by start of day: a message from today shows its time, an older one its
            // date.
            if (AppController.getStartTimeOfDay(ts) == AppController.getStartTimeOfDay(controller.getCurrentTimeMillis())) {
                holder.time.setText(DateFormat.getTimeFormat(getContext()).format(ts));
            } else {
                holder.time.setText(DateFormat.getDateFormat(getContext()).format(ts));
            }

            // Counts above 99 show as 99, so 150 unread gives "99"; zero hides the badge.
            if (conversation.getUnreadCount() > 0) {
                holder.unread.setText(String.valueOf(Math.min(conversation.getUnreadCount(), 99)));
                holder.unread.setVisibility(View.VISIBLE);
            } else {
                holder.unread.setVisibility(View.GONE);
            }
            return convertView;
        }

        private String lastText(ChatMessage message) {
            // An audio message shows a fixed label instead of its text; the stored type is
            // compared with the enum constant's ordinal, so it follows the enum's order, and a
            // null text gives an empty string.
            if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal()) {
                return getContext().getString(R.string.chat_audio);
            }
            return message.getText() == null ? "" : message.getText();
        }
    }
}
