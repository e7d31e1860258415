/*
 * Keeps the chat as ChatItem rows shown by an ArrayAdapter, fed from two sides. The hosting
 * activity pushes received messages, send confirmations and errors, download results, link
 * previews and lock state through the ChannelChatInterface methods. The user adds their own
 * messages with the send and attachment buttons. An own message shows at once with a sending note
 * and the sequence number from AppController; the confirmation finds it by that number and gives
 * it the server's message id. The fragment registers with the host in onViewCreated, and an
 * AudioPlayer plays audio and reports its end through onStopMediaPlayer.
 */
package tv.ip.my.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.util.AudioPlayer;
import tv.ip.my.util.ChatUtils;
import tv.ip.my.util.FileUtils;
import tv.ip.platform.NotificationParams;

/**
 * The channel's public chat (first tab): the messages in order, and an input that sends a text, or an
 * image or video picked with the attachment button, to the channel. A media message is fetched by
 * itself where the settings allow it, else on a tap, and then opened (an audio plays here). A long
 * press selects messages, which can then be copied.
 */
public class ChannelChatFragment extends Fragment implements MyVideoActivity.ChannelChatInterface, AudioPlayer.AudioPlayerInterface {
    /**
     * Request code matched in onActivityResult to recognize the picker's result.
     */
    private static final int REQUEST_ATTACHMENT = 7;

    /** One line of the chat. id: the message id once the server has it, the send sequence before. */
    private static class ChatItem {
        long id;
        String from;
        String text;
        /**
         * Link preview text set by onOpenGraphParsed and shown on its own line.
         */
        String preview;
        /**
         * Status shown in brackets under the text: sending, send error, downloaded or download
         * failed. Null shows nothing.
         */
        String note;
        /**
         * Set for own messages. find with mine true matches only these, so a received item never
         * takes a send confirmation.
         */
        boolean mine;
        /**
         * Shown with the notice label in place of the sender.
         */
        boolean notice;
        /**
         * Selection mode is on while any item has this set.
         */
        boolean selected;
        /** A media message's file; null for a text. */
        ChatMessage media;
    }

    /**
     * Rows in display order, newest last. Every change is followed by notifyDataSetChanged.
     */
    private final List<ChatItem> items = new ArrayList<>();
    private VideoActivityInterface host;
    private ArrayAdapter<ChatItem> adapter;
    private ListView listMessages;
    private View inputBar;
    private View selectionBar;
    private EditText editMessage;
    private Button btnSend;
    private Button btnAttach;
    private boolean attachmentsEnabled = true;
    private AudioPlayer audioPlayer;
    private Button btnLoadMore;
    private TextView txtLocked;
    /**
     * Starts locked, so nothing can be sent until the host calls unlockChat.
     */
    private boolean locked = true;
    private boolean inputVisible = true;
    private boolean fullScreenChat;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (VideoActivityInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_chat, container, false);
        listMessages = view.findViewById(R.id.list_messages);
        inputBar = view.findViewById(R.id.chat_input_bar);
        selectionBar = view.findViewById(R.id.chat_selection_bar);
        editMessage = view.findViewById(R.id.edit_message);
        btnSend = view.findViewById(R.id.btn_send);
        btnAttach = view.findViewById(R.id.btn_attach);
        btnLoadMore = view.findViewById(R.id.btn_load_more);
        txtLocked = view.findViewById(R.id.txt_chat_locked);

