package tv.ip.my.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import tv.ip.my.R;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.my.model.ChatMessage;
import tv.ip.my.model.Conversation;
import tv.ip.platform.NotificationParams;

/**
 * The private conversation with one user (EXTRA_TARGET_USER), or a group's (EXTRA_IS_GROUP), in a
 * screen of its own; EXTRA_SEND_MESSAGE is a text put ready to send.
 */
public class MyPrivateMessageActivity extends MyBaseActivity {
    private static final String FRAGMENT_TAG = "private_message";

    private String targetUser;
    private boolean isGroup;
    private Toolbar appBar;
    private PrivateMessageFragment privateMessageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetUser = getIntent().getStringExtra("EXTRA_TARGET_USER");
        if (targetUser == null || targetUser.isEmpty() || isFinishing()) {
            finish();
            return;
        }
        isGroup = getIntent().getBooleanExtra("EXTRA_IS_GROUP", false);
        setContentView(R.layout.activity_private_message);

        appBar = findViewById(R.id.app_bar);
        appBar.setNavigationIcon(R.drawable.ic_arrow_back_main_24dp);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The name (or nick) opens the profile; a group has none to open.
        appBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isGroup) {
                    showProfile(targetUser);
                }
            }
        });
        showTitle();

        privateMessageFragment = (PrivateMessageFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (privateMessageFragment == null) {
            privateMessageFragment = PrivateMessageFragment.newInstance(targetUser, isGroup,
                    getIntent().getStringExtra("EXTRA_SEND_MESSAGE"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.private_message_fragment, privateMessageFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    private void showTitle() {
        Conversation conversation = MyDatabaseHelper.getInstance().getConversation(targetUser, isGroup);
        String name = conversation != null && conversation.getName() != null ? conversation.getName() : targetUser;
        setTitle(name);
        if (isGroup) {
            appBar.setSubtitle(R.string.chat_group);
        } else {
            appBar.setSubtitle(mAppController.isUserOnline(targetUser) ? getString(R.string.chat_online) : null);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (privateMessageFragment != null && privateMessageFragment.isSelectionModeActive()) {
            privateMessageFragment.clearSelection();
        } else {
            finish();
        }
    }

    public void showProfile(String nick) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, ProfileFragment.newInstance(nick))
                .addToBackStack("profile_fragment")
                .commit();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents() {
            @Override
            public void onNotification(NotificationParams params) {
                if (params.getType() == NotificationParams.NotificationType.NOTIFICATION_CHAT
                        && params.getConferenceId() == null && privateMessageFragment != null) {
                    privateMessageFragment.setMessage(params);
                }
            }

            @Override
            public void onMediaDownloadCompleted(ChatMessage chatMessage) {
                if (privateMessageFragment != null) {
                    privateMessageFragment.onAudioDownloadCompleted(chatMessage);
                }
            }

            @Override
            public void onMediaDownloadFailed(ChatMessage chatMessage) {
                Toast.makeText(MyPrivateMessageActivity.this, R.string.chat_download_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPrivateMessageStatusChange(long messageId, NotificationParams.NotificationStatus status, boolean readList) {
                if (privateMessageFragment != null) {
                    privateMessageFragment.updateStatus(messageId, status.ordinal(), readList);
                }
            }

            @Override
            public void onUserISON(String nick) {
                showTitle();
            }

            @Override
            public void onUserISOFF(String nick) {
                showTitle();
            }

            @Override
            public void onConnectionFailed() {
                appControllerEventsOnConnectionFailed();
            }

            @Override
            public void onDisconnected() {
                appControllerEventsOnDisconnected();
            }

            @Override
            public void onOffline() {
                appControllerEventsOnOffline();
            }

            @Override
            public void showSponsoredNotification(boolean enabled, boolean trustable, String operator) {
                showSponsorInfo(enabled, trustable, operator, true);
            }
        };
    }
}
