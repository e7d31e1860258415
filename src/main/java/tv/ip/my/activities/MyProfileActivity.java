/*
 * Drives one screen in two modes chosen by the EXTRA_EDIT_PROFILE intent extra: first-time account
 * registration, where the user picks a nick, name, password, optional avatar and invitation code,
 * and profile editing, where the nick is fixed and name, email and password can change.
 * registerNickSend checks the fields locally and then sends them through the inherited
 * registration object. The reply comes back in onNickSet, which either stores the user data and
 * finishes with RESULT_OK or shows an error alert. Around this, setupActivity wires the settings
 * buttons, the location-sharing switch and its permission flow, debounced server lookups for nick
 * and invitation code, and an extra-lives counter fetched from the server. Two shared fields hold
 * the current alert and the current progress dialog.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.controller.UserConf;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.ProfileFragment;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionActivity;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.registration.RegistrationActivity;
import tv.ip.platform.view.DialogInfo;

/**
 * Registration-backed activity that also receives DialogInfo dismiss events for its progress
 * dialog and the close event of the phone-state permission fragment.
 */
public class MyProfileActivity extends RegistrationActivity
        implements
        DialogInfo.DialogInfoListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private static final String TAG = "MyProfileActivity";

    /**
     * Values sent as EXTRA_TYPE to MyUserListActivity to pick which list it shows; the followers,
     * following and blocked buttons below pass the first three.
     */
    public static final int TYPE_FOLLOWERS  = 0;
    public static final int TYPE_FOLLOWING  = 1;
    public static final int TYPE_BLOCKED    = 2;
    public static final int TYPE_FRIENDS    = 4;
    public static final int TYPE_FORWARD    = 5;

    /**
     * How long the progress dialog waits for the server's reply to a profile request before
     * dismissing itself; onDlgInfoEventDismiss then shows a timeout toast.
     */
    private static final int MAS_SERVER_TIMEOUT_MS = 10000;
    /**
     * Request code that pairs the avatar upload started during registration with its result in
     * onActivityResult.
     */
    private static final int ACTION_SET_AVATAR = 1;
    /**
     * True when the intent asked to edit an existing profile, false for registration; most setup
     * and submit branches switch on it.
     */
    private boolean isEditingProfile = false;

    private SimpleDraweeView mAvatar;
    /**
     * File id of the avatar uploaded during registration, set in onActivityResult; stays null when
     * none was chosen and is then sent as null.
     */
    private String mAvatarId = null;
    private EditText mPhoneInput;
    private EditText mNickInput;
    private EditText mNameInput;
    private EditText mInvitationCodeInput;
    private TextView mErrorNick;
    private TextView mErrorInvitationCode;
    private ProgressBar mProgressVerifyNick;
    private ProgressBar mProgressVerifyInvitationCode;
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private View mInvitationCodeView;
    private Button btnRegister;
    private ScrollView mScrollView;
    private AppController mAppController;
    private Toolbar mAppBar;
    private View mLivesView;
    private TextView mLivesTxt;
    /**
     * The single tracked alert: the upload menu, lives dialog, location prompt and showAlertDialog
     * all store their dialog here, and most of them dismiss the previous one first.
     */
    private AlertDialog mAlertDialog;
    /**
     * Progress dialog shown while a profile request is in flight; null when none is showing.
     */
    private DialogInfo mProgressDialog;
    private SwitchCompat btnLocation;
    private Button btnPhoneStatePermission;

    /**
     * Debounce timers: each keystroke removes the pending lookup and posts it again, so the server
     * is queried only after typing pauses for one second.
     */
    private Handler typingTimerHandler = new Handler();
    private Runnable stopTypingRunnable;
    private Handler invitationCodeTypingTimerHandler = new Handler();
    private Runnable invitationCodeStopTypingRunnable;

    /**
     * Outcome of the location permission request: granting applies the switch state, while denial
     * turns sharing off and unchecks the switch so the two agree.
     */
    private PermissionListener mLocationPermissionListener = new PermissionListener() {
        @Override public void onPermissionGranted() {
            onLocationClicked();
        }

        @Override public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            mAppController.getUserConf().setSharingLocation(false,
                            MyProfileActivity.this,
                            mAppController.getAppSettings());
            btnLocation.setChecked(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {

        // The mode flag is read before super.onCreate, so it is already set for any override that
        // runs during the base class's creation.
        Bundle bundleParameters = getIntent().getExtras();
        if (bundleParameters != null) {
            isEditingProfile = bundleParameters.getBoolean("EXTRA_EDIT_PROFILE", false);
        }

        super.onCreate(savedInstance);
        // Uses mAppController, which setupActivity assigns, so this line needs that to have
        // happened by now.
        Log.d(TAG, "User Name: "+ mAppController.getAppSettings().getUserInfo().getUserName());

        // Keeps the keyboard hidden when the screen opens and lets the layout shrink when the
        // keyboard appears, so the scroll view can bring fields into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_register_menu, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops the timer that onPause starts, so it runs only between leaving this screen and
        // returning to it.
        mAppController.stopActivityTransitionTimer();

        UserInfo user = mAppController.getAppSettings().getUserInfo();

        if (isEditingProfile) {
            // In edit mode the avatar cache entry for the nick is dropped before the image is set
            // again, so the image is fetched anew rather than shown from cache, for example after
            // a change made in CropImageActivity.
            AppController.invalidateUserAvatarCache(user.getNick());
            mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().
                    getUserAvatarFullUri(user.getNick())));

            // The phone-state button starts hidden and is shown only when the user is eligible for
            // a sponsor and the sponsor controller was started without the permission.
            if (btnPhoneStatePermission != null) {
                btnPhoneStatePermission.setVisibility(View.GONE);
                if (mAppController.getAppSettings().isEligibleForSponsor() &&
                        mAppController.sponsorControllerInitWithoutPermission()) {
                    btnPhoneStatePermission.setVisibility(View.VISIBLE);
                    btnPhoneStatePermission.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears this config value, flags a sponsor restart and then opens the
                            // explanation fragment; the actual permission request follows when
                            // that fragment closes.
                            MyDatabaseHelper.getInstance().removeConfigValue("DISABLE_PHONE_STATE_PERMISSION");
                            mAppController.setNeedRestartSponsorController(true);
                            requestPhoneStatePermission();
                        }
                    });
                }
            }
        }

        // If location is off at the system level, sharing is forced off and the switch is resynced
        // from the stored flag. This covers location being turned off while this screen was away.
        if (!mAppController.hasSystemLocationEnabled()) {
            mAppController.getUserConf().setSharingLocation(false,
                    this,
                    AppController.getInstance().getAppSettings());
            btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
        }

        Log.d("CALLLOG", "MyProfileActivity: onResume");
        // While a channel is active the edit screen closes itself every time it resumes. In
        // registration mode it stays: closing it would only make registration open it again.
        if (isEditingProfile && mAppController.getChannel() != null)
        {
            Log.d("CALLLOG", "MyProfileActivity: onResume: mAppController.getChannel() != null");
            finish();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mAppController.startActivityTransitionTimer();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The send menu action and the register button both submit through registerNickSend.
        if (id == R.id.btn_send) {
            registerNickSend();
            return true;
        } if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * During registration, Back does nothing, so the user cannot leave until registration
     * completes. In edit mode, Back closes the overlay fragment on top, if any, else finishes.
     */
    @Override
    public void onBackPressed() {
        if (isEditingProfile) {
            super.onBackPressed();
        }
    }

    public void registerNickSend() {

        // All four fields are read up front; password and invitation code are used only in
        // registration mode.
        String nick     = mNickInput.getText().toString();
        String name     = mNameInput.getText().toString();
        String password = mPasswordInput.getText().toString();
        String invitationCode = mInvitationCodeInput.getText().toString();

        // Checks run in the order name, nick, then the mode-specific rules; the first failure
        // shows an alert and returns without contacting the server.
        if (!mAppController.checkUserNameValid(name)) {
            showAlertDialog(getResources().getString(R.string.invalid_name), getResources().getString(R.string.invalid_name_message));
            return;
        }

        if (!mAppController.checkUserNickValid(nick)) {
            showAlertDialog(getResources().getString(R.string.invalid_nick), getResources().getString(R.string.invalid_nick_message));
            return;
        }

        if (isEditingProfile) {
            // In edit mode, password and email are optional: an empty field passes, but a password
            // of 1 to 3 characters or a non-empty invalid email is rejected. For example, 'abc'
            // fails while '' and 'abcd' pass.
            if (mPasswordInput.getText().length() > 0 && mPasswordInput.getText().length() < 4) {
                showAlertDialog("", "Senha muito curta");
                return;
            }

            if (mEmailInput.getText().length() > 0 && !isValidEmail(mEmailInput.getText())) {
                showAlertDialog("", "Email inválido");
                return;
            }

            // The progress dialog stays up until onNickSet dismisses it or the timeout fires. The
            // request is authenticated with the stored device id and password, not the typed ones.
            showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
            UserInfo user = mAppController.getAppSettings().getUserInfo();
            getRegistration().setUserDetailsComplete(nick, name, mEmailInput.getText().toString(), mPasswordInput.getText().toString(), user.getDeviceId(), user.getPassword());
        }
        else {
            // Registration requires a password of at least four characters, so an empty one is
            // rejected here.
            if (password.length() < 4) {
                showAlertDialog("", getString(R.string.invalid_password_message));
                return;
            }

            showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
            UserInfo user = mAppController.getAppSettings().getUserInfo();
            // The location switch state, the uploaded avatar id (null if none) and the invitation
            // code go with the registration request.
            boolean allowLocation = btnLocation.isChecked();
            getRegistration().setUserDetails(nick, name, password, mAvatarId, allowLocation, invitationCode, user.getDeviceId(), user.getPassword());
        }
        // Reached only when a request was sent; every validation failure returned earlier and left
        // the keyboard open.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNameInput.getWindowToken(), 0);
    }

    @Override
    public void onNickSet(VolleyError error) {
        // Runs for both submit modes; the progress dialog is closed first whatever the outcome.
        dismissProgressDialogs();

        // A null error, or org.json's message for parsing an empty body, counts as success because
        // the server may answer with nothing to parse. The user data is then stored locally and
        // the screen finishes with RESULT_OK.
        if (error == null ||(error.getMessage() != null && error.getMessage().equals("org.json.JSONException: End of input at character 0 of "))) {
            UserInfo user = mAppController.getAppSettings().getUserInfo();
            // The password saved here is the one already stored in UserInfo, not the text typed
            // into the password field.
            registerUser(mNickInput.getText().toString(), mNameInput.getText().toString(), mEmailInput.getText().toString(), user.getPassword(), user.getDeviceId());
            finishProfileRegistration();
        }
        else {
            // A message mentioning UnknownHostException means the host could not be resolved, so
            // it is reported as a network error.
            if (error.getMessage() != null && error.getMessage().contains("UnknownHostException")) {
                showAlertDialog("", getString(R.string.networkError));
            }
            else {
                // Otherwise the response body is read as a JSON array of objects with field and
                // cause keys. Each entry with a known field shows its own alert, and because
                // showAlertDialog replaces the current alert, the last one wins. Example:
                // [{"field":"nick","cause":"duplicate"}] shows the duplicate-nick alert.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String json = new String(error.networkResponse.data, Charset.defaultCharset());
                        JSONArray jsArray = new JSONArray(json);
                        for (int i = 0; i < jsArray.length(); i++) {
                            JSONObject obj = jsArray.getJSONObject(i);

                            // getString throws JSONException when a key is missing, which lands in
                            // the catch below and shows unknow_error_102.
                            if (obj.getString("field").equals("nick")) {

                                if (obj.getString("cause").equals("duplicate")) {
                                    showAlertDialog(getString(R.string.nick_duplicate), getString(R.string.nick_duplicate_message));
                                }
                                else if (obj.getString("cause").equals("invalid")) {
                                    showAlertDialog(getString(R.string.invalid_nick), getString(R.string.invalid_nick_message));
                                }
                                else {
                                    showAlertDialog("", getString(R.string.unknow_error_101));
                                }

                            }

                            if (obj.getString("field").equals("token")) {
                                // An expired token is reported as an invitation code that does not
                                // exist, and the code field is cleared.
                                if (obj.getString("cause").equals("expired")) {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    mInvitationCodeInput.setText("");
                                                    showAlertDialog(getString(R.string.invitation_code_not_exist_title), getString(R.string.invitation_code_not_exist_message));
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e) {

                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlertDialog("", getString(R.string.unknow_error_102));
                    }
                }
                else {
                    // Without a response body there is nothing to parse, so a generic error is
                    // shown.
                    showAlertDialog("", getString(R.string.unknow_error_103));
                }
            }
        }
    }

    @Override
    public void onGetUserInfo(String nick, String fullName, String email,
                              String avatar, String visitCard, String domain,
                              String callerId, boolean success, VolleyError error) {
        // Only logs; this screen does not use the fetched user info.
        Log.d(TAG, "onGetUserInfo: name: " + nick+ " - avatarId: "+fullName);
    }

    /**
     * Persists the registered identity in UserConf: nick, password and device id together, then
     * name and email.
     */
    private void registerUser(String nick, String name, String email, String password, String deviceId) {
        AppSettings settings = mAppController.getAppSettings();
        UserConf userConf = mAppController.getUserConf();
        userConf.SaveUserData(nick, password, deviceId, this, settings);
        userConf.setUserName(name, this, settings);
        userConf.setUserEmail(email, this, settings);
    }

    @Override
    protected void showRegisteredScreen() {
    }

    @Override
    protected boolean isRegistered() {
        // Always reports not registered to the base class, whatever the stored state.
        return false;
    }

    @Override
    protected boolean handleIntent() {
        return true;
    }

    @Override
    protected void setupActivity() {
        // Inflates the layout and looks up every view. mAppController is assigned here, so
        // onCreate's log and all handlers below depend on this running first.
        setContentView(R.layout.activity_register_profile);
        mAppController = AppController.getInstance();
        // Set up the toolbar.
        mAppBar = findViewById(R.id.app_bar);

        if (mAppBar != null) {

            // Title and up-navigation differ by mode: edit mode shows a back arrow and
            // registration shows none, in line with onBackPressed ignoring Back during
            // registration.
            if (isEditingProfile) {
                mAppBar.setTitle(R.string.profile);
            }
            else {
                mAppBar.setTitle(R.string.Register);
            }

            setSupportActionBar(mAppBar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (isEditingProfile) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_main_24dp);
                }
                else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        }

        mScrollView = findViewById(R.id.scroll_view);
        mPhoneInput = findViewById(R.id.txt_profile_phone);
        mNickInput = findViewById(R.id.txt_profile_nickname);
        mNameInput = findViewById(R.id.txt_profile_name);
        mEmailInput = findViewById(R.id.txt_profile_email);
        mPasswordInput = findViewById(R.id.txt_profile_password);
        mAvatar = findViewById(R.id.imgAvatar);
        mInvitationCodeInput = findViewById(R.id.txt_invitation_code);

        mInvitationCodeView = findViewById(R.id.invitation_code_view);

        final TextView hintNick;
        hintNick = findViewById(R.id.hint_profile_nickname);
        final TextView hintName;
        hintName = findViewById(R.id.hint_profile_name);
        mErrorNick = findViewById(R.id.error_profile_nickname);
        mProgressVerifyNick = findViewById(R.id.progress_profile_nickname);
        mErrorInvitationCode = findViewById(R.id.error_profile_invitation);
        mProgressVerifyInvitationCode = findViewById(R.id.progress_profile_invitation);

        btnRegister = findViewById(R.id.btn_register);


        // Matches the password field's typeface to the nick field, since a password input type can
        // otherwise render in a different face.
        mPasswordInput.setTypeface(mNickInput.getTypeface());

        Button btnFollowers     = findViewById(R.id.btn_followers);
        Button btnFollowing     = findViewById(R.id.btn_following);
        Button btnBlocked       = findViewById(R.id.btn_blocked);
        Button btnPrivacy       = findViewById(R.id.btn_privacy);
        Button btnChatSettings  = findViewById(R.id.btn_chat_settings);
        Button btnCreateGlassUser       = findViewById(R.id.btn_create_glass_user);
        btnPhoneStatePermission = findViewById(R.id.btn_phone_state_permission);
        Button btnWebchat       = findViewById(R.id.btn_webchat);
        Button btnChangeServer  = findViewById(R.id.btn_change_server);
        Button btnAbout         = findViewById(R.id.btn_about);
        ImageButton btnUpload   = findViewById(R.id.btn_upload);
        Button btnViewPublicProfile = findViewById(R.id.btn_view_public_profile);
        Button btnLabs          = findViewById(R.id.btn_labs);
        View profileButtonsView = findViewById(R.id.profile_buttons_view);
        mLivesView              = findViewById(R.id.life_count_view);
        mLivesTxt               = findViewById(R.id.life_count_txt);

        // Each button is null-checked, so a layout without it simply skips the wiring; a present
        // button opens its screen or user list.
        if (btnFollowers != null) {
            btnFollowers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, MyUserListActivity.class);
                    intent.putExtra("EXTRA_TYPE", TYPE_FOLLOWERS);
                    startActivity(intent);
                }
            });
        }

        if (btnFollowing != null) {
            btnFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, MyUserListActivity.class);
                    intent.putExtra("EXTRA_TYPE", TYPE_FOLLOWING);
                    startActivity(intent);
                }
            });
        }

        if (btnChatSettings != null) {
            btnChatSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, ChatSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (btnPrivacy != null) {
            btnPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, MyPrivacySettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (btnCreateGlassUser != null) {
            // Glass session creation is offered only to users with glass privileges.
            if (mAppController.getAppSettings().hasGlassPrivileges()) {
                btnCreateGlassUser.setVisibility(View.VISIBLE);
                btnCreateGlassUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MyProfileActivity.this, CreateGlassSessionActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else {
                btnCreateGlassUser.setVisibility(View.GONE);
            }
        }

        if (btnWebchat != null) {
            btnWebchat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, WebChatSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The server-change button is shown only when isTv is true; otherwise its visibility from
        // the layout is left unchanged.
        if (mAppController.getAppSettings().isTv()) {
            if (btnChangeServer != null) {
                btnChangeServer.setVisibility(View.VISIBLE);
                btnChangeServer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeIrmServer();
                    }
                });
            }
        }

        if (btnBlocked != null) {
            btnBlocked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, MyUserListActivity.class);
                    intent.putExtra("EXTRA_TYPE", TYPE_BLOCKED);
                    startActivity(intent);
                }
            });
        }

        if (btnUpload != null) {
            btnUpload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Upload menu: both picking and shooting an image go through
                    // CropImageActivity. In edit mode it is started plainly and the new avatar
                    // appears through onResume's reload. In registration it is started for
                    // ACTION_SET_AVATAR with EXTRA_ONLY_UPLOAD, and onActivityResult keeps the
                    // returned file id.
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }

                    try {

                        mAlertDialog = new AlertDialog.Builder(MyProfileActivity.this)
                                .setItems(new String[]{"Selecionar imagem", "Câmera", "Ver imagem atual" },
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int position)
                                            {
                                                Intent uploadIntent = new Intent(MyProfileActivity.this, CropImageActivity.class);
                                                switch(position){
                                                    case 0:
                                                        if (isEditingProfile) {
                                                            startActivity(uploadIntent);
                                                        }
                                                        else {
                                                            uploadIntent.putExtra("EXTRA_ONLY_UPLOAD", true);
                                                            startActivityForResult(uploadIntent, ACTION_SET_AVATAR);
                                                        }
                                                        dialog.dismiss();
                                                        break;
                                                    case 1:
                                                        uploadIntent.putExtra("EXTRA_TAKE_PHOTO", true);
                                                        if (isEditingProfile) {
                                                            startActivity(uploadIntent);
                                                        }
                                                        else {
                                                            uploadIntent.putExtra("EXTRA_ONLY_UPLOAD", true);
                                                            startActivityForResult(uploadIntent, ACTION_SET_AVATAR);
                                                        }
                                                        dialog.dismiss();
                                                        break;
                                                    case 2:
                                                        // Shows the current avatar full screen, using the
                                                        // avatar URI for the user's nick.
                                                        Intent intent = new Intent(MyProfileActivity.this, MyImageViewActivity.class);
                                                        UserInfo user = mAppController.getAppSettings().getUserInfo();
                                                        intent.putExtra("IMAGE_FILE_URL", AppController.getInstance().getAppSettings()
                                                                .getUserAvatarFullUri(user.getNick()));
                                                        startActivity(intent);
                                                        break;
                                                }
                                            }
                                        }).show();
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Labs is visible when isTv is true, for any role other than plain USER, or in debug
        // builds. With isTv it opens directly; otherwise the user must confirm first.
        if (mAppController.getAppSettings().isTv() || mAppController.getUserRole() != AppController.UserRole.USER || AppController.DEBUG)
        {
            if (btnLabs != null) {
                btnLabs.setVisibility(View.VISIBLE);
                btnLabs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (mAppController.getAppSettings().isTv()) {
                            Intent intent = new Intent(MyProfileActivity.this, LabsActivity.class);
                            try {
                                startActivity(intent);
                            }
                            catch (Exception e) {

                            }
                        }
                        else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MyProfileActivity.this);

                            alert.setTitle(R.string.btn_labs);
                            alert.setMessage(R.string.advanced_options_alert_message);

                            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(MyProfileActivity.this, LabsActivity.class);
                                    try {
                                        startActivity(intent);
                                    }
                                    catch (Exception e) {

                                    }
                                }
                            });

                            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog alertDialog = alert.create();
                            alertDialog.show();

                        }
                    }
                });
            }
        }
        else {
            btnLabs.setVisibility(View.GONE);
        }

        if (btnAbout != null) {
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyProfileActivity.this, AboutActivity.class);
                    try {
                        startActivity(intent);
                    }
                    catch (Exception e) {

                    }
                }
            });
        }

        if (btnRegister != null) {
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registerNickSend();
                }
            });
        }

        // Edit mode offers the public profile view and the lives counter and hides the register
        // button and nick hint; registration does the opposite and shows both hints.
        if (isEditingProfile) {
            if (btnViewPublicProfile != null) {
	            btnViewPublicProfile.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
			            showProfile();
		            }
	            });
            }

            btnRegister.setVisibility(View.GONE);
            hintNick.setVisibility(View.GONE);
            mLivesView.setVisibility(View.VISIBLE);
        } else {
            if (btnViewPublicProfile != null) {
                btnViewPublicProfile.setVisibility(View.GONE);
            }
            btnRegister.setVisibility(View.VISIBLE);
            hintName.setVisibility(View.VISIBLE);
            hintNick.setVisibility(View.VISIBLE);
        }

        // The location switch defaults to on in registration and saves that at once; the
        // permission request at the end of registration setup then keeps or reverts it. In edit
        // mode the switch mirrors the stored flag.
        btnLocation = findViewById(R.id.btn_switch_location);

        if (btnLocation != null) {
            if (isEditingProfile) {
                btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
            }
            else {
                btnLocation.setChecked(true);
                mAppController.getUserConf().setSharingLocation(true,
                        this,
                        mAppController.getAppSettings());
            }
        }

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning sharing on must first obtain location permission, whose grant then calls
                // onLocationClicked; turning it off needs no permission.
                if (btnLocation.isChecked()) {
                    requestPermission(mLocationPermissionListener,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
                else {
                    onLocationClicked();
                }
            }
        });

        UserInfo user = mAppController.getAppSettings().getUserInfo();
        // The phone number is shown read-only, with a fixed text colour and italic style like the
        // locked nick.
        mPhoneInput.setText(user.getQualifiedNumber());
        mPhoneInput.setEnabled(false);
        mPhoneInput.setTextColor(0xff9e9e9e);
        mPhoneInput.setTypeface(null, Typeface.ITALIC);

        mAvatar.setImageURI(Uri.parse(AppController.getInstance().getAppSettings().
                getUserAvatarFullUri(user.getNick())));

        // Nick filter: returning an empty string rejects the whole inserted chunk, while null
        // keeps it. Every inserted character must be a letter, digit or underscore, and when
        // inserting at the start of the field the chunk's first character must be a letter or
        // underscore. Example: typing 'ana_1' passes, '1' typed first is refused, and pasting
        // 'a-b' is refused whole.
        final InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if ((dstart == 0 && i == 0) && (!Character.isLetter(c) && c != '_')) {
                        return "";
                    }
                    if (!Character.isLetterOrDigit(c) && c != '_') {
                        return "";
                    }
                }
                return null;
            }
        };
        // The character filter runs before a 24-character length cap.
        mNickInput.setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(24)});

        // Pixels per dp, used to turn dp scroll padding into pixels.
        final float density = getResources().getDisplayMetrics().density;

        if (isEditingProfile) {
            // In edit mode the nick cannot change, so it is shown disabled, unfocusable and styled
            // like the phone field, and the invitation code section is hidden.
            mNickInput.setText(mAppController.getAppSettings().getUserInfo().getNick());
            mNickInput.setEnabled(false);
            mNickInput.setClickable(false);
            mNickInput.setFocusable(false);
            mNickInput.setTextColor(0xff9e9e9e);
            mNickInput.setTypeface(null, Typeface.ITALIC);

            mNameInput.setText(mAppController.getAppSettings().getUserInfo().getUserName());
            mEmailInput.setText(mAppController.getAppSettings().getUserInfo().getUserEmail());
            mInvitationCodeInput.setVisibility(View.GONE);
            mInvitationCodeView.setVisibility(View.GONE);


            // The stored flag may be null when never set; only an explicit true picks the
            // placeholder hint, otherwise a row of bullets is used as the hint.
            Boolean noAccountPassword  = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_NO_ACCOUNT_PASSWORD_KEY);
            if (noAccountPassword != null && noAccountPassword) {
                mPasswordInput.setHint(getString(R.string.password_placeholder));
            }
            else {
                mPasswordInput.setHint("••••••••");
            }
        }
        else {
            // During registration, a nick that is not temporary is locked as in edit mode; only a
            // temporary nick is editable and gets the live availability check.
            if (!mAppController.isCurrentNickTemporary()) {
                mNickInput.setText(mAppController.getAppSettings().getUserInfo().getNick());
                mNickInput.setEnabled(false);
                mNickInput.setClickable(false);
                mNickInput.setFocusable(false);
                mNickInput.setTextColor(0xff9e9e9e);
                mNickInput.setTypeface(null, Typeface.ITALIC);
            } else {
                // Nick lookup: a successful verifyNick means the nick exists, so it is marked
                // unavailable, and a 404 error means it is free. Any other error only hides the
                // spinner and shows no hint.
                stopTypingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mAppController.getMyServicesController()
                                .verifyNick(
                                        mNickInput.getText().toString(),
                                        new ResponseListener() {
                                            @Override
                                            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                                                // Server callbacks may arrive off the UI thread, so
                                                // the view updates are posted to it.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showNickHint(R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                                        mProgressVerifyNick.setVisibility(View.GONE);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (error != null && error.getCode() == 404) {
                                                            showNickHint(R.color.nick_hint_success, R.string.nick_hint_available);
                                                        }
                                                        mProgressVerifyNick.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        });
                    }
                };

                // Invitation code lookup also uses verifyNick but with the opposite meaning: an
                // existing nick is a valid code, and a 404 marks the code unavailable.
                invitationCodeStopTypingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mAppController.getMyServicesController()
                                .verifyNick(mInvitationCodeInput.getText().toString(),
                                        new ResponseListener() {
                                            @Override
                                            public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showInvitationCodeHint(R.color.nick_hint_success, R.string.invitation_hint_available);
                                                        mProgressVerifyInvitationCode.setVisibility(View.GONE);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(@Nullable ResponseError error, @Nullable Object errorResponse, NotificationParams.NotificationType type) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (error != null && error.getCode() == 404) {
                                                            showInvitationCodeHint(R.color.nick_hint_error, R.string.invitation_hint_unavailable);
                                                        }
                                                        mProgressVerifyInvitationCode.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        });
                    }
                };

                mNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            try {
                                // Scrolls so the focused field's bottom sits 24dp above the scroll
                                // view's visible bottom. Example: field bottom 1200px, view height
                                // 800px and density 2 give 400 + 48 = 448.
                                int scrollBottom = (view.getBottom() - mScrollView.getHeight()) + (int) (24 * density);
                                mScrollView.scrollTo(0, scrollBottom);
                            }
                            catch (Exception e) {

                            }
                        }
                    }
                });

                mNickInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            try {
                                int scrollBottom = (view.getBottom() - mScrollView.getHeight()) + (int) (48 * density);
                                mScrollView.scrollTo(0, scrollBottom);
                            }
                            catch (Exception e) {

                            }
                        }
                    }
                });

                mNickInput.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                        // Five or more characters hide any hint, show the spinner and restart the
                        // one-second debounce. An empty field cancels the lookup and clears
                        // everything. One to four characters cancel the lookup and show the
                        // too-short hint at once. Example: typing 'abcde' quickly posts one lookup
                        // a second after the 'e'.
                        if (s.length() >= 5) {
                            mErrorNick.setVisibility(View.GONE);
                            mProgressVerifyNick.setVisibility(View.VISIBLE);
                            typingTimerHandler.removeCallbacks(stopTypingRunnable);
                            typingTimerHandler.postDelayed(stopTypingRunnable, 1000L);
                            mErrorNick.setVisibility(View.GONE);
                        } else if (s.length() == 0) {
                            typingTimerHandler.removeCallbacks(stopTypingRunnable);
                            mErrorNick.setVisibility(View.GONE);
                            mProgressVerifyNick.setVisibility(View.GONE);
                        } else {
                            typingTimerHandler.removeCallbacks(stopTypingRunnable);
                        showNickHint(R.color.nick_hint_error, R.string.nick_hint_too_short);
                            mProgressVerifyNick.setVisibility(View.GONE);
                        }
                        // Programatically move ScrollView down.
                        try {
                            // Keeps the nick field in view after each edit, with 48dp of padding
                            // below it.
                            int scrollBottom = (mNickInput.getBottom() - mScrollView.getHeight()) + (int) (48 * density);
                            mScrollView.scrollTo(0, scrollBottom);
                        }
                        catch (Exception e){

                        }
                    }
                });
            }

            // The invitation code section is shown in registration whether or not the nick is
            // editable.
            mInvitationCodeInput.setVisibility(View.VISIBLE);
            mInvitationCodeView.setVisibility(View.VISIBLE);

            mInvitationCodeInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    // Any non-empty code restarts the one-second debounce; clearing the field
                    // cancels a pending lookup and hides both the hint and the spinner.
                    if (s.length() >= 1) {
                        mErrorInvitationCode.setVisibility(View.GONE);
                        mProgressVerifyInvitationCode.setVisibility(View.VISIBLE);
                        invitationCodeTypingTimerHandler.removeCallbacks(invitationCodeStopTypingRunnable);
                        invitationCodeTypingTimerHandler.postDelayed(invitationCodeStopTypingRunnable, 1000L);
                        mErrorInvitationCode.setVisibility(View.GONE);
                    } else {
                        invitationCodeTypingTimerHandler.removeCallbacks(invitationCodeStopTypingRunnable);
                        mErrorInvitationCode.setVisibility(View.GONE);
                        mProgressVerifyInvitationCode.setVisibility(View.GONE);
                    }
                    // Programatically move ScrollView down.
                    try {
                        int scrollBottom = (mInvitationCodeView.getBottom() - mScrollView.getHeight()) + (int) (48 * density);
                        mScrollView.scrollTo(0, scrollBottom);
                    }
                    catch (Exception ex){

                    }
                }
            });
            // the referrer of an invite link (share/invite/REF) is the new user's invitation code
            mInvitationCodeInput.setText(mAppController.getFriend());

            MyDatabaseHelper.getInstance().setConfigValue(AppSettings.GLOBAL_DB_SEND_HELLO_TO_CONTACTS, true);
            // Registration asks for a password but not an email; email is edited only in edit
            // mode.
            mPasswordInput.setVisibility(View.VISIBLE);
            mEmailInput.setVisibility(View.GONE);

            if (profileButtonsView != null) {
                profileButtonsView.setVisibility(View.GONE);
            }
            mLivesView.setVisibility(View.GONE);
            // Asks for location permission straight away in registration, because the switch was
            // just set on; denial reverts both the switch and the stored flag.
            requestPermission(mLocationPermissionListener,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // The name is capped at 40 characters in both modes.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(40);
        mNameInput.setFilters(filterArray);

        // this code controls extra lives functionality
        {
            // Shows the cached lives count only when it is positive; the server fetch below may
            // replace it.
            if (mAppController.getAppSettings().getLivesCount() > 0) {
                mLivesTxt.setText(String.valueOf(mAppController.getAppSettings().getLivesCount()));
            }

            // The lives dialog explains extra lives for the user's nick and offers to share an
            // invite link.
            mLivesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);
                    builder.setTitle(getString(R.string.extra_life_title));
                    String message = String.format(getString(R.string.extra_life_message), AppController.getInstance().getAppSettings().getUserInfo().getNick());
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });

                    builder.setPositiveButton(R.string.share,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The invite link is the invite_link string with the stored
                                    // invite token appended. A share chooser sends it as plain
                                    // text, then the dialog closes and this screen finishes.
                                    String link = getString(R.string.invite_link) + MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_INVITE_TOKEN_KEY);
                                    String msg = String.format(getString(R.string.invite_to_quiz_msg2),
                                            AppController.getInstance().getAppSettings().getUserInfo().getNick(),
                                            AppController.getInstance().getAppSettings().getUserInfo().getUserName(),
                                            getResources().getString(R.string.app_name),
                                            link);
                                    String subject = String.format(getString(R.string.invite_to_quiz_subject), getResources().getString(R.string.app_name));

                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, msg);
                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    Intent chooser = Intent.createChooser(i, getString(R.string.share_title));
                                    startActivity(chooser);

                                    dialog.cancel();
                                    finish();
                                }
                            });
                    // Create the alert dialog using alert dialog builder
                    try {
                        // The dialog is not shown while the activity is finishing.
                        if (!MyProfileActivity.this.isFinishing()) {
                            mAlertDialog = builder.show();
                        }
                    }
                    catch (RuntimeException e) {

                    }
                }
            });

            // Fetches the lives count from the server. The body's 'lifes' value, or -1 when it is
            // missing, is stored in settings whatever it is, but the label changes only for 0 or
            // more. Example: {"body":{"lifes":3}} stores and shows 3, while a body without lifes
            // stores -1 and leaves the label unchanged.
            mAppController.getMyServicesController().getLives(new ResponseListener() {
                @Override
                public void onSuccess(Object response, NotificationParams.NotificationType type) throws JSONException {
                    if (!isFinishing()) {
                        JSONObject body = ((JSONObject) response).getJSONObject("body");

                        final int lives = body.optInt("lifes", -1);
                        mAppController.getAppSettings().setLivesCount(lives);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lives >= 0) {
                                    mLivesTxt.setText(String.valueOf(lives));
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Empty or null input is invalid; otherwise the platform email pattern must match the whole
     * text.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Signals successful registration to the caller with RESULT_OK and an empty intent, then
     * closes the screen.
     */
    private void finishProfileRegistration() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * The realm and MAS server are supplied to the base registration from the app settings and the
     * controller.
     */
    @Override
    public String getRealm() {
        return AppController.getInstance().getAppSettings().getAppName();
    }

    @Override
    public String getMasServer() {
        return AppController.getInstance().getCurrentMasServer();
    }

    @Override
    public void onGuestRegistrationCompleted(String userName, String password, String deviceId, VolleyError error) {
    }

    /**
     * Closes and forgets the progress dialog; does nothing when none is showing.
     */
    private void dismissProgressDialogs() {

        if (mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            mProgressDialog = null;
        }
    }

    /**
     * Only a timeout, not a normal dismiss after the reply arrives, shows the server-error toast.
     */
    @Override
    public void onDlgInfoEventDismiss(DialogInfo dialog, boolean timeoutExpired) {
        if (timeoutExpired) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces any current progress dialog so only one exists, and registers this activity for its
     * dismiss event.
     */
    private void showDialog(DialogInfo.DialogType dialogType, int timeoutMs) {

        dismissProgressDialogs();
        mProgressDialog = DialogInfo.getDialog(this, dialogType, timeoutMs);
        DialogInfo.show(mProgressDialog, this);
    }

    /**
     * Shows a single-button alert in place of the tracked one. A null or empty title falls back to
     * the app name. If builder.show fails, the error is logged and mAlertDialog still refers to
     * the previous, already dismissed dialog.
     */
    private void showAlertDialog(String title, String message) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the Alert Dialog Title
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        } else {
            builder.setTitle(getResources().getString(R.string.app_name));
        }
        // Set the Alert Dialog Message
        builder.setMessage(message);
        builder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int id) {
                        dialog.cancel();
                    }
                });

        // Create the alert dialog using alert dialog builder
        try {
            mAlertDialog = builder.show();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Opens the user's own profile as a fragment over R.id.root. One back-stack entry is popped
	 * first so the overlays do not pile up, and Back in edit mode then closes this one. The
	 * keyboard is hidden so it does not cover the fragment.
	 */
	public void showProfile() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}
		getSupportFragmentManager().beginTransaction().add(R.id.root, ProfileFragment.newInstance(mAppController.getAppSettings().getUserInfo().getNick(), true)).addToBackStack("profile_fragment").commit();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}

    /**
     * Only the registration-mode avatar upload returns here. A successful result with
     * EXTRA_FILE_ID stores the id for registerNickSend and previews the image; anything else keeps
     * the previous avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        if (requestCode == ACTION_SET_AVATAR) {
            Log.d(TAG, "onActivityResult: ACTION_SET_AVATAR");
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("EXTRA_FILE_ID")) {
                        mAvatarId = data.getStringExtra("EXTRA_FILE_ID");
                        String uri = AppController.getInstance().getAppSettings().getAvatarFullUri(mAvatarId);

                        Log.d(TAG, uri);
                        mAvatar.setImageURI(Uri.parse(uri));
                    }
                }
            }
        }
    }

    /**
     * Prompts for a new Irm server address, prefilled from getIrmServerProvider(1). Apply passes
     * the text to changeIrmServer as a user-defined server, and Cancel changes nothing.
     */
    protected void changeIrmServer() {
        // prompt for new environment
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.change_environment));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText inputIrmServer = new EditText(this);
        inputIrmServer.setText(mAppController.getAppSettings().getIrmServerProvider(1));
        inputIrmServer.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins in dp are scaled to pixels; at density 2, the 24dp sides become 48px and the 3dp
        // top and bottom become 6px.
        float density = getResources().getDisplayMetrics().density;

        int margin = (int) (24 * density);
        int margin2 = (int) (3 * density);
        lp.setMargins(margin, margin2, margin, margin2);
        inputIrmServer.setLayoutParams(lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        margin = (int) (24 * density);
        margin2 = (int) (6 * density);
        // The label's negative bottom margin (-10dp, which is -20px at density 2) pulls the input
        // field up toward it.
        int margin3 = (int) (-10 * density);
        lp2.setMargins(margin, margin2, margin, margin3);
        TextView domainTextView = new TextView(this);
        domainTextView.setText(String.format("%s :", getString(R.string.sip_server)));
        layout.addView(domainTextView, lp2);

        layout.addView(inputIrmServer, lp);
        inputIrmServer.setEnabled(true);

        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String irmServer = inputIrmServer.getText().toString();
                mAppController.changeIrmServer(irmServer, 0, AppController.ServerType.USER_DEFINED);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Applies the switch state: it resets the location time, saves the sharing flag, then either
     * starts updates or clears the position. When sharing is on but system location is off, the
     * user is offered the location settings, and Cancel turns sharing back off and resyncs the
     * switch.
     */
    private void onLocationClicked() {
        boolean allowLocation = btnLocation.isChecked();

        mAppController.getAppSettings().resetLocationTime();
        mAppController.getUserConf().setSharingLocation(allowLocation,
                MyProfileActivity.this,
                mAppController.getAppSettings());

        if (allowLocation) {
            mAppController.requestLocationUpdates();
            if (!mAppController.hasSystemLocationEnabled()) {
                Log.v(TAG, "getLocation: NO LOCATION PROVIDER ENABLED");

                try {
                    mAlertDialog = new AlertDialog.Builder(MyProfileActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage("Localização desabilitada, deseja habilitar?")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
                                        }
                                    })
                            .setNegativeButton("Cancelar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mAppController.getUserConf().setSharingLocation(false,
                                                    MyProfileActivity.this,
                                                    mAppController.getAppSettings());
                                            btnLocation.setChecked(mAppController.getAppSettings().getUserInfo().isSharingLocation());
                                        }
                                    })
                            .show();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Log.v(TAG, "clearLocation");

            // Turning sharing off broadcasts SET_LOCATION with longitude and latitude 0.0 to local
            // receivers.
            Intent intent = new Intent("SET_LOCATION");
            intent.putExtra("EXTRA_LONGITUDE", 0.0);
            intent.putExtra("EXTRA_LATITUDE", 0.0);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Builds and checks a permission request for the given permissions, with localized denied,
     * rationale and settings texts; the result arrives through the listener.
     */
    void requestPermission(PermissionListener listener, String... permissions) {
        Permission permission = new Permission(this)
                .setPermissionListener(listener)
                .setPermissions(permissions)
                .setGotoSettingButton(true)
                .setDeniedMessage(getResources()
                        .getString(R.string.permission_denied))
                .setRationaleConfirmText(
                        getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(
                        getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(
                        getResources().getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class);

        permission.check();
    }

    /**
     * The nick status line is one TextView used for both errors and the available message, with
     * the colour chosen by the caller.
     */
    private void showNickHint(int color, int resId) {
        mErrorNick.setText(getString(resId));
        mErrorNick.setTextColor(AppController.getColor(this, color));
        mErrorNick.setVisibility(View.VISIBLE);
    }
     private void showInvitationCodeHint(int color, int resId) {
        mErrorInvitationCode.setText(getString(resId));
        mErrorInvitationCode.setTextColor(AppController.getColor(this, color));
        mErrorInvitationCode.setVisibility(View.VISIBLE);
    }

    /**
     * Either answer restarts the sponsor controller, so it picks up whatever permission state
     * results.
     */
    PermissionListener permissionPhoneStateListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            mAppController.restartSponsorController();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            mAppController.restartSponsorController();
        }
    };

    /**
     * Shows the phone-state explanation fragment over R.id.root, popping one back-stack entry
     * first; commitAllowingStateLoss lets the commit run even after the activity state has been
     * saved.
     */
    private void requestPhoneStatePermission() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, new PhoneStatePermissionFragment())
                .addToBackStack("phone_state_fragment")
                .commitAllowingStateLoss();
    }

    /**
     * When the explanation fragment closes, the system READ_PHONE_STATE request follows.
     */
    @Override
    public void onPhoneStatePermissionFragmentClose() {
        requestPermission(permissionPhoneStateListener, Manifest.permission.READ_PHONE_STATE);
    }
}