        // Uses simple_list_item_2 rows. text1 holds the sender or the notice label, and text2
        // holds the message followed by the preview and the note on extra lines. For a media item
        // the message comes from ChatUtils.messageText instead of item.text. Example: text "hi",
        // no preview and note "sending" give "hi\n(sending)".
        adapter = new ArrayAdapter<ChatItem>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatItem item = getItem(position);
                TextView text1 = row.findViewById(android.R.id.text1);
                TextView text2 = row.findViewById(android.R.id.text2);
                text1.setText(item.notice ? getString(R.string.chat_notice) : item.from);
                String message = item.media != null ? ChatUtils.messageText(getContext(), item.media) : item.text;
                // A null message text starts the builder empty, so the preview and note can still
                // follow.
                StringBuilder text = new StringBuilder(message == null ? "" : message);
                if (item.preview != null) {
                    text.append("\n").append(item.preview);
                }
                if (item.note != null) {
                    text.append("\n(").append(item.note).append(")");
                }
                text2.setText(text);
                // Convert views are reused, so every row sets its background, either the accent
                // for selected or transparent.
                row.setBackgroundColor(item.selected ? ContextCompat.getColor(getContext(), R.color.accentColor) : Color.TRANSPARENT);
                return row;
            }
        };
        listMessages.setAdapter(adapter);
        // A long press always toggles selection. Returning true consumes the gesture, so the item
        // click does not also fire.
        listMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                toggleSelection(items.get(position));
                return true;
            }
        });
        listMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // While any item is selected, a tap changes the selection. Otherwise it opens a
                // media item and does nothing for a text.
                if (isSelectionModeActive()) {
                    toggleSelection(items.get(position));
                } else if (items.get(position).media != null) {
                    openMedia(items.get(position).media);
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        btnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAttachment();
            }
        });
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays hidden until onLoadGetMessages shows it again. The request is
                // told how many items are already shown.
                btnLoadMore.setVisibility(View.GONE);
                AppController.getInstance().requestChannelMessages(items.size());
            }
        });
        view.findViewById(R.id.btn_copy_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelection();
            }
        });
        view.findViewById(R.id.btn_clear_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        // Applies the locked, input and attachment state to the new views. Calls made before the
        // view existed only stored their flags.
        refreshInput();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers with the host once the views exist, so the host's calls find listMessages set.
        host.onChannelChatFragmentAttach(this);
    }

    private void sendMessage() {
        String text = editMessage.getText().toString().trim();
        // Text that is empty or only spaces sends nothing. A locked chat sends nothing and keeps
        // the typed text in the field.
        if (text.isEmpty() || locked) {
            return;
        }
        // sendChannelMessage returns the sequence number that onSendMessageReceived and
        // onSendMessageError later match.
        addMine(AppController.getInstance().sendChannelMessage(text), text);
        editMessage.setText("");
    }

    /**
     * Shows an own message right away, before the server confirms it, with the sending note. The
     * item is returned so sendFile can attach its media.
     */
    private ChatItem addMine(long id, String text) {
        ChatItem item = new ChatItem();
        item.id = id;
        item.from = AppController.getInstance().getAppSettings().getUserInfo().getNick();
        item.text = text;
        item.mine = true;
        item.note = getString(R.string.chat_sending);
        add(item);
        return item;
    }

    /** The attachment button: an image or a video, picked in MyImageViewActivity. */
    private void pickAttachment() {
        String[] kinds = {getString(R.string.chat_image), getString(R.string.chat_video)};
        new AlertDialog.Builder(getContext()).setItems(kinds, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen index picks the mime filter: 0 for image, otherwise video.
                // onActivityResult reads the Uri and a "mime" extra from the result.
                startActivityForResult(new Intent(getContext(), MyImageViewActivity.class).putExtra("REQUEST_PICK_IMAGE", true)
                        .putExtra("mime", which == 0 ? "image/*" : "video/*"), REQUEST_ATTACHMENT);
            }
        }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request that carries a Uri is sent; a cancel does
        // nothing.
        if (requestCode == REQUEST_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            sendFile(data.getData(), data.getStringExtra("mime"));
        }
    }

    /** Sends the picked file; a video only up to the channels' attachment size and duration. */
    private void sendFile(Uri uri, String mime) {
        if (locked) {
            return;
        }
        String name = uri.getLastPathSegment();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // The temp file gets the mime's extension unless the last path segment already ends with
        // it. Example: segment "1234" with mime "video/mp4" becomes "1234.mp4", while "clip.mp4"
        // stays as it is.
        File file = FileUtils.createTempFileFromUri(getContext(), uri,
                extension == null || name.endsWith("." + extension) ? name : name + "." + extension);
        // The media type is sent as the ordinal of the NotificationMediaType the mime maps to.
        int type = NotificationParams.NotificationMediaType.fromMime(mime).ordinal();
        // Nothing is sent when no file could be created from the Uri.
        if (file == null) {
            return;
        }
        // Only videos are limited. One that is too large in bytes or too long in seconds shows a
        // toast and is not sent; other types pass at any size.
        if (type == NotificationParams.NotificationMediaType.NOTIFICATION_MEDIA_TYPE_VIDEO.ordinal()
                && (file.length() > AppSettings.CHANNEL_VIDEO_ATTACHMENT_MAX_SIZE_BYTES
                || FileUtils.getMediaDuration(getContext(), file) > AppSettings.CHANNEL_VIDEO_ATTACHMENT_MAX_DURATION_SECONDS)) {
            Toast.makeText(getContext(), R.string.chat_video_too_large, Toast.LENGTH_LONG).show();
            return;
        }
        // The item's text is the file name. The ChatMessage built next carries the local path, so
        // the row is shown and tapped as a media item.
        ChatItem item = addMine(AppController.getInstance().sendChannelFile(file, type), file.getName());
        item.media = new ChatMessage(item.id, 0, AppController.getInstance().getChannel(), false, item.from,
                file.getName(), type, System.currentTimeMillis(), 0, true, true, file.getAbsolutePath(), null);
        // add already refreshed once; this second refresh shows the media attached after add.
        adapter.notifyDataSetChanged();
    }

    /** A tap on a media message: fetches its file, or opens it; an audio plays, or stops, here. */
    private void openMedia(ChatMessage media) {
        // When ChatUtils.openMedia returns true it has handled the tap. Otherwise the message is
        // played here as audio.
        if (ChatUtils.openMedia(getContext(), media)) {
            return;
        }
        // Players are compared by identity: a tap on the message already playing stops it. Any
        // other tap stops the current player first, so at most one player is held.
        if (audioPlayer != null && audioPlayer.chatMessage == media) {
            stopMediaPlayer();
        } else {
            stopMediaPlayer();
            audioPlayer = new AudioPlayer(getContext(), this, AudioManager.STREAM_MUSIC, media, null, null, null);
        }
    }

    private void add(ChatItem item) {
        items.add(item);
        adapter.notifyDataSetChanged();
        // Scrolls to the newest row after every add.
        listMessages.setSelection(items.size() - 1);
    }

    /**
     * Linear search by id, where the first match wins. With mine true only own items match; with
     * false any item does.
     */
    private ChatItem find(long id, boolean mine) {
        for (ChatItem item : items) {
            if (item.id == id && (!mine || item.mine)) {
                return item;
            }
        }
        return null;
    }

    private void toggleSelection(ChatItem item) {
        item.selected = !item.selected;
        // The selection bar stays visible while any item is still selected.
        selectionBar.setVisibility(isSelectionModeActive() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void copySelection() {
        StringBuilder text = new StringBuilder();
        for (ChatItem item : items) {
            if (item.selected) {
                // Selected rows are joined in list order as "from: text", separated by newlines. A
                // media item contributes item.text, not its rendered media text.
                text.append(text.length() > 0 ? "\n" : "").append(item.from).append(": ").append(item.text);
            }
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.chat_copied), text));
        Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
        // Copying ends selection mode.
        clearSelection();
    }

    private void refreshInput() {
        // Flag changes made before the view exists only return here; onCreateView calls this again
        // later.
        if (inputBar == null) {
            return;
        }
        inputBar.setVisibility(inputVisible ? View.VISIBLE : View.GONE);
        editMessage.setEnabled(!locked);
        btnSend.setEnabled(!locked);
        txtLocked.setVisibility(locked ? View.VISIBLE : View.GONE);
        // The attachment button's visibility is set apart from the lock, but while the chat is
        // locked the button is disabled.
        btnAttach.setVisibility(attachmentsEnabled ? View.VISIBLE : View.GONE);
        btnAttach.setEnabled(!locked);
    }

    // MyVideoActivity.ChannelChatInterface

    @Override
    public void setMessage(NotificationParams message) {
        // A message is dropped while there is no view yet. An own message whose sequence already
        // has an own item is skipped, so a message already shown by addMine does not appear twice.
        if (listMessages == null || (message.isMyMessage() && find(message.getSeq(), true) != null)) {
            return;
        }
        ChatItem item = new ChatItem();
        item.id = message.getSeq();
        item.from = message.getFrom();
        item.text = message.getText();
        item.mine = message.isMyMessage();
        item.notice = message.isNotice();
        if (message.getMediaUrl() != null) {
            item.media = new ChatMessage(message);
            // The download starts by itself only where the settings allow it for this message.
            // Otherwise a tap goes through openMedia.
            if (AppController.getInstance().getAppSettings().canDownloadAttachment(getContext(), item.media)) {
                AppController.getInstance().downloadMedia(item.media);
            }
        }
        add(item);
    }

    /** More stored messages wait on the server: the chat offers to load them. */
    @Override
    public void onLoadGetMessages(int count) {
        if (btnLoadMore != null) {
            // A zero count hides the button.
            btnLoadMore.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onOpenGraphParsed(String link, String title, String description, String imageUrl) {
        if (adapter == null || link == null) {
            return;
        }
        for (ChatItem item : items) {
            // Every item whose text contains the link gets the preview. With no description only
            // the title is used; otherwise the preview reads "title - description".
            if (item.text != null && item.text.contains(link)) {
                item.preview = description == null || description.isEmpty() ? title : title + " - " + description;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSendMessageReceived(long seq, long messageId) {
        // The item is matched by the send sequence among own items. Its id then becomes the
        // server's message id, the value removeMessages compares.
        ChatItem item = find(seq, true);
        if (item != null) {
            item.id = messageId;
            item.note = null;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSendMessageError(long seq, long messageId) {
        // The item stays in the list with the error note, and its id stays the send sequence.
        ChatItem item = find(seq, true);
        if (item != null) {
            item.note = getString(R.string.chat_send_error);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaDownloadCompleted(ChatMessage message) {
        // Any item with that seq matches, own or received. The note records whether the download
        // succeeded.
        ChatItem item = find(message.getSeq(), false);
        if (item != null) {
            item.note = getString(message.wasDownloaded() ? R.string.chat_downloaded : R.string.chat_download_failed);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setChatInputVisibility(boolean isVisible) {
        inputVisible = isVisible;
        refreshInput();
    }

    /** The full-screen chat keeps the newest message in sight. */
    @Override
    public void setChannelFullScreenChat(boolean isFullscreen) {
        fullScreenChat = isFullscreen;
        // Acts only when switching to full screen; leaving it does nothing.
        if (fullScreenChat && listMessages != null && !items.isEmpty()) {
            listMessages.setSelection(items.size() - 1);
        }
    }

    @Override
    public void unlockChat() {
        locked = false;
        refreshInput();
    }

    @Override
    public void lockChat() {
        locked = true;
        refreshInput();
    }

    @Override
    public void closeKeyboard() {
        if (editMessage != null) {
            // The keyboard is hidden through the input field's window token.
            InputMethodManager imm = (InputMethodManager) editMessage.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
        }
    }

    @Override
    public boolean isSelectionModeActive() {
        // Selection mode is not stored: it is on while any item is selected.
        for (ChatItem item : items) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearSelection() {
        for (ChatItem item : items) {
            item.selected = false;
        }
        // Before the view exists, only the flags are cleared.
        if (adapter != null) {
            selectionBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /** Shows the attachment button, or hides it (a text-only channel). */
    @Override
    public void enableAttachments(boolean enabled) {
        attachmentsEnabled = enabled;
        refreshInput();
    }

    @Override
    public void removeMessages(List<Long> uniqueIds) {
        // Walks backwards, so removing an index does not shift the items still to be checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            // The long id is boxed for contains, which compares Long values by equality.
            if (uniqueIds.contains(items.get(i).id)) {
                items.remove(i);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stopMediaPlayer() {
        if (audioPlayer != null) {
            // clear ends playback. audioPlayer becomes null only when the player calls
            // onStopMediaPlayer.
            audioPlayer.clear();
        }
    }

    @Override
    public void onStopMediaPlayer() {
        audioPlayer = null;
    }
}
