package tv.ip.my.activities;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.FileTransferController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.OutgoingCallFragment;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.quiz.QuizController;

/**
 * Video channel screen. It owns the channel session while shown: it leaves the channel in
 * onDestroy unless a channel switch has already done so, and it either resets the channel data or
 * asks for the next channel to be entered.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents, CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private ViewGroup bottomView;
    private ImageButton btnRetractChat;
    private ChannelChatInterface chatFragment;
	private FloatingActionMenu mBtnFloatActionMenu;
    private CloudStreamController mClsCtrl;
    private View mConnectionInfo;
	private String mCurrentChannel;
    private ResponseListener mResponseListener;
    private SensorManager mSensorManager;
    private TextView mTxtConnectionInfo;
    private Runnable onPauseDelayedRunnable;
    private OutgoingCallFragment outgoingCallFragment;
    private Runnable overlayFullRunnable;
    private Runnable overlayRunnable;
    private PrivateMessageFragment privateMessageFragment;
    private Runnable requestChannelInfoRunnable;
    private LinearLayout rootView;
    private ViewGroup topView;
    private TextView txtClsCounterTitle;
    PowerManager.WakeLock wakeLock;
    private boolean isActivityPaused;
    private boolean retainChannelData;
    private boolean alreadyLeaveChannel;
    private Handler overlayHandler;
    private Handler overlayFullHandler;
    private Handler onPauseDelayedHandler;
    private Handler requestChannelInfoHandler;
    private String mChannelTopic;
    private String mChannelTopicToChange;
    private boolean isPrivate;
    private boolean fullScreenChat;
    private Handler removeUserFromListHandler;
    private Handler removeSelfVoiceHandler;
    private FileTransferController fileTransferController;
    private QuizController quizController;
    private Runnable removeUserFromListRunnable;
    private Runnable removeSelfVoiceRunnable;
    protected Handler recordTimerHandler;
    private Runnable recordTimerRunnable;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        // The extras are applied before the switch check below, so getChannel() already returns
        // the new channel while mCurrentChannel still holds the one on screen.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String channel = extras.getString("EXTRA_CHANNEL");
            mAppController.setChannel(channel);
            String topic = extras.getString("EXTRA_CHANNEL_TOPIC", null);
            if (topic != null) {
                mChannelTopic = topic;
                mChannelTopicToChange = topic;
            }

            isPrivate = extras.getBoolean("EXTRA_CHANNEL_PRIVATE", false);

            boolean insideVideoActivity = extras.getBoolean("EXTRA_INSIDE_CHANNEL", false);

            if (AppController.DEBUG) {
                Log.d("CALLLOG", "MyVideoActivity: onResume");
            }
            // The check runs only when both names are known and differ ignoring case. Re-sending
            // the same channel, or a first intent with no current channel, keeps this activity.
            if (mAppController.getChannel() != null && mCurrentChannel != null && !mAppController.getChannel().equalsIgnoreCase(mCurrentChannel)) {
                if (AppController.DEBUG)
                    Log.d("CALLLOG", "MyVideoActivity: onResume: mAppController.getChannel() != null");
                // retainChannelData makes onDestroy broadcast REQUEST_ENTER_CHANNEL for the new
                // channel instead of resetting the data. alreadyLeaveChannel keeps onDestroy from
                // leaving a second time.
                retainChannelData = true;
                mAppController.requestLeaveChannel(retainChannelData, insideVideoActivity);
                alreadyLeaveChannel = true;
                if (AppController.DEBUG)
                    Log.d("CHANNELBUGLOG", "MyVideoActivity: onNewIntent != channel -> finish");
                finish();
                return;
            }
        }

		// A "close" action closes the screen even when channel extras were also present, unless a
		// switch above has already finished it. FORCE is passed on to closeActivity.
		String action = intent.getAction();
		boolean force = intent.getBooleanExtra("FORCE", false);

		if (action != null) {
			switch (action) {
				case "close":
					closeActivity(force);
					break;
			}
		}
	}

    @Override
    public void onBackPressed() {
        // The checks run in priority order and each one consumes the press. An open quiz swallows
        // Back completely.
        if (quizController != null && quizController.isViewOpen()) {
            return;
        }

        if (mBtnFloatActionMenu.isOpened()) {
            mBtnFloatActionMenu.close(true);
			return;
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return;
		} else if (privateMessageFragment != null) {
			if (privateMessageFragment.isSelectionModeActive()) {
				privateMessageFragment.clearSelection();
			}else {
				closePrivateMessage();
			}
			return;
		}else if (outgoingCallFragment != null) {
            // Backing out of an outgoing call also hangs up on the invited targets before forcing
            // the close.
            outgoingCallFragment.closeOutgoingCallView();
            mAppController.sendHangupMessageToTargets();
            closeActivity(true);

            return;
		}else if (chatFragment != null && chatFragment.isSelctionModeActive()) {
			chatFragment.clearSelection();
			return;
		} else if (fullScreenChat && btnRetractChat != null) {
			btnRetractChat.performClick();
			return;
		}

        closeActivity(false);
    }

    @Override
    public void onResume() {
        super.onResume();

	    setupActivity();

	    // This cancels the delayed work posted by onPause, so that work only runs if the screen
	    // stays paused for the full 15 s.
	    onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);

	    mAppController.setCurrentState(AppController.AppState.TRANSMISSION);


        if (mAppController.isConnecting()) {
            mConnectionInfo.setVisibility(View.VISIBLE);
            mTxtConnectionInfo.setText("Conectando...");
        }

	    isActivityPaused = false;

        mAppController.setVideoRx(true);
        mAppController.setAudioRx(true);
        mAppController.resumeAudioIO();

        if (mAppController.isMyChannel() || mAppController.isIAmOperator()) {
            lockClsControls(true);
            loadClsMediaPlaylist();
            setupClsControls();
        }

        if (AppController.DEBUG) {
            Log.d("CALLLOG", "MyVideoActivity: onResume");
        }
        // This repeats the switch check from onNewIntent because the controller's channel can
        // change while the screen is in the background.
        if (mAppController.getChannel() != null && mCurrentChannel != null && !mAppController.getChannel().equalsIgnoreCase(mCurrentChannel)) {
	        if (AppController.DEBUG) {
		        Log.d("CALLLOG", "MyVideoActivity: onResume: mAppController.getChannel() != null");
	        }
	        retainChannelData = true;
	        mAppController.requestLeaveChannel(retainChannelData);
	        alreadyLeaveChannel = true;
	        if (AppController.DEBUG) Log.d("CHANNELBUGLOG", "MyVideoActivity: onResume != channel -> finish" );
	        finish();
            return;
        }

	    // The channel timestamp is written on resume, pause and stop, so it reflects the last time
	    // the screen was visible or left.
	    MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

	    mClsCtrl.addPlayerListener(this);

        if (mAppController.needRestartSponsorController()) {
            requestPhoneStatePermission();
        }
    }

    @Override
    public void onPause() {
	    if (AppController.DEBUG) {
		    Log.d("MyVideoActivity", "MyVideoActivity: onPause");
	    }
        super.onPause();

	    isActivityPaused = true;

        // Removing any pending copy first keeps repeated pauses from queuing several runs. Only
        // the latest 15 s countdown remains.
        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
        onPauseDelayedHandler.postDelayed(onPauseDelayedRunnable, 15000);

	    MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());

	    mClsCtrl.removePlayerListener(this);

    }

    @Override
    protected void onStop() {
	    if (AppController.DEBUG) {
		    Log.d("MyVideoActivity", "MyVideoActivity: onStop");
	    }
        super.onStop();
	    dismissDialogs();

	    MyDatabaseHelper.getInstance().setChannelTs(mAppController.getChannel(), AppController.getInstance().getCurrentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        if (AppController.DEBUG) Log.d("DESTROYLOG", "MyVideoActivity onDestroy");
        super.onDestroy();
        if (outgoingCallFragment != null) {
	        outgoingCallFragment.closeOutgoingCallView();
            outgoingCallFragment = null;
        }

	    hideNotification();

        // The wake lock is released only if it is still held. It is nulled either way.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
	    wakeLock = null;

	    mSensorManager.unregisterListener(this);

        // Every delayed runnable is cancelled so none of them fires against a destroyed activity.
        onPauseDelayedHandler.removeCallbacks(onPauseDelayedRunnable);
        removeUserFromListHandler.removeCallbacks(removeUserFromListRunnable);
        removeSelfVoiceHandler.removeCallbacks(removeSelfVoiceRunnable);
        requestChannelInfoHandler.removeCallbacks(requestChannelInfoRunnable);

        if (mAppController.getHand()) {
	        mAppController.setHand(false);
        }

        // An unfinished bot recording, running or paused, is cancelled. Paused playback is
        // deliberately left alone.
        if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING) || mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_RECORDING_PAUSED)) {
            clsCancelRecord();
        } else if (mClsCtrl.isCurrentClsState(CloudStreamController.ClsState.CLS_STATE_BOT_PLAYING_PAUSED))  {
            //Do nothing
        }

        recordTimerHandler.removeCallbacks(recordTimerRunnable);
        overlayHandler.removeCallbacks(overlayRunnable);
        overlayFullHandler.removeCallbacks(overlayFullRunnable);

        // A call this user owns is closed for everyone. Otherwise the user only leaves.
        if (!alreadyLeaveChannel) {
	        if (mAppController.isMyCall()) {
		        mAppController.requestCloseChannel();
            } else {
		        mAppController.requestLeaveChannel(retainChannelData);
            }
        }

        if (!retainChannelData) {
	        mAppController.resetChannelData();
        } else {
            // This reads getChannel() after the leave request, which carries retainChannelData, so
            // the name sent is the channel requested by the switch.
            Intent broadcast = new Intent("REQUEST_ENTER_CHANNEL");
            broadcast.putExtra("EXTRA_CHANNEL", mAppController.getChannel());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }

	    mAppController.onMyHeartAudioSessionFinish();

        if (AppController.DEBUG) Log.d("DESTROYLOG", "MyVideoActivity onDestroy end");

        if (fileTransferController != null) {
            fileTransferController.finish();
            fileTransferController = null;
        }

        if (quizController != null) {
            quizController.finish();
            quizController = null;
        }

        // When the close_app preference is set, the engine is stopped and the launcher activity is
        // restarted with CLEAR_TOP.
        if (getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getBoolean("close_app", false)) {

            mAppController.terminateEngine();
            Intent intent = new Intent(this, MyInitActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The full-screen chat keeps its own layout, so rotation does not re-weight the views.
        if (fullScreenChat) {
            return;
        }

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setOrientation(LinearLayout.HORIZONTAL);
            // A width of 0 lets the weights share the row: video 4 parts to bottom 5 parts, about
            // 44%/56%.
            topView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f));
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.0f));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();
            // dp to px. For example, 24 dp at density 2.0 gives 48 px, and the cast truncates
            // fractions.
            int dimension = (int) ((24) * getResources().getDisplayMetrics().density);
            layoutParams.setMargins(0, dimension, 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParams);

            hideBottomView(true);
        } else {
            rootView.setOrientation(LinearLayout.VERTICAL);
            // In portrait, heights are split 2.2 to 4, about 35% video and 65% bottom view.
            topView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2.2f));
            bottomView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4.0f));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)txtClsCounterTitle.getLayoutParams();
            int dimension = (int) ((48) * getResources().getDisplayMetrics().density);
            layoutParams.setMargins(0, dimension, 0, 0);
            txtClsCounterTitle.setLayoutParams(layoutParams);

            showBottomView(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

	@Override
	public void onCreatePrivateMessage(String withUser, boolean autoOpen) {
		showPrivateMessage(withUser, autoOpen);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the picker started in showUserListToResult.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // "users" is expected to be a JSON array of user-name strings. A missing extra is
                // ignored, and a malformed array is only logged.
                String users = data.getStringExtra("users");
                if (users == null)
                    return;
                try {
                    JSONArray userArray = new JSONArray(users);
                    List<String> chosen = new ArrayList<>();
                    for (int i = 0; i < userArray.length(); i++) {
                        chosen.add(userArray.getString(i));
                    }

                    // Calls and channels use different invites. The channel password is sent only
                    // for private channels.
                    if (mAppController.isCall()) {
                        mAppController.getMyServicesController().inviteUsersToCall(chosen, false, Math.abs(new Random().nextInt()), mAppController.getChannel(), (mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null), mChannelTopic, mAppController.isAudioOnly(), AppController.getInstance().getCurrentTimeMillis(), mResponseListener);
                    } else {
                        mAppController.getMyServicesController().inviteUsersToChannel(chosen, mAppController.getChannel(), (mAppController.isChannelPrivate() ? mAppController.getChannelPwd() : null), mChannelTopic, AppController.getInstance().getCurrentTimeMillis(), mResponseListener);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void showUserListToResult() {
        Intent intent = new Intent(this, MyUserListActivity.class);
        // Multiple selection is requested so that the result can carry several users in the
        // "users" array.
        intent.putExtra("EXTRA_TYPE", 5);
        intent.putExtra("ACTION_CHOSE_MULTIPLE", true);
        intent.putExtra("EXTRA_TITLE", "Convidar");
        startActivityForResult(intent, 1);
    }
}
