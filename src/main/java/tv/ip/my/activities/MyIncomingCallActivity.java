/*
 * Shows a full-screen incoming-call screen for the invite whose id arrives in EXTRA_INVITE_ID. It
 * rings and vibrates until the user answers or rejects, a 30 second timeout fires, a CALL_CANCEL
 * local broadcast arrives or the caller reports busy. Each exit goes through answerCall, which
 * stores call settings and requests the invite's channel, or through cancelCall, which closes the
 * screen and relaunches MyInitActivity with close_app set. The callAnswered flag guards both, so
 * the first path to set it wins. While paused, an ongoing notification keyed by the channel's hash
 * code offers answer and reject through onNewIntent.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.Group;
import tv.ip.my.model.Invite;
import tv.ip.my.model.MyUser;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;

public class MyIncomingCallActivity extends MyBaseActivity {
    private SimpleDraweeView mGroupAvatar;
    private TextView mGroupName;
    private View mGroupAvatarHolder;
    private SimpleDraweeView mAvatar;
    private TextView mName;
    private TextView mInfo;
    private ImageButton btnAnswerCall;
    private ImageButton btnAnswerVideoCall;
    private ImageButton btnReject;
    private Invite mInvite;
    private MyUser mCaller;
    /**
     * True once an answer or cancel has started. enterChannel and cancelCall both check and set
     * it, so the other paths become no-ops. rejectCall clears it so a cancel can follow a refused
     * answer.
     */
    private boolean callAnswered = false;
    private String mNotificationId;
    private Vibrator vibrator;
    private Uri mDataUri;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private Handler handlerCallTimeout;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both flags are set before super.onCreate so they already hold when the base class's
        // onCreate runs.
        this.mReconnectOnForeground = false;
        this.mKeepAppEventsOnBackground = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_incoming_call);

        // Lets the call screen light up the display and appear over the lock screen; cancelCall
        // clears the same four flags before leaving.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppController.getColor(this, R.color.mainColor));
        }

        Intent intent = getIntent();
        mDataUri = intent.getData();
        mNotificationId = intent.getStringExtra("EXTRA_INVITE_ID");

        // Without the invite nothing can be shown or answered, so the screen finishes at once.
        // onDestroy still runs, and its separate try blocks absorb the fields left null, such as
        // vibrator.
        mInvite = MyDatabaseHelper.getInstance().getInvite(mNotificationId);
        if (mInvite == null) {
            finish();
            return;
        }

        // A caller missing from the database still gets a bare MyUser built from the invite
        // source, so the name line and avatar lookups below have a nick to work with.
        mCaller = MyDatabaseHelper.getInstance().getUser(mInvite.getSource());
        if (mCaller == null)
            mCaller = new MyUser(mInvite.getSource());

        btnAnswerVideoCall = findViewById(R.id.btn_answer_call);
        btnAnswerCall = findViewById(R.id.btn_answer_call_audio_only);
        btnReject = findViewById(R.id.btn_reject_call);

        mName = findViewById(R.id.txt_name);
        mInfo = findViewById(R.id.txt_info);

        mAvatar = findViewById(R.id.img_avatar);
        mGroupAvatar = findViewById(R.id.img_group_avatar);
        mGroupAvatarHolder = findViewById(R.id.img_group_avatar_holder);
        mGroupName = findViewById(R.id.txt_group_name);

        mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mCaller.getNick())));

        // For group calls the group avatar shows at once and the cached group name, if any, fills
        // the label. The profile request below may later refresh the label from the server.
        if (mInvite.isGroup()) {
            mGroupAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getGroupAvatarThumbUri(mInvite.getGroupId())));
            mGroupAvatarHolder.setVisibility(View.VISIBLE);
            mGroupAvatar.setVisibility(View.VISIBLE);

            Group group = MyDatabaseHelper.getInstance().getGroup(mInvite.getGroupId());
            if(group != null) {
                mGroupName.setText(String.format("%s: %s", getString(R.string.Group), group.getName()));
                mGroupName.setVisibility(View.VISIBLE);
            }

            // The name is read from body.name before the id check, so a missing name throws
            // JSONException out of onSuccess. The label is only updated, on the UI thread, when
            // the body carries an id.
            mAppController.getMyServicesController().getGroupProfile(mInvite.getGroupId(), false, new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                    JSONObject responseJson = (JSONObject) response;
                    JSONObject body = responseJson.getJSONObject("body");

                    final String groupName = body.getString("name");

                    if (body.has("id") && body.getString("id") != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mGroupName.setText(String.format("%s: %s", getString(R.string.Group), groupName));
                                mGroupName.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }
            });
        }

        // Falls back to the nick when the display name is null or empty; loadUserAvatar may later
        // overwrite it with a fetched name.
        mName.setText((mCaller.getName() != null && !mCaller.getName().isEmpty()) ? mCaller.getName() : mCaller.getNick());

        // Which answer button stays depends on the invite type: video invites keep the video
        // button, audio invites keep the audio-only one, and any other type hides both, leaving
        // only reject. Both buttons end in enterChannel, which picks the permissions from the type
        // again.
        if (btnAnswerVideoCall != null){
            // invite type 3: video call
            if(mInvite.getType() == Invite.TYPE_VIDEO_CALL) {
                btnAnswerVideoCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enterChannel();
                    }
                });
            } else
                btnAnswerVideoCall.setVisibility(View.GONE);
        }

        if (btnAnswerCall != null) {
            // invite type 2: audio call
            if(mInvite.getType() == Invite.TYPE_AUDIO_CALL) {
                btnAnswerCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enterChannel();
                    }
                });
            } else {
                btnAnswerCall.setVisibility(View.GONE);
            }
        }

        // Reject marks the invite read, unlike the timeout and permission-denial paths.
        if (btnReject != null) {
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelCall(true);
                }
            });
        }

        loadUserAvatar(mCaller);

        // 30000 ms gives a 30 second ring. onCallTimeout cancels without marking the invite read
        // and sends a reject to the caller, unless an answer is already under way (its
        // permission request still open).
        handlerCallTimeout = new Handler();
        handlerCallTimeout.postDelayed(onCallTimeout, 30000);

        ImageView gradient = findViewById(R.id.bottom_screen_gradient);
        if (gradient != null){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
                gradient.setBackground(AppController.getGradient(this));
            }else{
                gradient.setBackgroundDrawable(AppController.getGradient(this));
            }
        }

        // Ringing starts only after vibrator, audioManager and the focus listener are set, because
        // startRinging and startVibration use all three.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Focus changes are ignored. The listener exists so the same instance can be passed to
        // requestAudioFocus and later to abandonAudioFocus.
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener(){
            @Override
            public void onAudioFocusChange(int focusChange){}
        };

        startRinging();

        // Cancel broadcasts from elsewhere in the app reach mCallReceiver; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCallReceiver, new IntentFilter("CALL_CANCEL"));
    }

    @Override
    public void onPause(){
        super.onPause();

        // The three PendingIntents share request code 997 and FLAG_UPDATE_CURRENT but differ in
        // action (none, close, answer), so the system keeps them distinct. With CLEAR_TOP and
        // SINGLE_TOP, a running instance receives them in onNewIntent.
        PendingIntent content = PendingIntent.getActivity(this, 997, new Intent(this, MyIncomingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent cancel = PendingIntent.getActivity(this, 997, new Intent(this, MyIncomingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction("close"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent answer = PendingIntent.getActivity(this, 997, new Intent(this, MyIncomingCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction("answer"), PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted each time the screen pauses so the ringing call stays reachable from the
        // notification shade. onResume, answerCall and onDestroy cancel it with the same id, the
        // channel name's hash code.
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotifyMgr != null){
            // Notification channels exist only from Android O; creating an existing channel id
            // again does not add a second channel, so this can repeat on every pause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String connectedChannelId = "receiving_call_notification_channel";
                CharSequence connectedName = getString(R.string.receiving_call_notification_channel);
                int connectedImportance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel connectedChannel = new NotificationChannel(connectedChannelId, connectedName, connectedImportance);
                mNotifyMgr.createNotificationChannel(connectedChannel);
            }

            NotificationCompat.Builder connectedBuilder = new NotificationCompat.Builder(getApplicationContext(), "receiving_call_notification_channel");

            // The content text prefers the invite's source name and falls back to the raw source.
            connectedBuilder.setSmallIcon(R.drawable.ic_logo_white_36dp)
                    .setColor(AppController.getColor(this, R.color.mainColor))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(content)
                    .setContentText((mInvite.getSourceName() != null) ? mInvite.getSourceName() : mInvite.getSource())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true);

            // The action labels are fixed strings rather than resources; their intents come back
            // as the close and answer actions handled in onNewIntent.
            connectedBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Rejeitar", cancel);
            connectedBuilder.addAction(android.R.drawable.ic_menu_call, "Atender", answer);

            connectedBuilder.setContentTitle("Recebendo chamada");

            Notification connected = connectedBuilder.build();

            mNotifyMgr.notify(mInvite.getChannel().hashCode(), connected);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Coming back to the screen removes the notification that onPause posted.
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(mInvite.getChannel().hashCode());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        // The notification's content intent has no action, so tapping the notification body only
        // brings the screen forward.
        if (action == null)
            return;

        switch (action){
            case "close":
                cancelCall(true);

                break;
            case "answer":
                enterChannel();

                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back rejects the call and marks the invite read, instead of just leaving the screen.
        cancelCall(true);
    }

    @Override
    protected void onDestroy() {
        // Each cleanup step has its own try block so one failure does not skip the rest. After
        // answerCall finishes the activity, this is where the ringtone player and vibration stop
        // and where the notification that onPause posts while finishing is removed.
        super.onDestroy();

        try{
            if (handlerCallTimeout != null){
                handlerCallTimeout.removeCallbacks(onCallTimeout);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            if (mediaPlayer != null){
                mediaPlayer.release();
            }
        }catch (Exception ex){
        }

        try{
            if (vibrator.hasVibrator()){
                vibrator.cancel();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(mInvite.getChannel().hashCode());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallReceiver);
    }

    private void startRinging(){
        try{
            // Transient focus on the ring stream asks other audio to yield during ringing;
            // answerCall and cancelCall abandon it.
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // With storage read permission the device's default ringtone is played; without it the
        // bundled calling_tone resource is used.
        if (Permission.hasPermission(MyIncomingCallActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)){
            ring(true);
        }else{
            ring(false);
        }
    }

    private void startVibration(){
        if (vibrator.hasVibrator()){
            // Starts after a 0 ms delay, vibrates 750 ms and pauses 1000 ms. Repeat index 0 loops
            // this 1.75 s cycle until vibrator.cancel in onDestroy.
            long[] pattern = { 0, 750, 1000 };
            vibrator.vibrate(pattern, 0);
        }
    }

    private void enterChannel(){
        // callAnswered is set before the permission request, so reject, back, broadcasts and the
        // busy notice do nothing while the dialog is open. If the microphone is refused,
        // rejectCall clears it again.
        if (callAnswered)
            return;

        callAnswered = true;

        if(mInvite.getType() == Invite.TYPE_AUDIO_CALL)
            requestPermission(mAudioPermissionListener, Manifest.permission.RECORD_AUDIO);
        else
            requestPermission(mAudioAndVideoPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

    }

    /**
     * Reached only from the permission listeners. audioOnly is true for audio invites, and for
     * video invites where only the camera was refused.
     */
    private void answerCall(boolean audioOnly){
        AppController.getInstance().setAudioOnly(audioOnly);
        AppController.getInstance().setCameraEnabled(!audioOnly);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(mInvite.getChannel().hashCode());

        // The waiting text shows while the channel is requested. The activity finishes right
        // after, so ringing continues until onDestroy releases the player.
        try{
            if (handlerCallTimeout != null) {
                handlerCallTimeout.removeCallbacks(onCallTimeout);
            }

            mInfo.setText("Aguarde...");
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        AppController.getInstance().closeCallNotification(false);

        // The invite's password is stored as last_password before the channel request.
        SharedPreferences settings = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("last_password", mInvite.getPassword());

        // close_app is set only on a cold start (state UNKNOW). MyInitActivity's loadMainActivity
        // consumes it by finishing instead of opening the main screen.
        if (mAppController.getCurrentState() == AppController.AppState.UNKNOW){
            editor.putBoolean("close_app", true);
        }

        editor.apply();

        // Answering always marks the invite read, while cancelCall does so only when asked.
        setInviteStatusRead();

        requestEnterChannel(mInvite.getChannel(), mInvite.getTopic());

        finish();
    }

    private void cancelCall(boolean markRead){
        cancelCall(markRead, false);
    }

    /**
     * fromReceiver is true only when called from mCallReceiver and is passed on to
     * closeCallNotification. Order: drop the timeout, abandon focus, clear the lock-screen flags,
     * set close_app, optionally mark read, finish, then relaunch MyInitActivity.
     */
    private void cancelCall(boolean markRead, boolean fromReceiver){
        if (callAnswered)
            return;

        callAnswered = true;

        try {
            handlerCallTimeout.removeCallbacks(onCallTimeout);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try{
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        AppController.getInstance().closeCallNotification(markRead, fromReceiver);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        SharedPreferences settings = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // close_app is set on every cancel, so the MyInitActivity launched below finishes without
        // opening the main screen if it reaches loadMainActivity.
        editor.putBoolean("close_app", true);
        editor.apply();

        if (markRead)
            setInviteStatusRead();

        finish();

        // Started as a launcher MAIN intent with CLEAR_TOP. MyInitActivity drops it at once when
        // it is not the task root and the app is already running; otherwise its routing reaches
        // the close_app check.
        Intent intent = new Intent(this, MyInitActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Database failures are only logged, so answering or cancelling goes on even when the status
     * update fails.
     */
    void setInviteStatusRead() {
        try {
            MyDatabaseHelper.getInstance().setInviteStatus(mInvite.getId(), Invite.STATUS_READ);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadUserAvatar(final MyUser user){
        // A profile fetch is made only when isIrmUser is false and the caller has no avatar id. On
        // success the name and avatar id are stored in the user and the database, and the avatar
        // view is reloaded.
        if (!user.isIrmUser() && (user.getAvatarId() == null || user.getAvatarId().isEmpty())){
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                    JSONObject responseJson = (JSONObject) response;

                    // The body is used only when it is a JSON object; any other body type is
                    // skipped without error. The avatar reload below runs even when no avatar_id
                    // came back.
                    if (responseJson.get("body").getClass() == JSONObject.class){
                        JSONObject body = responseJson.getJSONObject("body");

                        if (body.has("name")){
                            final String finalName = body.getString("name");
                            user.setName(finalName);

                            MyDatabaseHelper.getInstance().setName(user.getNick(), finalName);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mName.setText(finalName);
                                }
                            });
                        }

                        if (body.has("avatar_id")){
                            String avatarId = body.getString("avatar_id");
                            user.setAvatarId(avatarId);

                            MyDatabaseHelper.getInstance().setAvatar(user.getNick(), avatarId);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mCaller.getNick())));
                            }
                        });
                    }
                }

                @Override
                public void onError(@Nullable ResponseError responseError, @Nullable Object response, NotificationParams.NotificationType notificationType) {
                    AppController.getInstance().parseServicesErrorMessages(responseError, notificationType, user);
                }
            };

            AppController.getInstance().getMyServicesController().getUserBasicProfile(user.getNick(), listener);
        }
    }

    /**
     * EXTRA_CANCEL decides whether the invite is marked read. Exceptions are logged, so a failed
     * cancel does not escape onReceive.
     */
    private BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                boolean markReadCancel = intent.getBooleanExtra("EXTRA_CANCEL", false);

                cancelCall(markReadCancel, true);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Posted on the main looper by onCreate; answerCall, cancelCall and onDestroy remove it.
     */
    private Runnable onCallTimeout = new Runnable(){
        @Override
        public void run(){
            if (callAnswered)
                return;
            cancelCall(false);
            mAppController.sendRejectCallMessage(mInvite.getSource());
        }
    };

    private PermissionListener mAudioPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            answerCall(true);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            rejectCall();
        }
    };

    private PermissionListener mAudioAndVideoPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            answerCall(false);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Only a refused microphone rejects the call; contains matches the full
            // android.permission.RECORD_AUDIO name. When only the camera is refused, the call is
            // answered audio-only.
            for (String permission : deniedPermissions) {
                if (permission.contains("RECORD_AUDIO")) {
                    rejectCall();
                    return;
                }
            }
            answerCall(true);
        }
    };

    private void rejectCall() {
        // enterChannel has already set callAnswered, so it must be cleared or cancelCall would
        // return at once. The caller then gets a reject message, and the invite stays unread.
        callAnswered = false;
        cancelCall(false);
        mAppController.sendRejectCallMessage(mInvite.getSource());
    }


    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {
            @Override
            public void onNotification(NotificationParams params) {
                try {
                    // Case-insensitive prefix match against the busy control code, limited to
                    // messages from this call's caller. A null text or sender throws
                    // NullPointerException, which is caught and logged.
                    if (params.getText().toLowerCase().startsWith(AppSettings.CTRL_CTCP_USERBUSY.toLowerCase()) && params.getFrom().equalsIgnoreCase(mInvite.getSource())){
                        cancelCall(false);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
                showSponsorInfo(enabled, trustable, operator, true);
            }
        };
    }

    /**
     * The default ringtone loops on the ring stream. If loading it throws IOException, the player
     * is released and the method retries with the bundled tone. MediaPlayer.create prepares that
     * player itself. In either branch, vibration starts only after playback has started.
     */
    private void ring(boolean useDefaultRingtone){
        if (useDefaultRingtone){
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setDataSource(this, ringtoneUri);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                startVibration();
            }catch (IOException ex){
                ex.printStackTrace();

                mediaPlayer.release();
                ring(false);
            }
        } else {
            mediaPlayer = MediaPlayer.create(MyIncomingCallActivity.this, R.raw.calling_tone);
            try{
                mediaPlayer.setLooping(true);
                mediaPlayer.start();

                startVibration();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
