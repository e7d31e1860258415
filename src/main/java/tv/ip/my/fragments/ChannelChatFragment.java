package tv.ip.my.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChatMessage;
import tv.ip.platform.NotificationParams;

/**
 * The channel's public chat (first tab): the messages in order, and an input that sends to the
 * channel. A long press selects messages, which can then be copied.
 */
public class ChannelChatFragment extends Fragment implements MyVideoActivity.ChannelChatInterface {

    /** One line of the chat. id: the message id once the server has it, the send sequence before. */
    private static class ChatItem {
        long id;
        String from;
        String text;
        String preview;
        String note;
        boolean mine;
        boolean notice;
        boolean selected;
    }

    private final List<ChatItem> items = new ArrayList<>();
    private VideoActivityInterface host;
    private ArrayAdapter<ChatItem> adapter;
    private ListView listMessages;
    private View inputBar;
    private View selectionBar;
    private EditText editMessage;
    private Button btnSend;
    private Button btnLoadMore;
    private TextView txtLocked;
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
        listMessages = (ListView) view.findViewById(R.id.list_messages);
        inputBar = view.findViewById(R.id.chat_input_bar);
        selectionBar = view.findViewById(R.id.chat_selection_bar);
        editMessage = (EditText) view.findViewById(R.id.edit_message);
        btnSend = (Button) view.findViewById(R.id.btn_send);
        btnLoadMore = (Button) view.findViewById(R.id.btn_load_more);
        txtLocked = (TextView) view.findViewById(R.id.txt_chat_locked);

        adapter = new ArrayAdapter<ChatItem>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ChatItem item = getItem(position);
                TextView text1 = (TextView) row.findViewById(android.R.id.text1);
                TextView text2 = (TextView) row.findViewById(android.R.id.text2);
                text1.setText(item.notice ? getString(R.string.chat_notice) : item.from);
                StringBuilder text = new StringBuilder(item.text == null ? "" : item.text);
                if (item.preview != null) {
                    text.append("\n").append(item.preview);
                }
                if (item.note != null) {
                    text.append("\n(").append(item.note).append(")");
                }
                text2.setText(text);
                row.setBackgroundColor(item.selected ? ContextCompat.getColor(getContext(), R.color.accentColor) : Color.TRANSPARENT);
                return row;
            }
        };
        listMessages.setAdapter(adapter);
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
                if (isSelctionModeActive()) {
                    toggleSelection(items.get(position));
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        refreshInput();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host.onChannelChatFragmentAttach(this);
    }

    private void sendMessage() {
        String text = editMessage.getText().toString().trim();
        if (text.isEmpty() || locked) {
            return;
        }
        ChatItem item = new ChatItem();
        item.id = AppController.getInstance().sendChannelMessage(text);
        item.from = AppController.getInstance().getAppSettings().getUserInfo().getNick();
        item.text = text;
        item.mine = true;
        item.note = getString(R.string.chat_sending);
        add(item);
        editMessage.setText("");
    }

    private void add(ChatItem item) {
        items.add(item);
        adapter.notifyDataSetChanged();
        listMessages.setSelection(items.size() - 1);
    }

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
        selectionBar.setVisibility(isSelctionModeActive() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void copySelection() {
        StringBuilder text = new StringBuilder();
        for (ChatItem item : items) {
            if (item.selected) {
                text.append(text.length() > 0 ? "\n" : "").append(item.from).append(": ").append(item.text);
            }
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.chat_copied), text));
        Toast.makeText(getContext(), R.string.chat_copied, Toast.LENGTH_SHORT).show();
        clearSelection();
    }

    private void refreshInput() {
        if (inputBar == null) {
            return;
        }
        inputBar.setVisibility(inputVisible ? View.VISIBLE : View.GONE);
        editMessage.setEnabled(!locked);
        btnSend.setEnabled(!locked);
        txtLocked.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    // MyVideoActivity.ChannelChatInterface

    @Override
    public void setMessage(NotificationParams message) {
        if (listMessages == null || (message.isMyMessage() && find(message.getSeq(), true) != null)) {
            return;
        }
        ChatItem item = new ChatItem();
        item.id = message.getSeq();
        item.from = message.getFrom();
        item.text = message.getText();
        item.mine = message.isMyMessage();
        item.notice = message.isNotice();
        add(item);
    }

    /** More stored messages wait on the server: the chat offers to load them. */
    @Override
    public void onLoadGetMessages(int count) {
        if (btnLoadMore != null) {
            btnLoadMore.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onOpenGraphParsed(String link, String title, String description, String imageUrl) {
        if (adapter == null || link == null) {
            return;
        }
        for (ChatItem item : items) {
            if (item.text != null && item.text.contains(link)) {
                item.preview = description == null || description.isEmpty() ? title : title + " - " + description;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSendMessageReceived(long seq, long messageId) {
        ChatItem item = find(seq, true);
        if (item != null) {
            item.id = messageId;
            item.note = null;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSendMessageError(long seq, long messageId) {
        ChatItem item = find(seq, true);
        if (item != null) {
            item.note = getString(R.string.chat_send_error);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaDownloadCompleted(ChatMessage c) {
        ChatItem item = find(c.getSeq(), false);
        if (item != null) {
            item.note = getString(c.wasDownloadFailed() ? R.string.chat_download_failed : R.string.chat_downloaded);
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
            InputMethodManager imm = (InputMethodManager) editMessage.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
        }
    }

    @Override
    public boolean isSelctionModeActive() {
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
        if (adapter != null) {
            selectionBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /** This chat sends text only: there are no attachments to offer or withhold. */
    @Override
    public void enableAttachments(boolean enabled) {
    }

    @Override
    public void removeMessages(List<Long> uniqueIds) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (uniqueIds.contains(items.get(i).id)) {
                items.remove(i);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Nothing is played inside this chat, so there is no player to stop. */
    @Override
    public void stopMediaPlayer() {
    }
}
