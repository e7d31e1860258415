/*
 * Binds one ChatMessage to a chat list row. getView inflates the row once and caches its child
 * views in a ChatViewHolder kept as the row's tag. On every call it resets alignment, background,
 * sender label, audio box or text, time and delivery status, because a recycled row still carries
 * the previous message's settings. Taps and long presses on the bubble and its text go to the
 * IChatFragment for selection, opening media or opening the first web link. The play button goes
 * through onPlayClick, and every fragment call is skipped when the fragment is null.
 */
package tv.ip.my.model.chatAttachments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.regex.Matcher;

import tv.ip.my.R;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.util.AudioPlayer;
import tv.ip.my.util.ChatUtils;
import tv.ip.platform.NotificationParams;

/**
 * The bubble of one chat message: who wrote it (in a group), its text, audio or file, its time and,
 * for my messages, its delivery state. Its actions go to the IChatFragment that shows it.
 */
public class ChatAttachment {
    private final Context context;
    private final IChatFragment chatFragment;
    private final ChatMessage message;

    /**
     * Holds a single message; every listener set in getView closes over this instance's message,
     * not over the row it is bound to.
     */
    public ChatAttachment(Context context, IChatFragment chatFragment, ChatMessage message) {
        this.context = context;
        this.chatFragment = chatFragment;
        this.message = message;
    }

