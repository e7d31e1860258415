package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import java.text.DateFormat;
import java.util.Locale;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.Playlist;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.fragments.AVSettingsFragment;
import tv.ip.my.fragments.ChangeBannerFragment;
import tv.ip.my.fragments.ChangeWelcomeMessageFragment;
import tv.ip.my.fragments.ChannelBanUserListFragment;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.fragments.SelectChannelActivityPeriodFragment;
import tv.ip.my.fragments.TimePickerFragment;
import tv.ip.my.model.ClsMedia;
import tv.ip.my.quiz.QuizController;

/**
 * Channel and call screen that also drives the cloud-stream bot controls. Each play or record
 * action locks the buttons, sends its request and unlocks them in both callbacks. setupClsControls
 * picks the visible buttons from the controller state.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener,
        IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {
    private TabLayout mTabsLayout;
    private TextView txtSubtitleFullChat;
    private TextView txtUserName;
    private SimpleDraweeView imgAvatarFullChat;
    private ImageButton btnClsPlaylist;
    private ImageButton btnClsPlay;
    private ImageButton btnClsPause;
    private ImageButton btnClsStop;
    private ImageButton btnClsRecord;
    private ImageButton btnClsRecordPause;
    private ImageButton btnClsRecordStop;
    private ImageButton btnEditTopic;
    private TextView txtClsRecDuration;
    private ViewGroup clsControlsView;

    private CloudStreamController mClsCtrl;
    private Playlist mPlaylist;
    private String mChannelTopic;
    private View mLikeView;
    private View mFollowView;
    private String mCurrentChannel;

    private boolean isPrivate;
    private boolean mChannelAlreadySetup;
    private boolean mTxEnabled;
    private boolean notificationStarted;
    private String mChannelTopicToChange;

    private ChannelOptionsInterface optionsFragment;
    private ChannelAudienceInterface channelBanUserList;
    private boolean connectionLost;

    private OutgoingCallFragment outgoingCallFragment;
    private String mLastProfileViewedNick;

    protected long clsRecordTimerSeconds;
    protected Handler recordTimerHandler;
    private Runnable recordTimerRunnable;

    public void showProfile(String nick, boolean forceLimited) {
        // The top back-stack entry is popped only when channelBanUserList is null. A profile
        // opened over the ban list therefore stacks on top of it instead of replacing it.
        if ((channelBanUserList == null) && (getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        mLastProfileViewedNick = nick;
        boolean limited = !mAppController.getChannelData().isMobileEnabled() &&
                !mAppController.isIAmOperator();
        if (forceLimited) {
            limited = true;
        }
        // The nick is lowercased, so mixed-case spellings open the same profile.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ProfileFragment.newInstance(nick.toLowerCase(), limited))
                .addToBackStack("profile_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showSelectActivityPeriodFragment() {
        // The top entry is popped first, so this panel replaces the topmost overlay instead of
        // piling on it.
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, SelectChannelActivityPeriodFragment.newInstance())
                .addToBackStack("select_activity_period_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showWelcomeMessageSetupFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ChangeWelcomeMessageFragment.newInstance())
                .addToBackStack("change_welcome_message_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showBannerSetupFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ChangeBannerFragment.newInstance())
                .addToBackStack("change_banner_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showBanListFragment() {
        if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            getSupportFragmentManager().popBackStack();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, ChannelBanUserListFragment.newInstance())
                .addToBackStack("channel_ban_list_fragment")
                .commit();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showAVSettings() {
        // The transaction is wrapped because commit throws IllegalStateException once the activity
        // state is saved. The failure is printed and the keyboard is still hidden.
        try {
            if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.root, AVSettingsFragment.newInstance())
                    .addToBackStack("av_settings_fragment")
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    public void showDatePicker() {
        try {
            if ((getSupportFragmentManager().getBackStackEntryCount() > 0)) {
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.root, TimePickerFragment.newInstance())
                    .addToBackStack("time_picker_fragment")
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromInputMethod(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private void setupMyChannel(String channel, int visibility, int txState) {
        // Common setup
        if (!mChannelAlreadySetup) {
            // mChannelAlreadySetup is set only inside this branch. For a channel that is neither
            // mine nor a call, this whole block runs again on every call.
            if (mAppController.isMyChannelOrCall()) {
                mAppController.setChannelVisibility(isPrivate);
                if (mChannelTopicToChange != null) {
                    mAppController.setChannelTopic(mChannelTopicToChange);
                }
                mAppController.sendPendingInvites();

                if (mAppController.isCall()) {
                    if ((mTabsLayout.getSelectedTabPosition() == 1) &&
                            (mAppController.isMyCall() || mAppController.isIAmOperator()) &&
                            (!mAppController.isMulticast())) {
                        showInviteButton();
                    }
                }

                if (outgoingCallFragment != null)
                    outgoingCallFragment.changeState(OutgoingCallFragment.StateCall.RINGING);

                setupClsControls();
                mChannelAlreadySetup = true;
            }

            // My channel/call setup
            if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
                clsControlsView.setVisibility(View.VISIBLE);
                btnEditTopic.setVisibility(View.VISIBLE);
                if (mAppController.isMyChannel()) {
                    if ((txState == 0) || mTxEnabled) {
                        mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(),
                                true, true);
                    }
                }
            } else if (mAppController.isMyCall()) {
                // In my call, transmission is always enabled, without the txState check used for
                // my channel.
                mAppController.setMediaTx(mAppController.getAppSettings().getUserInfo().getNick(),
                        true, true);
            }

            mAppController.requestMediaState();
            mAppController.setLastInviteClicked(null);
        }
        if (null != optionsFragment)
            optionsFragment.updateSwitches();

        mCurrentChannel = mAppController.getChannel();

        if (!notificationStarted) {
            showNotification();
        }

        // Any exception here is printed and the remaining avatar and title steps are skipped. The
        // channel setup above has already run by then.
        try {
            if (mAppController.getChannel().endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                mLikeView.setVisibility(View.VISIBLE);
                mFollowView.setVisibility(View.VISIBLE);
            }

            String channelNick = mAppController.getChannel();
            if (channelNick.endsWith(mAppController.getAppSettings().getUserChannelSuffix())) {
                // The user-channel suffix is stripped to get the owner's nick: a 10-character
                // channel with a 3-character suffix keeps its first 7 characters. Other channels
                // show their full name as the title.
                channelNick = channelNick.substring(0,
                        channelNick.length() - mAppController.getAppSettings().getUserChannelSuffix().length());
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(channelNick)));
            } else {
                imgAvatarFullChat.setImageURI(Uri.parse(mAppController.getAppSettings().getChannelAvatarThumbUri(mAppController.getChannel())));
            }
            txtUserName.setText(channelNick);
            txtSubtitleFullChat.setText(channelNick);

            // Audio-only calls show the generic call picture instead of an avatar. A personal
            // channel with no known owner nick keeps its current picture.
            if (mAppController.isCall() && mAppController.isAudioOnly()) {
                Uri uri = ImageRequestBuilder
                        .newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big)
                        .build()
                        .getSourceUri();
                changeBitmap(uri);
            } else {
                if (mAppController.isPersonal()) {
                    String nick = mAppController.getChannelOwnerNick();
                    if (nick != null) {
                        changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(nick)));
                    }
                } else {
                    changeBitmap(Uri.parse(AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(mAppController.getChannel())));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadClsMediaPlaylist() {
        mClsCtrl.getPlaylistInfo(new SimpleResponseListener<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                // The playlist is stored before setupClsControls runs, because that method hides
                // play when the list is empty. On error the controls keep their current setup.
                mPlaylist = playlist;
                setupClsControls();
                unlockClsControls(true);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void clsPlay() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsPlay");
        // Every control action locks the buttons and unlocks them in both callbacks, so a failed
        // request never leaves them locked.
        lockClsControls();
        // Paused playback is resumed. In any other state a fresh play is requested.
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED)) {
            mClsCtrl.resume(new SimpleResponseListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    unlockClsControls();
                }

                @Override
                public void onError(CloudStreamError error) {
                    Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                    unlockClsControls();
                }
            });
        } else {
            mClsCtrl.play(false,
                    new SimpleResponseListener<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            unlockClsControls();
                        }

                        @Override
                        public void onError(CloudStreamError error) {
                            Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                            unlockClsControls();
                        }
                    });
        }
    }

    private void clsPause() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsPause");
        lockClsControls();
        mClsCtrl.pause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsStop() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsStop");
        lockClsControls();
        mClsCtrl.stop(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsRecord");
        lockClsControls();
        final CloudStreamController.ClsState lastState = mClsCtrl.getCurrentClsState();
        // The state is switched to recording before the request is sent. On error it goes back to
        // lastState, so a failed start leaves the controller where it was, e.g. still stopped.
        mClsCtrl.setCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING);
        mClsCtrl.recordStart(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
                // Pending callbacks are removed before posting, so only one timer chain runs; a
                // second chain would count every second twice. The counter restarts at 0 for the
                // new recording.
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                mClsCtrl.setCurrentClsState(lastState);
                unlockClsControls();
            }
        });
    }

    private void clsPauseRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsPauseRecord");
        lockClsControls();
        mClsCtrl.recordPause(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
                // Only the timer stops. clsRecordTimerSeconds keeps its value, so a later resume
                // continues from it: 42 seconds paused stays 42 and counts on from there.
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsResumeRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsResumeRecord");
        lockClsControls();
        mClsCtrl.recordResume(new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                unlockClsControls();
                // Counting continues from the kept value; it is not reset on resume.
                recordTimerHandler.post(recordTimerRunnable);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsCancelRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsCancelRecord");
        lockClsControls();
        // true discards the recording. No file info is saved and no playlist prompt appears; only
        // the timer is cleared.
        mClsCtrl.recordStop(true, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void clsStopRecord() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "clsStopRecord");
        lockClsControls();
        mClsCtrl.recordStop(false, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String recordFileId) {
                unlockClsControls();
                recordTimerHandler.removeCallbacks(recordTimerRunnable);
                // Must run before the counter is reset below. setRecordFileInfo sends
                // clsRecordTimerSeconds as the recording's duration, so resetting it first would
                // store 0 seconds.
                setRecordFileInfo(recordFileId);
                clsRecordTimerSeconds = 0;
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                unlockClsControls();
            }
        });
    }

    private void setRecordFileInfo(final String fileId) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        String format;
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            // Both patterns give the 24-hour clock. The older platform formatter expects 'k' for
            // that field.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                format = "kk:mm:ss";
            } else {
                format = "HH:mm:ss";
            }
        } else {
            format = "hh:mm:ss a";
        }
        // The label reads "<short date> <time> <topic>". On a 24-hour device the time part looks
        // like "14:05:09", and a null topic is printed as "null".
        final String label = String.format("%s %s %s",
                df.format(System.currentTimeMillis()),
                android.text.format.DateFormat.format(format, System.currentTimeMillis()),
                mChannelTopic);
        // The duration sent is clsRecordTimerSeconds as it stands now. The caller clears it right
        // after this call returns. On error the playlist prompt is skipped.
        mClsCtrl.updateLibraryFile(fileId, label, clsRecordTimerSeconds, new SimpleResponseListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                addRecordFileToPlaylist(fileId);
            }

            @Override
            public void onError(CloudStreamError error) {
                Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                dismissDialogs();
            }
        });
    }

    private void addRecordFileToPlaylist(final String fileId) {
        // Any open dialog is closed first, so mAlertDialog refers to the only dialog on screen.
        dismissDialogs();

        mAlertDialog = new AlertDialog.Builder(MyVideoActivity.this)
                .setTitle("Gravação finalizada")
                .setMessage("Deseja adicionar a gravação à sua playlist?")
                .setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mClsCtrl.addPlaylistFile(fileId,
                                new SimpleResponseListener<ClsMedia>() {
                                    @Override
                                    public void onSuccess(ClsMedia response) {
                                        // Reloading refreshes mPlaylist and re-runs
                                        // setupClsControls, so play appears once the list is no
                                        // longer empty.
                                        loadClsMediaPlaylist();
                                    }

                                    @Override
                                    public void onError(CloudStreamError error) {
                                        Toast.makeText(MyVideoActivity.this, error.getDetailedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Showing a dialog on a finishing activity fails with a window error, so the prompt is
        // dropped in that case.
        if (!isFinishing()) {
            mAlertDialog.show();
        }
    }

    @Override
    public void setupClsControls() {
        if (AppController.DEBUG)
            Log.d("CLOUDSTREAMLOG", "setupClsControls: cls state: " + mClsCtrl.getCurrentClsState());

        // Every button is hidden first, and only those valid for the current state are shown
        // again. The playlist button stays visible in every state, and an unlisted state shows
        // nothing else.
        btnClsPlay.setVisibility(View.GONE);
        btnClsPause.setVisibility(View.GONE);
        btnClsStop.setVisibility(View.GONE);
        btnClsRecord.setVisibility(View.GONE);
        btnClsRecordPause.setVisibility(View.GONE);
        btnClsRecordStop.setVisibility(View.GONE);
        txtClsRecDuration.setVisibility(View.GONE);
        btnClsPlaylist.setVisibility(View.VISIBLE);

        switch (mClsCtrl.getCurrentClsState()) {
            case CLS_STATE_BOT_STOPPED:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_STOPPED");
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsRecord.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING");
                btnClsPause.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_PLAYING_PAUSED:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_PLAYING_PAUSED");
                btnClsPlay.setVisibility(View.VISIBLE);
                btnClsStop.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING");
                btnClsRecordPause.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            case CLS_STATE_BOT_RECORDING_PAUSED:
                if (AppController.DEBUG)
                    Log.d("CLOUDSTREAMLOG", "CLS_STATE_BOT_RECORDING_PAUSED");
                btnClsRecord.setVisibility(View.VISIBLE);
                btnClsRecordStop.setVisibility(View.VISIBLE);
                txtClsRecDuration.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Play is hidden only when the playlist is loaded and empty. While mPlaylist is still
        // null, the state alone decides.
        if (mPlaylist != null && mPlaylist.getSize() == 0) {
            btnClsPlay.setVisibility(View.GONE);
        }
        // Recording needs a voice user who is not a bot. Without one, the record button is hidden
        // whatever the state.
        if (!mAppController.hasMediaVoiceUser()) {
            btnClsRecord.setVisibility(View.GONE);
        } else {
            String nick = mAppController.getMediaVoiceUser().getNickname();
            if (nick != null && mAppController.isBot(nick)) { // no recording while a bot holds the voice
                btnClsRecord.setVisibility(View.GONE);
            }
        }

        // This runs last, so a lost connection locks every control shown above and a live one
        // unlocks them.
        if (connectionLost) {
            lockClsControls();
        } else {
            unlockClsControls();
        }

        showNotification();
    }
}
