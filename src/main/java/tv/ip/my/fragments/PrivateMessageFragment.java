/*
 * Shows one conversation, with a user or, when isGroup is set, with a group, built from messages
 * kept in the local database. The user can send text, select messages to copy them, open the
 * per-member status of a single own group message, and play audio attachments. The in-memory list
 * is reloaded from the database on resume and whenever a matching notification or finished audio
 * download arrives, while sent messages are appended directly. Delivery states change only through
 * updateStatus, which never moves one back. Between onResume and onPause the fragment registers
 * its target as AppController's current chatting user, unless it sits inside a channel screen.
 * Playback keeps one AudioPlayer at a time, with transient audio focus requested on play and
 * abandoned on stop or pause.
 */
package tv.ip.my.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tv.ip.my.R;
import tv.ip.my.activities.MyGroupMessageStatusActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.util.AudioPlayer;
import tv.ip.platform.NotificationParams;

/**
 * A private conversation with a user, or a group's: its kept messages, each with its delivery
 * state, and a line to write and send. Received messages become read while it is on screen.
 */
public class PrivateMessageFragment extends Fragment implements IChatFragment, AudioPlayer.AudioPlayerInterface {
    /**
     * Argument keys written by newInstance and read back in onCreate and onCreateView.
     */
    private static final String ARG_TARGET = "target";
    private static final String ARG_IS_GROUP = "is_group";
    private static final String ARG_DRAFT = "draft";

    private String target;
    private boolean isGroup;
    /**
     * When true, this fragment neither sets nor clears the current chatting user, and openChannel
     * does nothing.
     */
    private boolean insideChannel;
    /**
     * Read only in onCreate, so the name is stored only if setUserName runs before the fragment is
     * created.
     */
    private String userName;

    private ListView listView;
    private TextView txtEmpty;
    private EditText txtMessage;
    private View selectionBar;
    private TextView txtSelection;
    private View btnStatus;
    /**
     * Messages in database order; adapter positions index straight into this list.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Selection is kept by seq rather than position, so a reload does not clear it.
     */
    private final Set<Long> selectedSeqs = new LinkedHashSet<>();
    private MessageAdapter adapter;

    private AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * The only live player; onStopMediaPlayer sets it back to null when playback ends.
     */
    private AudioPlayer currentAudioPlayer;

    /** A conversation with the user of that nick. */
    public static PrivateMessageFragment newInstance(String nick) {
        // A private conversation, with no draft.
        return newInstance(nick, false, null);
    }