    /**
     * position is the list index that the tap and long-press handlers pass to selectMessage;
     * convertView is a recycled row or null, and the returned view is that row once bound.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ChatMessage.ChatViewHolder holder;
        // A fresh row is inflated without attaching it to parent, and its views are looked up
        // once; later calls take them back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_message_row, parent, false);
            holder = new ChatMessage.ChatViewHolder();
            holder.from = convertView.findViewById(R.id.txt_from);
            holder.text = convertView.findViewById(R.id.txt_text);
            holder.time = convertView.findViewById(R.id.txt_time);
            holder.status = convertView.findViewById(R.id.txt_status);
            holder.btnPlay = convertView.findViewById(R.id.btn_play);
            holder.progress = convertView.findViewById(R.id.seek_progress);
            holder.duration = convertView.findViewById(R.id.txt_duration);
            convertView.setTag(holder);
        } else {
            holder = (ChatMessage.ChatViewHolder) convertView.getTag();
        }

        LinearLayout bubble = convertView.findViewById(R.id.bubble);
        // The row root is cast to LinearLayout so its gravity can push the bubble to the end side
        // for my messages and to the start side for others.
        LinearLayout row = (LinearLayout) convertView;
        row.setGravity(message.isMyMessage() ? Gravity.END : Gravity.START);
        int background;
        // Selection takes precedence over ownership: a selected message gets the selected
        // background whether it is mine or not.
        if (chatFragment != null && chatFragment.isMessageSelected(message)) {
            background = R.drawable.chat_bubble_selected;
        } else {
            background = message.isMyMessage() ? R.drawable.chat_bubble_mine : R.drawable.chat_bubble_other;
        }
        bubble.setBackgroundResource(background);

        // The writer is named only for others' messages in a group.
        if (message.isGroup() && !message.isMyMessage() && message.getFrom() != null) {
            holder.from.setText(message.getFrom());
            holder.from.setVisibility(View.VISIBLE);
            // A new listener is set on every bind, so a recycled label opens the profile of this
            // message's sender, read again at click time.
            holder.from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatFragment != null) {
                        chatFragment.showProfile(message.getFrom());
                    }
                }
            });
        } else {
            holder.from.setVisibility(View.GONE);
        }

        View audioBox = convertView.findViewById(R.id.audio_box);
        // The player shows only for an audio message whose file is already downloaded. An audio
        // not yet fetched falls to the text branch, where messageText adds the tap-to-download
        // hint and a tap on the bubble starts the download.
        if (message.getType() == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_AUDIO.ordinal()
                && message.wasDownloaded()) {
            audioBox.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.GONE);
            // Icon and seek position come from the state kept on the message, so a row scrolled
            // back into view shows playback where it stands.
            holder.btnPlay.setImageResource(message.getMediaPlayerState() == AudioPlayer.STATE_PLAYING ? R.drawable.chat_btn_pause : R.drawable.chat_btn_play);
            holder.progress.setProgress(message.getMediaPlayerProgress());
            holder.btnPlay.setEnabled(message.wasDownloaded());
            holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayClick(holder);
                }
            });
        } else {
            audioBox.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(ChatUtils.messageText(context, message));
        }

        // getTimeFormat follows the device's 12/24-hour setting; only the time of day is shown.
        holder.time.setText(DateFormat.getTimeFormat(context).format(message.getTimestamp()));
        if (message.isMyMessage()) {
            // The status is a NotificationStatus ordinal mapped to a label by statusText; only the
            // read state gets the read color.
            holder.status.setText(statusText(message.getStatus()));
            holder.status.setTextColor(ContextCompat.getColor(context,
                    message.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()
                            ? R.color.chat_status_read : R.color.chat_status));
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // The same click and long-click listeners are set on the bubble and on the text view, so a
        // tap on the text and a tap elsewhere on the bubble reach the same handler.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatFragment == null) {
                    return;
                }
                // In selection mode a tap toggles this row's selection instead of opening
                // anything; a tap passes false, the long press below passes true.
                if (chatFragment.isSelectionModeActive()) {
                    chatFragment.selectMessage(position, false);
                    return;
                }
                // A media message is fetched on a tap, then opened (an audio plays on its button).
                if (message.getType() != NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_TEXT.ordinal()) {
                    ChatUtils.openMedia(context, message);
                    return;
                }
                // A link in the text opens in the web view.
                if (message.getText() != null) {
                    Matcher matcher = Patterns.WEB_URL.matcher(message.getText());
                    if (matcher.find()) {
                        String href = matcher.group();
                        if (!href.startsWith("http://") && !href.startsWith("https://")) {
                            href = "http://" + href;
                        }
                        chatFragment.openWebView(href);
                    }
                }
            }
        };
        // Returning true consumes the long press, so the click listener does not also fire for the
        // same touch.
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (chatFragment != null) {
                    chatFragment.selectMessage(position, true);
                }
                return true;
            }
        };
        bubble.setOnClickListener(click);
        bubble.setOnLongClickListener(longClick);
        holder.text.setOnClickListener(click);
        holder.text.setOnLongClickListener(longClick);
        return convertView;
    }

    /**
     * Compares the fragment's current player with this message by identity. If the player holds
     * this message, the state kept on the message picks pause or resume. If it holds another
     * message or none, startMediaPlayer begins this one, and the holder supplies the views to
     * update.
     */
    private void onPlayClick(ChatMessage.ChatViewHolder holder) {
        if (chatFragment == null) {
            return;
        }
        AudioPlayer player = chatFragment.getAudioPlayer();
        if (player != null && player.chatMessage == message) {
            if (message.getMediaPlayerState() == AudioPlayer.STATE_PLAYING) {
                chatFragment.pauseMediaPlayer(message, holder);
            } else {
                chatFragment.resumeMediaPlayer(message, holder);
            }
        } else {
            chatFragment.startMediaPlayer(message, holder);
        }
    }

    /**
     * status is a NotificationStatus ordinal; a value outside the enum's range gives an empty
     * label, and any value not matched below shows as sending.
     */
    private String statusText(int status) {
        NotificationParams.NotificationStatus[] values = NotificationParams.NotificationStatus.values();
        if (status < 0 || status >= values.length) {
            return "";
        }
        switch (values[status]) {
            case NOTIFICATION_STATUS_SENT:
                return context.getString(R.string.chat_status_sent);
            case NOTIFICATION_STATUS_DELIVERED:
                return context.getString(R.string.chat_status_delivered);
            case NOTIFICATION_STATUS_READ:
                return context.getString(R.string.chat_status_read);
            case NOTIFICATION_STATUS_SNDERROR:
                return context.getString(R.string.chat_status_error);
            default:
                return context.getString(R.string.chat_status_sending);
        }
    }
}
