/*
 * Shows a user's profile over the current screen and lets the signed-in user follow, block,
 * message or call that user. It starts from the locally stored MyUser, or a blank one for the
 * nick, draws that at once, then fetches the basic profile from the services controller and stores
 * the answer in the database and in mUser before redrawing. Server callbacks reach the views only
 * through runOnUiThread, which does nothing once the fragment has no activity. setBusy shows
 * progress and disables follow and block while a request is out. A block change reloads the whole
 * profile, and a call first invites the user to the caller's own call channel, then opens it.
 */
package tv.ip.my.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Random;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.platform.NotificationParams;

/**
 * A user's profile over the screen: name, nick and avatar, then follow/unfollow, message, audio
 * and video call, and block/unblock. The limited view offers only follow; one's own profile
 * offers nothing. The relations changed here are stored, and the host's onProfileClose runs when
 * the profile is closed.
 */
public class ProfileFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_NICK = "nick";
    private static final String ARG_LIMITED = "limited";

    private String mNick;
    private boolean mLimited;
    /**
     * Starts from stored data, so the screen has something to show before the server answers.
     */
    private MyUser mUser;

    private SimpleDraweeView mAvatar;
    private TextView mName;
    private TextView mNickView;
    private TextView mRelation;
    private ProgressBar mProgress;
    private Button mBtnFollow;
    private Button mBtnBlock;
    private Button mBtnMessage;
    private Button mBtnAudioCall;
    private Button mBtnVideoCall;

    public static ProfileFragment newInstance(String nick) {
        return newInstance(nick, false);
    }

    public static ProfileFragment newInstance(String nick, boolean limited) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NICK, nick);
        args.putBoolean(ARG_LIMITED, limited);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNick = getArguments().getString(ARG_NICK);
        mLimited = getArguments().getBoolean(ARG_LIMITED, false);
        mUser = MyDatabaseHelper.getInstance().getUser(mNick);
        if (mUser == null) {
            // A nick unknown to the database gets a fresh user with only the nick.
            mUser = new MyUser(mNick);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        mAvatar = view.findViewById(R.id.img_avatar);
        mName = view.findViewById(R.id.txt_name);
        mNickView = view.findViewById(R.id.txt_nick);
        mRelation = view.findViewById(R.id.txt_relation);
        mProgress = view.findViewById(R.id.progress);
        mBtnFollow = view.findViewById(R.id.btn_follow);
        mBtnBlock = view.findViewById(R.id.btn_block);
        mBtnMessage = view.findViewById(R.id.btn_message);
        mBtnAudioCall = view.findViewById(R.id.btn_audio_call);
        mBtnVideoCall = view.findViewById(R.id.btn_video_call);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mBtnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the opposite of the following state known now.
                setFollow(!mUser.isFollowing());
            }
        });
        mBtnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unblocking runs at once; blocking asks for confirmation first.
                if (mUser.isBlocked()) {
                    setBlock(false);
                } else {
                    confirmBlock();
                }
            }
        });
        mBtnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyPrivateMessageActivity.class);
                // Opens a private, not group, conversation with this nick.
                intent.putExtra("EXTRA_TARGET_USER", mNick);
                intent.putExtra("EXTRA_IS_GROUP", false);
                startActivity(intent);
            }
        });
        mBtnAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(true);
            }
        });
        mBtnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(false);
            }
        });

        // Draws the stored state first, then fetches the server's.
        updateView();
        loadProfile();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a profile taken off the screen counts as closed, not one destroyed with its host.
        if (isRemoving() && getActivity() instanceof MyBaseActivity) {
            ((MyBaseActivity) getActivity()).onProfileClose();
        }
    }

    private void close() {
        // Does nothing once the fragment is detached from a manager.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private boolean isMe() {
        String myNick = AppController.getInstance().getAppSettings().getUserInfo().getNick();
        // Compared ignoring case; with no own nick known, no profile counts as one's own.
        return myNick != null && myNick.equalsIgnoreCase(mNick);
    }

    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    private void updateView() {
        // Before onCreateView there are no views to fill.
        if (mName == null) {
            return;
        }
        AppSettings settings = AppController.getInstance().getAppSettings();
        mAvatar.setImageURI(Uri.parse(settings.getUserAvatarThumbUri(mNick)));
        mName.setText(displayName());
        mNickView.setText(mNick);

        // Blocked wins over the follow states; following each other is shown as friends.
        if (mUser.isBlocked()) {
            mRelation.setText(R.string.you_blocked_user);
            mRelation.setVisibility(View.VISIBLE);
        } else if (mUser.isFollower() && mUser.isFollowing()) {
            mRelation.setText(R.string.you_are_friends);
            mRelation.setVisibility(View.VISIBLE);
        } else if (mUser.isFollower()) {
            mRelation.setText(R.string.follows_you);
            mRelation.setVisibility(View.VISIBLE);
        } else {
            mRelation.setVisibility(View.GONE);
        }

        mBtnFollow.setText(mUser.isFollowing() ? R.string.unfollow : R.string.follow);
        mBtnBlock.setText(mUser.isBlocked() ? R.string.unblock : R.string.block);

        // No actions on one's own profile; the limited view keeps only follow. Calls are not
        // offered from inside a channel.
        boolean me = isMe();
        // Full actions need another user's profile, a view that is not limited, and a user for
        // whom isIrmUser is false. Example: the limited view of an unblocked other user shows only
        // follow.
        boolean full = !me && !mLimited && !mUser.isIrmUser();
        // Calls also need an unblocked user and no channel open in AppController.
        boolean canCall = full && !mUser.isBlocked() && AppController.getInstance().getChannel() == null;
        // Follow stays in the limited view but is hidden for blocked users.
        mBtnFollow.setVisibility(!me && !mUser.isBlocked() && !mUser.isIrmUser() ? View.VISIBLE : View.GONE);
        mBtnBlock.setVisibility(full ? View.VISIBLE : View.GONE);
        mBtnMessage.setVisibility(full && !mUser.isBlocked() ? View.VISIBLE : View.GONE);
        mBtnAudioCall.setVisibility(canCall ? View.VISIBLE : View.GONE);
        mBtnVideoCall.setVisibility(canCall ? View.VISIBLE : View.GONE);
    }

    private void setBusy(final boolean busy) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress bar is checked as the marker that the views exist, since all of
                // them are set together in onCreateView.
                if (mProgress != null) {
                    mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
                    mBtnFollow.setEnabled(!busy);
                    mBtnBlock.setEnabled(!busy);
                }
            }
        });
    }

    /** Told on the screen that asked, even if the profile is closed before the message is shown. */
    private void showMessage(final String message) {
        final Context context = getActivity();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The context was captured before posting, so the toast can still be shown after
                // the profile closes.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void refresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /** Fetches name, avatar and relations, and stores them. */
    private void loadProfile() {
        setBusy(true);
        AppController.getInstance().getMyServicesController().getUserBasicProfile(mNick, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // the buttons come back once the relations they act on are known
                try {
                    JSONObject body = ((JSONObject) response).getJSONObject("body");
                    // isNull is checked first so a JSON null is stored as null rather than as
                    // text.
                    String name = body.isNull("name") ? null : body.optString("name");
                    String avatarId = body.isNull("avatar_id") ? null : body.optString("avatar_id");
                    MyDatabaseHelper db = MyDatabaseHelper.getInstance();
                    db.setBasicInfo(mNick, name, avatarId);
                    // Missing booleans read as false through optBoolean.
                    db.setFollowing(mNick, body.optBoolean("following"));
                    db.setBlocked(mNick, body.optBoolean("blocked"));
                    mUser.setName(name);
                    mUser.setAvatarId(avatarId);
                    // The follower flag is kept only in mUser; the database here gets name,
                    // avatar, following and blocked.
                    mUser.setFollower(body.optBoolean("follower"));
                    mUser.setFollowing(body.optBoolean("following"));
                    mUser.setBlocked(body.optBoolean("blocked"));
                } finally {
                    // Busy is cleared even if parsing throws; the JSONException still leaves the
                    // method and the redraw is skipped.
                    setBusy(false);
                }
                refresh();
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                setBusy(false);
                AppController.getInstance().parseServicesErrorMessages(error, type, mUser);
                // Only a 404 tells the user the profile is unavailable; isAdded is checked because
                // getString needs an attached fragment.
                if (error != null && error.getCode() == 404 && isAdded()) {
                    showMessage(getString(R.string.profile_unavailable));
                }
                // Redraws with whatever state is already held.
                refresh();
            }
        });
    }

    private void setFollow(boolean follow) {
        setBusy(true);
        AppController.getInstance().getMyServicesController().setUserFollow(mNick, follow, false, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                try {
                    // getBoolean throws if the answer lacks "following"; the finally block still
                    // clears busy.
                    boolean following = ((JSONObject) response).getJSONObject("body").getBoolean("following");
                    MyDatabaseHelper.getInstance().setFollowing(mNick, following);
                    mUser.setFollowing(following);
                } finally {
                    setBusy(false);
                }
                refresh();
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                actionFailed(error, type);
            }
        });
    }

    private String displayName() {
        // An empty or missing name falls back to the nick.
        return mUser.getName() != null && !mUser.getName().isEmpty() ? mUser.getName() : mNick;
    }

    private void confirmBlock() {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getString(R.string.block_dialog_message), displayName()))
                .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blocking runs only after the positive button.
                        setBlock(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Blocking also ends the follows both ways, so the whole profile is loaded again. */
    private void setBlock(boolean block) {
        setBusy(true);
        AppController.getInstance().getMyServicesController().setUserBlock(mNick, block, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                // Busy is not cleared here: loadProfile sets it again and its own callbacks clear
                // it.
                boolean blocked = ((JSONObject) response).getJSONObject("body").getBoolean("blocked");
                MyDatabaseHelper.getInstance().setBlocked(mNick, blocked);
                mUser.setBlocked(blocked);
                loadProfile();
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                actionFailed(error, type);
            }
        });
    }

    /**
     * Calls the user: invites the user to the signed-in user's call channel (with a new
     * password), then opens that channel once the invite reached the user.
     */
    private void call(final boolean audioOnly) {
        final AppController app = AppController.getInstance();
        // The channel is the own nick plus the settings' call suffix, and the topic is the own
        // nick.
        final String channel = app.getAppSettings().getUserInfo().getNick() + app.getAppSettings().getUserCallChannelSuffix();
        final String topic = app.getAppSettings().getUserInfo().getNick();
        // A new channel password is made before the invite and read back to go with it.
        app.setChannelPwd();
        final String password = app.getChannelPwd();
        setBusy(true);
        app.getMyServicesController().inviteUsersToCall(Collections.singletonList(mNick), false,
                Math.abs(new Random().nextInt()), channel, password, topic, audioOnly, app.getCurrentTimeMillis(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                        setBusy(false);
                        JSONArray invited = ((JSONObject) response).getJSONObject("body").optJSONArray("invited");
                        // A missing or empty invited list means the user could not be invited: a
                        // message is shown and no channel opens.
                        if (invited == null || invited.length() == 0) {
                            if (isAdded()) {
                                showMessage(String.format(getString(R.string.call_not_allowed), displayName()));
                            }
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a MyBaseActivity host opens the call; a detached fragment
                                // has no activity and stops here.
                                if (!(getActivity() instanceof MyBaseActivity)) {
                                    return;
                                }
                                // Audio-only also turns the camera off.
                                app.setAudioOnly(audioOnly);
                                app.setCameraEnabled(!audioOnly);
                                // rung over the engine too, once the call channel is entered
                                app.setPendingInvites(Collections.singletonList(mNick));
                                SharedPreferences.Editor editor = getActivity()
                                        .getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
                                // The call's password is kept in the app's preferences under
                                // "last_password" before the channel opens.
                                editor.putString("last_password", password);
                                editor.apply();
                                // a call is private: its key went with the invite
                                startActivity(new Intent(getActivity(), MyVideoActivity.class)
                                        .putExtra("EXTRA_CHANNEL", channel).putExtra("EXTRA_CHANNEL_TOPIC", topic)
                                        .putExtra("EXTRA_CHANNEL_PRIVATE", true));
                            }
                        });
                    }

                    @Override
                    public void onError(ResponseError error, Object response, NotificationParams.NotificationType type) {
                        actionFailed(error, type);
                    }
                });
    }

    /** A follow, block or call invite the server refused: the user is told. */
    private void actionFailed(ResponseError error, NotificationParams.NotificationType type) {
        // Busy is cleared, the error is parsed without a user, and the message is shown only while
        // attached.
        setBusy(false);
        AppController.getInstance().parseServicesErrorMessages(error, type, null);
        if (isAdded()) {
            showMessage(getString(R.string.profile_action_failed));
        }
    }
}