    /** A conversation with target, a nick or (isGroup) a group id; draft is put in the writing line. */
    public static PrivateMessageFragment newInstance(String target, boolean isGroup, String draft) {
        PrivateMessageFragment fragment = new PrivateMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TARGET, target);
        args.putBoolean(ARG_IS_GROUP, isGroup);
        args.putString(ARG_DRAFT, draft);
        fragment.setArguments(args);
        return fragment;
    }

    /** The name shown for the other user; kept as the conversation's name. */
    public void setUserName(String name) {
        userName = name;
    }

    /** Shown inside a channel's screen, which then keeps the chatting user itself. */
    public void setInsideChannel(boolean insideChannel) {
        this.insideChannel = insideChannel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments that newInstance sets.
        target = getArguments().getString(ARG_TARGET);
        isGroup = getArguments().getBoolean(ARG_IS_GROUP, false);
        // The conversation name is stored only when both the target and a name set before creation
        // are present.
        if (userName != null && target != null) {
            MyDatabaseHelper.getInstance().setConversationName(target, isGroup, userName);
        }
        // The activity is attached by onCreate, so the system service can be fetched here.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_private_message, container, false);
        listView = view.findViewById(R.id.list_messages);
        txtEmpty = view.findViewById(R.id.txt_empty);
        txtMessage = view.findViewById(R.id.txt_message);
        selectionBar = view.findViewById(R.id.selection_bar);
        txtSelection = view.findViewById(R.id.txt_selection);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);

        String draft = getArguments().getString(ARG_DRAFT);
        // The draft is written only on first creation, so a recreated fragment keeps the text the
        // EditText restored.
        if (draft != null && savedInstanceState == null) {
            txtMessage.setText(draft);
            txtMessage.setSelection(draft.length());
        }

        Button btnSend = view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        view.findViewById(R.id.btn_copy_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelection();
            }
        });
        btnStatus = view.findViewById(R.id.btn_status_selection);
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupMessageStatus();
            }
        });
        view.findViewById(R.id.btn_cancel_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inside a channel, the channel screen keeps the chatting user itself.
        if (!insideChannel) {
            AppController.getInstance().setCurrentChattingUser(target);
        }
        loadMessages();
        // Marked read after the reload, so the messages now on screen count as seen.
        AppController.getInstance().markConversationRead(target, isGroup);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the chatting user only if it still names this target (ignoring case), so a
        // conversation registered in the meantime is not cleared.
        if (!insideChannel && target != null && target.equalsIgnoreCase(AppController.getInstance().getCurrentChattingUser())) {
            AppController.getInstance().setCurrentChattingUser(null);
        }
        if (currentAudioPlayer != null) {
            // Resets the bubble of the playing message to idle and zero progress, so it is drawn
            // that way when shown again.
            currentAudioPlayer.chatMessage.setMediaPlayerState(AudioPlayer.STATE_IDLE);
            currentAudioPlayer.chatMessage.setMediaPlayerProgress(0);
        }
        stopMediaPlayer();
        closeKeyboard();
    }

    private void loadMessages() {
        messages.clear();
        messages.addAll(MyDatabaseHelper.getInstance().getMessages(target, isGroup));
        refresh();
        // Scrolls to the newest message; max keeps an empty list at position 0 instead of -1.
        listView.setSelection(Math.max(0, messages.size() - 1));
    }

    private void refresh() {
        // Before onCreateView there is no adapter or empty-label yet, and updateStatus can call
        // this then.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        txtEmpty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void sendMessage() {
        String text = txtMessage.getText().toString().trim();
        // Whitespace-only input is not sent; the trimmed text is.
        if (text.isEmpty()) {
            return;
        }
        ChatMessage message = AppController.getInstance().sendPrivateMessage(target, text, isGroup);
        // The field is cleared even when sendPrivateMessage returns null, but then nothing is
        // added to the list.
        txtMessage.setText("");
        if (message != null) {
            messages.add(message);
            refresh();
            listView.setSelection(messages.size() - 1);
        }
    }

    /** A private message (or a notice) that came while this conversation is shown. */
    public void setMessage(NotificationParams params) {
        // A group conversation matches on group id and a private one on sender, both ignoring
        // case, so a group message never reaches a private conversation with its sender.
        boolean forThis = isGroup
                ? params.isGroupMessage() && target.equalsIgnoreCase(params.getGroupId())
                : !params.isGroupMessage() && target.equalsIgnoreCase(params.getFrom());
        if (!forThis || !isAdded()) {
            return;
        }
        loadMessages();
        // Only a conversation on screen marks the message read; one that is added but paused
        // leaves it unread.
        if (isResumed()) {
            AppController.getInstance().markConversationRead(target, isGroup);
        }
    }

    /**
     * My message seq moved to status (a NotificationStatus ordinal); readList: so did every one of
     * mine up to it.
     */
    public void updateStatus(long seq, int status, boolean readList) {
        boolean changed = false;
        for (ChatMessage message : messages) {
            if (!message.isMyMessage()) {
                continue;
            }
            // Only the user's own messages are updated. Example: seq 10 with readList updates
            // every own message with seq up to 10, and without readList only seq 10, and each only
            // if movesForward allows it.
            if ((message.getSeq() == seq || (readList && message.getSeq() < seq)) && movesForward(message.getStatus(), status)) {
                message.setStatus(status);
                changed = true;
            }
        }
        if (changed) {
            refresh();
        }
    }

    /** A state never goes back; a send error counts only before delivery. */
    private static boolean movesForward(int current, int status) {
        // Compares NotificationStatus ordinals. Example: SNDERROR on a message already DELIVERED
        // is ignored; any other status is applied only if its ordinal is above the current one.
        if (status == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_SNDERROR.ordinal()) {
            return current < NotificationParams.NotificationStatus.NOTIFICATION_STATUS_DELIVERED.ordinal();
        }
        return current < status;
    }

    /** An audio of a message was downloaded (or failed to be): its bubble is shown again. */
    public void onAudioDownloadCompleted(ChatMessage chatMessage) {
        // Matched on the message's target user, ignoring case, and only while the fragment is
        // attached.
        if (chatMessage.getTargetUser() != null && chatMessage.getTargetUser().equalsIgnoreCase(target) && isAdded()) {
            loadMessages();
        }
    }

    /** The preview of a link being written: its title and description under the writing line. */
    public void onOpenGraphParsed(String link, String title, String description, String imageUrl) {
        // Ignores previews for a link that is no longer in the text being written.
        if (txtMessage == null || link == null || !txtMessage.getText().toString().contains(link)) {
            return;
        }
        // The title falls back to the link. Example: title "News" with description "Today" gives
        // "News — Today".
        String preview = title != null ? title : link;
        if (description != null && !description.isEmpty()) {
            preview = preview + " \u2014 " + description;
        }
        Toast.makeText(getActivity(), preview, Toast.LENGTH_LONG).show();
    }

    public void closeKeyboard() {
        if (txtMessage != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);
        }
    }

    public void clearSelection() {
        selectedSeqs.clear();
        showSelection();
    }

    private void showSelection() {
        if (selectionBar == null) {
            return;
        }
        selectionBar.setVisibility(selectedSeqs.isEmpty() ? View.GONE : View.VISIBLE);
        // The count is formatted with the default locale; the bar is hidden when nothing is
        // selected.
        txtSelection.setText(String.format(Locale.getDefault(), getString(R.string.chat_selected_count), selectedSeqs.size()));
        // The status button appears only for exactly one selected own group message.
        btnStatus.setVisibility(selectedGroupMessage() != null ? View.VISIBLE : View.GONE);
        refresh();
    }

    /** The one selected message, when it is one of mine in a group; null otherwise. */
    private ChatMessage selectedGroupMessage() {
        // Any other selection, or a private conversation, has no single group message to show.
        if (!isGroup || selectedSeqs.size() != 1) {
            return null;
        }
        long seq = selectedSeqs.iterator().next();
        for (ChatMessage message : messages) {
            if (message.getSeq() == seq && message.isMyMessage()) {
                return message;
            }
        }
        return null;
    }

    /** Who received and who read the selected group message. */
    private void showGroupMessageStatus() {
        ChatMessage message = selectedGroupMessage();
        if (message == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), MyGroupMessageStatusActivity.class);
        intent.putExtra("groupid", target);
        intent.putExtra("seq", message.getSeq());
        startActivity(intent);
        // Selection ends once the status screen is launched.
        clearSelection();
    }

    private void copySelection() {
        StringBuilder text = new StringBuilder();
        for (ChatMessage message : messages) {
            // Text is gathered in list order, not in the order of selection, joined with newlines;
            // messages without text are skipped, so the clip can be empty.
            if (selectedSeqs.contains(message.getSeq()) && message.getText() != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(message.getText());
            }
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", text.toString()));
        Toast.makeText(getActivity(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
        clearSelection();
    }

    // ---- IChatFragment ----

    @Override
    public void showProfile(String nick) {
        // Only these two host types show a profile; under any other host the call does nothing.
        if (getActivity() instanceof MyVideoActivity) {
            ((MyVideoActivity) getActivity()).showProfile(nick);
        } else if (getActivity() instanceof MyPrivateMessageActivity) {
            ((MyPrivateMessageActivity) getActivity()).showProfile(nick);
        }
    }

    @Override
    public void openWebView(String href) {
        Intent intent = new Intent(getActivity(), MyWebViewActivity.class);
        intent.putExtra("href", href);
        intent.putExtra("enableChat", false);
        intent.putExtra("enableInvite", false);
        startActivity(intent);
    }

    @Override
    public void notifyDataSetChanged() {
        refresh();
    }

    /** Opens the channel named by the link's last path segment. */
    @Override
    public void openChannel(String href) {
        // Example: a link whose path is "/c/news" opens channel "news"; a link with no path
        // segment opens nothing.
        String channel = Uri.parse(href).getLastPathSegment();
        // From inside a channel no other channel is opened.
        if (channel == null || insideChannel) {
            return;
        }
        Intent intent = new Intent(getActivity(), MyVideoActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channel);
        startActivity(intent);
    }

    @Override
    public void openMarketplaceView(String marketplaceId) {
    }

    @Override
    public void selectMessage(int position, boolean isLongPress) {
        // Out-of-range positions are ignored, and a short tap selects only once a long press has
        // started selection.
        if (position < 0 || position >= messages.size() || (!isLongPress && selectedSeqs.isEmpty())) {
            return;
        }
        long seq = messages.get(position).getSeq();
        // Toggles the message: removes it if it was selected, otherwise adds it.
        if (!selectedSeqs.remove(seq)) {
            selectedSeqs.add(seq);
        }
        showSelection();
    }

    @Override
    public boolean isMessageSelected(ChatMessage message) {
        return selectedSeqs.contains(message.getSeq());
    }

    @Override
    public boolean isSelectionModeActive() {
        return !selectedSeqs.isEmpty();
    }

    private int streamType() {
        // In forced communication mode audio plays on the voice-call stream, otherwise on the
        // music stream.
        return AppController.getInstance().forceCommunicationMode() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    @Override
    public void startMediaPlayer(ChatMessage message, ChatMessage.ChatViewHolder holder) {
        // Focus is requested before playback, and any previous player is cleared first, so only
        // one message plays.
        audioManager.requestAudioFocus(audioFocusChangeListener, streamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (currentAudioPlayer != null) {
            currentAudioPlayer.clear();
            currentAudioPlayer = null;
        }
        // The new player is bound to this message's progress, play button and duration views.
        currentAudioPlayer = new AudioPlayer(getActivity(), this, streamType(), message, holder.progress, holder.btnPlay, holder.duration);
    }

    @Override
    public void stopMediaPlayer() {
        if (currentAudioPlayer != null) {
            currentAudioPlayer.clear();
        }
        // Focus is abandoned even when no player exists.
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    @Override
    public void resumeMediaPlayer(ChatMessage message, ChatMessage.ChatViewHolder holder) {
        audioManager.requestAudioFocus(audioFocusChangeListener, streamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (currentAudioPlayer != null) {
            currentAudioPlayer.resume();
        }
    }

    @Override
    public void pauseMediaPlayer(ChatMessage message, ChatMessage.ChatViewHolder holder) {
        if (currentAudioPlayer != null) {
            currentAudioPlayer.pause();
        }
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return currentAudioPlayer;
    }

    @Override
    public AudioPlayer.AudioPlayerInterface getAudioPlayerInterface() {
        return this;
    }

    @Override
    public void onStopMediaPlayer() {
        // Called back by AudioPlayer when it stops; dropping the reference makes later resume and
        // pause calls do nothing.
        currentAudioPlayer = null;
    }

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are message seqs.
            return messages.get(position).getSeq();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each message supplies its own attachment view for its kind of content.
            return getItem(position).getChatAttachment(getActivity(), PrivateMessageFragment.this)
                    .getView(position, convertView, parent);
        }
    }
}
