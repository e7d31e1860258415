/*
 * Shows one group chat message and, below it, who has received it and who has read it. onCreate
 * needs the extras groupid and seq, loads the message by seq from the local database, and closes
 * at once if either extra or the message is missing. loadMessages runs on every onResume and on
 * each group-message confirmation event. It rebuilds the shared listItems list that the inner
 * adapter renders, marks section headers and resizes the list to fit all its rows. The activity
 * also serves as the message view's chat host and audio-player callback, holding at most one
 * AudioPlayer and the audio focus that goes with it.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.GroupMessageStatus;
import tv.ip.my.model.IChatFragment;
import tv.ip.my.model.MyUser;
import tv.ip.my.model.chatAttachments.ChatAttachment;
import tv.ip.my.util.AudioPlayer;
import tv.ip.platform.NotificationParams;

public class MyGroupMessageStatusActivity extends MyBaseActivity implements IChatFragment, AudioPlayer.AudioPlayerInterface {

    private String groupId;
    private ChatMessage message;
    private ChatAttachment messageView;
    private Toolbar appBar;
    private long messageSeq;
    /**
     * Start of today and of the day before, on the same scale as getStartTimeOfDay. The adapter
     * compares each row's day with these to print today or yesterday instead of a date.
     */
    private long tsToday;
    private long tsYesterday;

    private ListView listView;
    /**
     * This is the same list object the adapter was built with, so clearing and refilling it
     * changes what the adapter shows.
     */
    private List<GroupMessageStatus> listItems = new ArrayList<GroupMessageStatus>();
    private GroupMessageStatusAdapter adapter;

    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    /**
     * startMediaPlayer clears the previous player before creating a new one, so only one player is
     * held at a time.
     */
    protected AudioPlayer currentAudioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group_message_status);

        // Get the intent and verify its extras
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean invalidArgs = true;
        if (extras != null) {
            if (extras.containsKey("groupid") && extras.containsKey("seq")) {
                this.groupId = extras.getString("groupid");
                this.messageSeq = extras.getLong("seq");
                // The message is looked up only by seq; groupId is used later, together with seq,
                // to fetch its status rows.
                this.message = MyDatabaseHelper.getInstance().getMessage(messageSeq);
                if (message == null) {
                    // Invalid argument:
                    finish();
                    return;
                }

                ViewGroup messageBox = findViewById(R.id.message_box);
                messageView = message.getChatAttachment(this, this);
                if (messageBox != null) {
                    // The message view is built once, with position 0 and no recycled view; it is
                    // not rebuilt when the statuses reload.
                    messageBox.addView(messageView.getView(0, null, null));
                }

                appBar = findViewById(R.id.app_bar);
                if (appBar != null) {
                    appBar.setTitle(R.string.message_status);
                    appBar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
                    setSupportActionBar(appBar);
                    appBar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                listView = findViewById(R.id.listView);
                adapter = new GroupMessageStatusAdapter(this, listItems);
                listView.setAdapter(adapter);
                listView.setFocusable(false);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Rows without a nick open no profile.
                        GroupMessageStatus item = adapter.getItem(position);
                        if (item != null && item.getNick() != null)
                            showProfile(item.getNick());
                    }
                });

                // Usado para escutar a requisiçõa de audio
                audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        // nada por enquanto
                    }
                };

                tsToday = AppController.getStartTimeOfDay(AppController.getInstance().getCurrentTimeMillis());
                // Exactly one day of milliseconds earlier; for example, a start of day of
                // 86,400,000 gives 0 for yesterday.
                tsYesterday = tsToday - TimeUnit.DAYS.toMillis(1);

                invalidArgs = false;
            }
        }
        if (invalidArgs) {
            // Invalid argument:
            finish();
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows any statuses stored while the screen was in the
        // background.
        loadMessages();
    }

    private void loadMessages() {
        listItems.clear();
        // Carrega a lista com historico de visualizações
        List<GroupMessageStatus> messageList = MyDatabaseHelper.getInstance().getGroupMessageStatusFromMessage(groupId, messageSeq);
        listItems.addAll(messageList);
        boolean readHeaderShowed = false;
        boolean receivedHeaderShowed = false;
        // Marca o primeiro item de cada grupo com cabecalho e preenche o nome do usuario
        for (GroupMessageStatus item : listItems) {

            // Verifica se ja foi lida
            if (item.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
                // Only the first read row and the first non-read row get a header. With rows
                // ordered read, read, received, the first and third rows are marked. If the two
                // kinds interleave, each kind still gets only one header.
                if (!readHeaderShowed) {
                    item.setHasHeader(true);
                    item.setTxtHeader(getString(R.string.read_by));
                    readHeaderShowed = true;
                }
            } else {
                if (!receivedHeaderShowed) {
                    item.setHasHeader(true);
                    item.setTxtHeader(getString(R.string.received_to));
                    receivedHeaderShowed = true;
                }
            }

            // The name falls back to the nick, so after this loop getName is null only when the
            // nick itself is null.
            MyUser user = MyDatabaseHelper.getInstance().getUser(item.getNick());
            if (user != null && user.getName() != null) {
                item.setName(user.getName());
            } else {
                item.setName(item.getNick());
            }
        }

        // ajust the size dinamically
        int totalHeight;
        float density = getResources().getDisplayMetrics().density;
        // A base of 60 dp converted to pixels; at density 2 this is 120 px.
        totalHeight = (int) (60 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The list is sized to show every row. For example, a 120 px base, three rows of 100 px
        // and 2 px dividers give 120 + 300 + 2 × 2 = 424 px. With no rows, the divider term is
        // minus one divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

        // The sizing loop above already reads the refilled list through getView; this call then
        // redraws the visible rows.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentAudioPlayer != null) {
            // The message's stored player state and progress go back to 0 before the player stops.
            currentAudioPlayer.chatMessage.setMediaPlayerState(0);
            currentAudioPlayer.chatMessage.setMediaPlayerProgress(0);
            currentAudioPlayer.stop();
        }
        // Also gives up audio focus, even when no player exists.
        stopMediaPlayer();
    }

    @Override
    public void showProfile(String jid) {
        // The profile is added over the root view and put on the back stack, so Back removes it
        // and returns to the list.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, ProfileFragment.newInstance(jid, true))
                .addToBackStack("profile_fragment")
                .commit();

        // Fecha o teclado antes de abrir o perfil fragment
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {

            @Override
            public void onGroupMessageConfirm() {

                // Every confirmation event reloads this message's statuses, because the callback
                // carries no hint of which message it concerns.
                MyGroupMessageStatusActivity.this.loadMessages();
            }

            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {

                showSponsorInfo(enabled, trustable, operator, true);
            }
        };
    }

    @Override
    public void openWebView(String href) {
        // Links from the message open in the web view with chat and invite turned off.
        openWebView(href, false, false);
    }

    protected void openWebView(String href, boolean showChat, boolean showInvite) {
        Intent myIntent = new Intent(MyGroupMessageStatusActivity.this, MyWebViewActivity.class);
        myIntent.putExtra("href", href);
        myIntent.putExtra("enableChat", showChat);
        myIntent.putExtra("enableInvite", showInvite);

        MyGroupMessageStatusActivity.this.startActivity(myIntent);
    }

    @Override
    public void notifyDataSetChanged() {

    }

    @Override
    public void openChannel(String href) {

    }

    @Override
    public void openMarketplaceView(String marketplaceId) {

    }

    @Override
    public void selectMessage(int position, boolean isLongPress) {

    }

    /**
     * Nothing on this screen is ever selected, so the message view is always told there is no
     * selection and no selection mode.
     */
    @Override
    public boolean isMessageSelected(ChatMessage message) {
        return false;
    }

    @Override
    public boolean isSelectionModeActive() {
        return false;
    }

    @Override
    public void startMediaPlayer(final ChatMessage message, final ChatMessage.ChatViewHolder holder) {
        Log.d("LOGAUDIOPLAYER2", "startMediaPlayer");

        if (currentAudioPlayer != null) {
            currentAudioPlayer.clear();
            currentAudioPlayer = null;
        }

        int streamType = AudioManager.STREAM_MUSIC;
        // When the controller forces communication mode, playback uses the voice-call stream
        // instead of music, and focus is requested for that stream.
        if (mAppController.forceCommunicationMode()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }

        // Requests transient audio focus for the duration of playback; the listener ignores any
        // later focus changes.
        audioManager.requestAudioFocus(audioFocusChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // inicializa player de audio
        currentAudioPlayer = new AudioPlayer(this, this, streamType, message, holder.progress, holder.btnPlay, holder.duration);
    }

    @Override
    public void stopMediaPlayer() {

        Log.d("LOGAUDIOPLAYER2", "stopMediaPlayer");

        if (currentAudioPlayer != null) {
            // The player is cleared here but the field keeps its reference; onStopMediaPlayer is
            // where the field becomes null.
            currentAudioPlayer.clear();
        }

        audioManager.abandonAudioFocus(audioFocusChangeListener);

    }


    @Override
    public void resumeMediaPlayer(final ChatMessage message, final ChatMessage.ChatViewHolder holder) {

        Log.d("LOGAUDIOPLAYER2", "resumeMediaPlayer");

        // Focus is requested again on resume because pauseMediaPlayer gave it up.
        int streamType = AudioManager.STREAM_MUSIC;
        if (mAppController.forceCommunicationMode()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        }

        audioManager.requestAudioFocus(audioFocusChangeListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (currentAudioPlayer != null) {

            currentAudioPlayer.resume();
        }

    }

    @Override
    public void pauseMediaPlayer(final ChatMessage message, final ChatMessage.ChatViewHolder holder) {

        Log.d("LOGAUDIOPLAYER2", "pauseMediaPlayer");

        if (currentAudioPlayer != null) {

            currentAudioPlayer.pause();
        }

        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    @Override
    public void onStopMediaPlayer() {
        // Drops the reference, so resume and pause do nothing until startMediaPlayer creates a new
        // player.
        currentAudioPlayer = null;
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return currentAudioPlayer;
    }

    @Override
    public AudioPlayer.AudioPlayerInterface getAudioPlayerInterface() {
        return this;
    }

    /**
     * Caches one row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class Holder {
        TextView name;
        TextView nick;
        SimpleDraweeView avatar;
        TextView tsReceived;
        TextView tsRead;
        View header;
        TextView headerTitle;
    }

    /**
     * Renders GroupMessageStatus rows from listItems. The resource id 0 passed to the superclass
     * goes unused, because getView inflates its own row layout.
     */
    private class GroupMessageStatusAdapter extends ArrayAdapter<GroupMessageStatus> {

        public GroupMessageStatusAdapter(Context context, List<GroupMessageStatus> users) {
            super(context, 0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final GroupMessageStatus item = getItem(position);
            Holder holder;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_message_status_list_row, parent, false);
                holder = new Holder();
                holder.name = convertView.findViewById(R.id.listText);
                holder.nick = convertView.findViewById(R.id.listSubText);
                holder.tsReceived = convertView.findViewById(R.id.txt_received_at);
                holder.tsRead = convertView.findViewById(R.id.txt_read_at);
                holder.avatar = convertView.findViewById(R.id.listIcon);
                holder.header = convertView.findViewById(R.id.header);
                holder.headerTitle = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Populate the data into the template view using the data object
            if (item.hasHeader()) {
                // The header shows only on rows that loadMessages marked. A recycled row must hide
                // it explicitly, or a header would reappear on the wrong row.
                holder.header.setVisibility(View.VISIBLE);
                holder.headerTitle.setText(item.getTxtHeader());
            } else {
                holder.header.setVisibility(View.GONE);
            }

            // mostra os dados do usuário
            String nick = item.getNick();
            // With a name, the row shows the name above the nick; without one, the nick becomes
            // the title and the second line is hidden.
            if (item.getName() != null) {
                holder.name.setText(item.getName());
                holder.nick.setText(nick);
                holder.nick.setVisibility(View.VISIBLE);
            } else {

                holder.name.setText(nick);
                holder.nick.setVisibility(View.GONE);
            }

            // Recupera foto do usuário
            holder.avatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(nick)));

            // Formata status de enviado para
            DateFormat dfDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            // Compares the start of the received day with tsToday and tsYesterday. For example, a
            // message received yesterday afternoon maps to tsYesterday and shows the yesterday
            // label instead of the short date.
            long startOfDay = AppController.getStartTimeOfDay(item.getTsReceived());
            String dateText = dfDate.format(startOfDay);

            if (startOfDay == tsToday) {
                dateText = getResources().getString(R.string.today);
            }

            if (startOfDay == tsYesterday) {
                dateText = getResources().getString(R.string.yesterday);
            }

            String formatTime;
            boolean showHour24h = false;
            try {
                // If reading the 24-hour setting fails, the 12-hour format is used.
                showHour24h = android.text.format.DateFormat.is24HourFormat(getContext());
            } catch (Exception exception) {
            }

            if (showHour24h) {
                try {
                    // For a 24-hour clock, the pattern is kk up to API 17 and HH after it; if this
                    // check throws, HH is used.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        formatTime = "kk:mm";
                    } else {
                        formatTime = "HH:mm";
                    }
                } catch (Exception e) {
                    formatTime = "HH:mm";
                }
            } else {
                // A 12-hour clock with an AM/PM marker, such as 02:05 PM.
                formatTime = "hh:mm a";
            }

            try {
                // Joins the received label, the day text and the time, such as the received label,
                // the today text and 14:05 on a 24-hour clock. If formatting fails, the view keeps
                // whatever text it held before.
                holder.tsReceived.setText(String.format(Locale.getDefault(), "%s %s, %s",
                        MyGroupMessageStatusActivity.this.getString(R.string.received),
                        dateText,
                        android.text.format.DateFormat.format(formatTime, item.getTsReceived())));
            } catch (Exception e) {
                // nada a fazer
            }

            // Formata status de lida
            if (item.getStatus() == NotificationParams.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal()) {
                // The read line repeats the same day and time logic on the read timestamp and
                // appears only for READ rows. Other rows hide it, so a recycled row drops an old
                // read time.
                startOfDay = AppController.getStartTimeOfDay(item.getTsRead());
                dateText = dfDate.format(startOfDay);

                if (startOfDay == tsToday) {
                    dateText = getResources().getString(R.string.today);
                }

                if (startOfDay == tsYesterday) {
                    dateText = getResources().getString(R.string.yesterday);
                }

                try {
                    holder.tsRead.setText(String.format(Locale.getDefault(), "%s %s, %s",
                            MyGroupMessageStatusActivity.this.getString(R.string.read),
                            dateText,
                            android.text.format.DateFormat.format(formatTime, item.getTsRead())));
                } catch (Exception e) {
                    // nada a fazer
                }

                holder.tsRead.setVisibility(View.VISIBLE);
            } else {
                holder.tsRead.setVisibility(View.GONE);
            }

            // Return the completed view to render on screen
            return convertView;
        }

    }
}
