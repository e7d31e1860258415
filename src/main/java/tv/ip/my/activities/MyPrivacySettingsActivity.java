/*
 * Shows and edits the account's privacy rules for private chat, video call, audio call, channel
 * invites and group adds. It also handles the appear-online and secure-messages-only switches and
 * the logout and account-removal actions. Each of the five rules is held in an Integer field as a
 * PrivacyState ordinal, which also indexes the three option labels. onCreate seeds the fields from
 * the local config database, renders them, then asks the server through getSettings, whose reply
 * overwrites the fields, the database and the view. Picking an option in showChoiceDialog updates
 * the field, label and database at once; updateSettings then sends the whole set, and after
 * success or failure getSettings reloads the server's copy.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.view.DialogInfo;

public class MyPrivacySettingsActivity extends MyBaseActivity {

    /**
     * Clickable rows that open the choice dialog for each rule; the two switches act directly on
     * app settings instead.
     */
    private View btnPrivateChat;
    private View btnVideoCall;
    private View btnAudioCall;
    private View btnChannelInvite;
    private View btnGroupAdd;
    private SwitchCompat btnAppearOnline;
    private SwitchCompat btnOnlySecureMessage;

    /**
     * Labels showing the option text of each rule, kept in step by updateView and by the choice
     * dialog.
     */
    private TextView txtPrivateChat;
    private TextView txtVideoCall;
    private TextView txtAudioCall;
    private TextView txtChannelInvite;
    private TextView txtGroupAdd;

    private Toolbar mAppBar;

    /**
     * Option labels in dialog order. updateView and showChoiceDialog index this array with the
     * stored rule value, so each position must line up with the PrivacyState ordinal whose label
     * it holds: 0 for all users, 1 for friends only, 2 for not allowed.
     */
    private CharSequence[] choiceOptionsStr = new CharSequence[3];

    /**
     * Current rule per category as a PrivacyState ordinal. onCreate falls back to ENABLE_TO_ALL
     * for each missing database value, so none is null afterwards, and getSettings replaces all
     * five on each server reply.
     */
    private Integer privateChat;
    private Integer videoCall;
    private Integer audioCall;
    private Integer channelInvite;
    private Integer groupAdd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);

        // The toolbar becomes the action bar with an up arrow only when the layout has it;
        // onOptionsItemSelected handles that arrow by finishing.
        mAppBar = findViewById(R.id.app_bar);

        if (mAppBar != null) {
            mAppBar.setTitle(getString(R.string.privacy));
            setSupportActionBar(mAppBar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Filled before updateView runs below, because updateView uses these entries as the label
        // text.
        choiceOptionsStr[0] = getString(R.string.from_all_users);
        choiceOptionsStr[1] = getString(R.string.friends_only);
        choiceOptionsStr[2] = getString(R.string.not_allow);

        // Cached values from the last server reply or user choice are shown first. A key with no
        // stored value reads as null and is shown as allowed for all users until the server
        // answers.
        privateChat = MyDatabaseHelper.getInstance()
                .getConfigIntValue(AppSettings.GLOBAL_DB_PRIVACY_PRIVATE_CHAT_KEY);

        if (privateChat == null) {
            privateChat = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
        }

        videoCall = MyDatabaseHelper.getInstance()
                .getConfigIntValue(AppSettings.GLOBAL_DB_PRIVACY_VIDEO_CALL_KEY);

        if (videoCall == null) {
            videoCall = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
        }

        audioCall = MyDatabaseHelper.getInstance()
                .getConfigIntValue(AppSettings.GLOBAL_DB_PRIVACY_AUDIO_CALL_KEY);

        if (audioCall == null) {
            audioCall = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
        }

        channelInvite = MyDatabaseHelper.getInstance()
                .getConfigIntValue(AppSettings.GLOBAL_DB_PRIVACY_CHANNEL_INVITE_KEY);

        if (channelInvite == null) {
            channelInvite = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
        }

        groupAdd = MyDatabaseHelper.getInstance()
                .getConfigIntValue(AppSettings.GLOBAL_DB_PRIVACY_GROUP_ADD_KEY);

        if (groupAdd == null) {
            groupAdd = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
        }

        btnPrivateChat = findViewById(R.id.btn_private_chat);
        btnVideoCall = findViewById(R.id.btn_video_call);
        btnAudioCall = findViewById(R.id.btn_audio_call);
        btnChannelInvite = findViewById(R.id.btn_channel_invite);
        btnGroupAdd = findViewById(R.id.btn_group_add);
        btnAppearOnline = findViewById(R.id.btn_switch_appear_online);
        btnOnlySecureMessage = findViewById(R.id.btn_switch_secure_messages);

        txtPrivateChat = findViewById(R.id.txt_private_chat);
        txtVideoCall = findViewById(R.id.txt_video_call);
        txtAudioCall = findViewById(R.id.txt_audio_call);
        txtChannelInvite = findViewById(R.id.txt_channel_invite);
        txtGroupAdd = findViewById(R.id.txt_group_add);

        btnPrivateChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(PrivacyConfig.PRIVATE_CHAT);
            }
        });

        btnVideoCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(PrivacyConfig.VIDEO_CALL);
            }
        });

        btnAudioCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(PrivacyConfig.AUDIO_CALL);
            }
        });

        btnChannelInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(PrivacyConfig.CHANNEL_INVITE);
            }
        });

        btnGroupAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(PrivacyConfig.GROUP_ADD);
            }
        });

        // A click listener rather than a checked-change listener, so the setChecked call in
        // updateView sends no appear-online update and only a user tap reaches
        // updateAppearOnlineState.
        btnAppearOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAppearOnlineState(btnAppearOnline);
            }
        });

        // The stored value is set before the listener is attached, so restoring it does not write
        // the same setting back.
        btnOnlySecureMessage.setChecked(mAppController.getAppSettings().sendSecureMessageOnly());

        btnOnlySecureMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mAppController.getAppSettings().setSendSecureMessageOnly(isChecked);
            }
        });

        // Renders the cached values right away; the server reply from getSettings calls updateView
        // again later.
        updateView();

        Button logoutButton = findViewById(R.id.btn_logout);
        Button removeAccountButton = findViewById(R.id.btn_remove_account);

        // Logout asks for confirmation first. Only the positive button calls requestUnregister;
        // the negative button just closes the dialog.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                        .setTitle(R.string.logout_dialog_title)
                        .setMessage(R.string.logout_dialog_message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAppController.getServicesController().requestUnregister(false, false);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        });

        // Account removal is offered only in debug builds; otherwise the button is hidden and
        // disabled. It goes through the same requestUnregister call as logout, with both flags set
        // to true instead of false.
        if (AppController.DEBUG) {
            removeAccountButton.setVisibility(View.VISIBLE);
            removeAccountButton.setEnabled(true);
            removeAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAlertDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                            .setTitle(R.string.remove_account_dialog_title)
                            .setMessage(R.string.remove_account_dialog_message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mAppController.getServicesController().requestUnregister(true, true);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            });
        } else {
            removeAccountButton.setVisibility(View.GONE);
            removeAccountButton.setEnabled(false);
        }

        // Called last so that every view touched by the reply's updateView is already bound.
        getSettings();
    }

    /**
     * The up arrow set in onCreate closes the screen; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the full rule list from the five fields and sends it in one call, so the server gets
     * every rule each time, not just the changed one. Only restricted rules are encoded: an
     * allowed-for-all rule is left out, a friends-only rule carries friends true, and a disabled
     * rule carries the action alone. For example, videoCall FRIENDS_ONLY and groupAdd DISABLED
     * with the rest allowed give [{"action":"video","friends":true},{"action":"group-add"}]; all
     * allowed gives an empty array.
     */
    private void updateSettings() {

        JSONArray data;
        data = new JSONArray();

        try {

            // The Integer field is unboxed to compare with the int ordinal. The action names
            // written here (text, video, audio, share, group-add) must match the ones getSettings
            // parses.
            if (privateChat != AppController.PrivacyState.ENABLE_TO_ALL.ordinal()) {

                JSONObject jsonData = new JSONObject();

                jsonData.put("action", "text");

                if (privateChat == AppController.PrivacyState.FRIENDS_ONLY.ordinal()) {
                    jsonData.put("friends", true);
                }

                data.put(jsonData);
            }

            if (videoCall != AppController.PrivacyState.ENABLE_TO_ALL.ordinal()) {

                JSONObject jsonData = new JSONObject();

                jsonData.put("action", "video");

                if (videoCall == AppController.PrivacyState.FRIENDS_ONLY.ordinal()) {
                    jsonData.put("friends", true);
                }

                data.put(jsonData);
            }

            if (audioCall != AppController.PrivacyState.ENABLE_TO_ALL.ordinal()) {

                JSONObject jsonData = new JSONObject();

                jsonData.put("action", "audio");

                if (audioCall == AppController.PrivacyState.FRIENDS_ONLY.ordinal()) {
                    jsonData.put("friends", true);
                }

                data.put(jsonData);
            }

            if (channelInvite != AppController.PrivacyState.ENABLE_TO_ALL.ordinal()) {

                JSONObject jsonData = new JSONObject();

                jsonData.put("action", "share");

                if (channelInvite == AppController.PrivacyState.FRIENDS_ONLY.ordinal()) {
                    jsonData.put("friends", true);
                }

                data.put(jsonData);
            }

            if (groupAdd != AppController.PrivacyState.ENABLE_TO_ALL.ordinal()) {

                JSONObject jsonData = new JSONObject();

                jsonData.put("action", "group-add");

                if (groupAdd == AppController.PrivacyState.FRIENDS_ONLY.ordinal()) {
                    jsonData.put("friends", true);
                }

                data.put(jsonData);
            }

        } catch (JSONException e) {
            // A JSON error only prints the trace; entries already added to data are still sent
            // below.
            e.printStackTrace();
        }

        // On success only the set-privacy notification triggers a reload, so the labels end up
        // showing the server's stored rules rather than the local choice.
        ResponseListener responseListener = new ResponseListener() {

            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {

                if (notificationType == NotificationParams.NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getSettings();
                        }
                    });
                }
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType notificationType) {

                // On failure the screen reloads the server's rules, which replaces the optimistic
                // local choice in the fields, database and labels, and then shows a fixed error
                // message with a single Ok button.
                DialogInfo.dismiss(mProgressDialog);

                runOnUiThread(new Runnable() {
                    public void run() {
                        getSettings();

                        // The message is skipped while the activity is finishing, since showing a
                        // dialog on a finishing activity can fail.
                        if (!isFinishing()) {
                            mAlertDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this)
                                    .setMessage("N\u00e3o foi poss\u00edvel aplicar as altera\u00e7\u00f5es. Tente novamente mais tarde.")
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        };

        // Both handlers post their view work through runOnUiThread, so they work on whichever
        // thread the services controller calls them.
        mAppController.getMyServicesController().setPrivacy(data, responseListener);

    }

    /**
     * Fetches the rules from the server. The listener only overrides onSuccess and ignores every
     * notification type except get-privacy.
     */
    private void getSettings() {

        ResponseListener responseListener = new ResponseListener() {

            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {

                if (notificationType == NotificationParams.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS) {

                    String strAction;
                    boolean bFriends;
                    // The reply must be a JSONObject with a body array. getJSONArray throws
                    // JSONException if the key is missing, and onSuccess passes it to its caller
                    // before any field has been reset.
                    JSONArray dados = ((JSONObject) response).getJSONArray("body");
                    Log.d("LOGPRIVACY", dados.toString());

                    // Every rule is reset to allowed-for-all first because the server lists only
                    // restricted actions; a category absent from the body means no restriction.
                    privateChat = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
                    videoCall = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
                    audioCall = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
                    channelInvite = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();
                    groupAdd = AppController.PrivacyState.ENABLE_TO_ALL.ordinal();

                    for (int i = 0; i < dados.length(); i++) {
                        JSONObject object = dados.getJSONObject(i);
                        // A missing action reads as an empty string and matches no branch, so the
                        // entry is skipped; a missing friends value reads as false and means
                        // disabled. Matching ignores case, and if one action appears twice the
                        // later entry wins. For example, {"action":"audio"} sets audioCall to
                        // DISABLED, and {"action":"Audio","friends":true} sets it to FRIENDS_ONLY.
                        strAction = object.optString("action", "");
                        bFriends = object.optBoolean("friends", false);

                        if (strAction.equalsIgnoreCase("text")) {

                            if (bFriends) {
                                privateChat = AppController.PrivacyState.FRIENDS_ONLY.ordinal();
                            } else {
                                privateChat = AppController.PrivacyState.DISABLED.ordinal();
                            }
                        } else if (strAction.equalsIgnoreCase("video")) {
                            if (bFriends) {
                                videoCall = AppController.PrivacyState.FRIENDS_ONLY.ordinal();
                            } else {
                                videoCall = AppController.PrivacyState.DISABLED.ordinal();
                            }
                        } else if (strAction.equalsIgnoreCase("audio")) {

                            if (bFriends) {
                                audioCall = AppController.PrivacyState.FRIENDS_ONLY.ordinal();
                            } else {
                                audioCall = AppController.PrivacyState.DISABLED.ordinal();
                            }

                        } else if (strAction.equalsIgnoreCase("share")) {

                            if (bFriends) {
                                channelInvite = AppController.PrivacyState.FRIENDS_ONLY.ordinal();
                            } else {
                                channelInvite = AppController.PrivacyState.DISABLED.ordinal();
                            }

                        } else if (strAction.equalsIgnoreCase("group-add")) {

                            if (bFriends) {
                                groupAdd = AppController.PrivacyState.FRIENDS_ONLY.ordinal();
                            } else {
                                groupAdd = AppController.PrivacyState.DISABLED.ordinal();
                            }
                        }
                    }

                    // The parsed values are cached so the next onCreate shows them before the
                    // server answers. These writes run on the thread that delivered the reply,
                    // before the view update is posted.
                    MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_PRIVATE_CHAT_KEY, privateChat);
                    MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_VIDEO_CALL_KEY, videoCall);
                    MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_AUDIO_CALL_KEY, audioCall);
                    MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_CHANNEL_INVITE_KEY, channelInvite);
                    MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_GROUP_ADD_KEY, groupAdd);

                    // The fields are written on the callback's thread and read by updateView on
                    // the main thread after this post.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateView();
                        }
                    });
                }
            }

        };

        mAppController.getMyServicesController().getPrivacy(responseListener);
    }

    /**
     * Redraws the five labels from the fields and the appear-online switch from the app
     * controller. A field outside 0 to 2 would throw ArrayIndexOutOfBoundsException at these
     * lookups.
     */
    private void updateView() {

        txtPrivateChat.setText(choiceOptionsStr[privateChat]);
        txtVideoCall.setText(choiceOptionsStr[videoCall]);
        txtAudioCall.setText(choiceOptionsStr[audioCall]);
        txtChannelInvite.setText(choiceOptionsStr[channelInvite]);
        txtGroupAdd.setText(choiceOptionsStr[groupAdd]);
        btnAppearOnline.setChecked(mAppController.isAppearOnline());
    }

    /**
     * Opens a single-choice list for one rule with its current value preselected. Choosing an item
     * applies it locally at once, then pushes all rules with updateSettings.
     */
    private void showChoiceDialog(final PrivacyConfig config) {

        // Starts at 0 and is overwritten by each enum case, so the preselected row is the field's
        // stored ordinal.
        Integer value = 0;

        switch (config) {
            case PRIVATE_CHAT:
                value = privateChat;
                break;
            case VIDEO_CALL:
                value = videoCall;
                break;
            case AUDIO_CALL:
                value = audioCall;
                break;
            case CHANNEL_INVITE:
                value = channelInvite;
                break;
            case GROUP_ADD:
                value = groupAdd;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Selecione")
                .setSingleChoiceItems(choiceOptionsStr, value, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The chosen row index is stored directly as the rule value, relying on
                        // the order of choiceOptionsStr matching the ordinals. The database keeps
                        // the choice until the next server reply overwrites it.
                        switch (config) {
                            case PRIVATE_CHAT:
                                txtPrivateChat.setText(choiceOptionsStr[which]);
                                privateChat = which;
                                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_PRIVATE_CHAT_KEY, Integer.valueOf(which));
                                break;
                            case VIDEO_CALL:
                                txtVideoCall.setText(choiceOptionsStr[which]);
                                videoCall = which;
                                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_VIDEO_CALL_KEY, Integer.valueOf(which));
                                break;
                            case AUDIO_CALL:
                                txtAudioCall.setText(choiceOptionsStr[which]);
                                audioCall = which;
                                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_AUDIO_CALL_KEY, Integer.valueOf(which));
                                break;
                            case CHANNEL_INVITE:
                                txtChannelInvite.setText(choiceOptionsStr[which]);
                                channelInvite = which;
                                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_CHANNEL_INVITE_KEY, Integer.valueOf(which));
                                break;
                            case GROUP_ADD:
                                txtGroupAdd.setText(choiceOptionsStr[which]);
                                groupAdd = which;
                                MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_PRIVACY_GROUP_ADD_KEY, Integer.valueOf(which));
                                break;
                        }

                        // Called after the local update so that updateSettings reads the new field
                        // value. The dialog closes on the first tap, with no OK button.
                        updateSettings();
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    /**
     * Sends the switch's state as read in the click listener, which CompoundButton calls after it
     * has toggled, so the value is the new one.
     */
    private void updateAppearOnlineState(SwitchCompat appearOnlineSwitch) {
        mAppController.updateAppearOnline(appearOnlineSwitch.isChecked());
    }

    /**
     * Names which of the five rule fields showChoiceDialog reads and writes. Its order is
     * unrelated to the stored values, which are PrivacyState ordinals.
     */
    private enum PrivacyConfig {
        PRIVATE_CHAT,
        VIDEO_CALL,
        AUDIO_CALL,
        CHANNEL_INVITE,
        GROUP_ADD,
    }

}
