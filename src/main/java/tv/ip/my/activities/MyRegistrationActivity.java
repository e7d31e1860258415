/*
 * Runs the sign-up flow on one screen: two ViewAnimators, one for pages and one for footers,
 * switch together between the phone entry, code confirmation, project login, nick, splash and TV
 * login pages. The phone number typed by the user is cleaned and checked against per-country digit
 * limits read from the phone_code.json asset. It is then sent through the base
 * RegistrationActivity, whose on...Completed and onRegistrationIdentify callbacks land here. The
 * AppControllerEvents delegate is attached only between onResume and onPause, and can auto-submit
 * a received SMS code. Successful logins are persisted, and showRegisteredScreen then routes to
 * the profile screen, a user-details request or MyMainActivity; terms, country and profile screens
 * return through onActivityResult.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.controller.UserInfo;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.registration.RegistrationActivity;
import tv.ip.platform.view.DialogInfo;
import tv.ip.platform.view.TextWatcherPlus;

/**
 * Implements DialogInfoListener so progress dialogs report their dismissal, including a timeout,
 * back here, and PermissionListener so the RECEIVE_SMS prompt can continue phone registration
 * whichever answer the user gives.
 */
public class MyRegistrationActivity extends RegistrationActivity implements DialogInfo.DialogInfoListener,
        PermissionListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the three
     * values must stay distinct so each child result reaches its own branch.
     */
    private final int SELECT_COUNTRY_ACTIVITY = 1;
    private final int PROFILE_REGISTER_ACTIVITY = 2;
    private final int ACCEPT_TERMS_ACTIVITY = 3;
    /**
     * Result code the terms screen can return; onActivityResult then finishes this activity and
     * ends the process. It is package-visible so other classes in this package can refer to it.
     */
    static final int RESULT_QUIT_APP = 999;

    /**
     * Delay handed to DialogInfo.getDialog for request progress dialogs; if a dialog ends by
     * timeout, onDlgInfoEventDismiss shows a server error and re-enables the project or TV login
     * fields.
     */
    private final static int MAS_SERVER_TIMEOUT_MS = 10000;
    private final static String TAG = "Registration";

    /**
     * Countdown length after a code is requested: 60000 ms with a 1000 ms tick gives about 60
     * onTick updates of the resend label before onFinish makes it clickable.
     */
    private final static int WAIT_SMS_TIMEOUT_MS = 60000;

    /**
     * Digit bounds used by phoneRegisterSend when the DDI has no entry in mPhoneNumbersDigits;
     * they are the same numbers loadCountryCodes uses as optInt defaults.
     */
    private final int DEFAULT_PHONE_MIN_DIGITS = 4;
    private final int DEFAULT_PHONE_MAX_DIGITS = 16;

    /**
     * Set true by onPlatformAccountNotFound and onPlatformCreateNewAccount, and cleared again
     * right before startFamilyActivityForResult delegates to the base class.
     */
    private boolean mCreateNewAccount = false;

    /**
     * Chooses whether the DDI watcher shows the country's name_pt or name_en field from the asset.
     */
    private boolean mIsPortuguese = false;
    /**
     * When true, onRegistrationIdentify also opens the DIALOG_TYPE_WAIT_SMS dialog after a code
     * request; phoneRegisterSend clears it before every request.
     */
    private boolean mRegisteringThisPhone = false;
    /**
     * True from a successful code request or a backoff answer until the countdown finishes. While
     * set, the register button and its IME action only go back to SMS_CONFIRM instead of sending
     * again, and onSMSCode may auto-submit.
     */
    private boolean mWaitingSMS = false;
    /**
     * Once the RECEIVE_SMS prompt has been denied, every send path skips the prompt and calls
     * phoneRegisterSend directly.
     */
    private boolean mUserRejectSMSPermission = false;


    /**
     * Each value is a child index inside both loginViewAnimator and loginFooterAnimator. The order
     * must match the layout children, because changeView passes getValue straight to
     * setDisplayedChild.
     */
    public enum ViewIndex {
        PHONE_REGISTER(0),
        SMS_CONFIRM(1),
        WELCOME(2),
        PROJECT(3),
        REGISTER_NICK(4),
        SPLASH(5),
        TV_LOGIN(6);

        int _value;

        ViewIndex(int value){
            this._value = value;
        }

        public int getValue(){
            return this._value;
        }
    }
    /**
     * changeView keeps both of these up to date; onBackPressed and the project back button read
     * mLastView to return to the SMS page when the user came from there.
     */
    private ViewIndex mCurrentView;
    private ViewIndex mLastView;
    private ViewAnimator mViewAnimator;
    private ViewAnimator mFooterAnimator;

    // *** Controles ***
    // ViewIndex.PHONE_REGISTER
    private EditText mPhoneDDIInput;
    private EditText mCountryInput;
    private EditText mPhoneRegisterInput;
    private Button mPhoneRegisterBtn;

    // ViewIndex.SMS_CONFIRM
    private EditText mSmsConfirmInput;
    private Button mSmsConfirmBtn;
    private TextView mSmsConfirmResentTxt;

    // ViewIndex.PROJECT
    private EditText mProjectInput;
    private EditText mProjectPassword;
    private Button mProjectBtn;

    // ViewIndex.REGISTER_NICK
    private EditText mRegisterNickInput;

    // ViewIndex.TV_LOGIN
    private EditText mTvNick;
    private EditText mTvPassword;
    private EditText mTvServer;
    private SwitchCompat mDataEconomy;
    private Button mTvSubmitBtn;

    // Labels
    private TextView mLabelPhoneNumber;

    /**
     * The only progress dialog kept at a time; showDialog dismisses the previous one before
     * creating the next.
     */
    private DialogInfo mProgressDialog;
    private AppControllerEvents mAppEvents;
    private Runnable mLoadMainActivityRunnable;
    /**
     * The only alert kept at a time; every builder here dismisses the previous alert before
     * showing its own.
     */
    private AlertDialog mAlertDialog;
    /**
     * Parsed country array from the asset; position i describes the same country as
     * mCountryCodeList.get(i), which the DDI watcher relies on to look up a name.
     */
    private JSONArray mCountryList;
    /**
     * e164 codes in asset order, searched by getCountryCodeIndex to find a position in
     * mCountryList.
     */
    private List<Integer> mCountryCodeList;
    /**
     * Digit limits and call support keyed by e164 code; entries whose code reads as 0 are left
     * out.
     */
    private Map<Integer, PhoneNumber> mPhoneNumbersDigits;
    /**
     * Drives the resend label; replaced with a new timer on every successful code request or
     * backoff answer.
     */
    private MyCountDownTimer mSmsConfirmCountDown;
    /**
     * Cleaned number. After a valid send it holds the "+DDI DDDnumber" form that is sent to the
     * server and shown on the SMS page label.
     */
    private String phoneNumber;
    /**
     * DDI of the last number sent; showRetrySendCodeDialog uses it to decide whether the call
     * button is shown.
     */
    private int ddi;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If stored credentials already mark the user as registered, the splash page is shown and
        // routing starts immediately instead of waiting for input.
        if(isRegistered()) {
            showRegisteredScreen();
        }

        // setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // Cor da status bar
            window.setStatusBarColor(AppController.getColor(this, R.color.mainColor));
        }
    }

    @Override
    protected boolean isRegistered() {
        // Reloads the user data from the stored configuration before reading it, so the answer
        // reflects what is persisted, not only what is in memory.
        AppController appController = AppController.getInstance();
        appController.getUserConf().updateUserInfo(this, appController.getAppSettings());
        UserInfo userInfo = appController.getAppSettings().getUserInfo();
        return userInfo != null && userInfo.isRegistered();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops the transition timer started in onPause and attaches mAppEvents, so controller
        // events such as onSMSCode reach this screen only while it is in the foreground.
        AppController.getInstance().stopActivityTransitionTimer();
        AppController.getInstance().addDelegate(this.mAppEvents);

        // With no accepted terms version stored, the terms screen is opened with null url and
        // revision; its result comes back under ACCEPT_TERMS_ACTIVITY.
        String lastVersion = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_ACCEPTED_TERMS_VERSION_KEY);
        if (lastVersion == null) {
            showTermScreen(null, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Never calls super, so back never closes this screen. On TV it always returns to
        // TV_LOGIN. Elsewhere it returns to SMS_CONFIRM if that was the previous page, or to
        // PHONE_REGISTER from any other page. For example, going PHONE_REGISTER then PROJECT, back
        // shows PHONE_REGISTER; going SMS_CONFIRM then PROJECT, back shows SMS_CONFIRM.
        if (AppSettings.IsTv()) {
            if (mCurrentView != ViewIndex.TV_LOGIN) {
                changeView(ViewIndex.TV_LOGIN);
            }
            return;
        }
        if (mLastView != null && mLastView == ViewIndex.SMS_CONFIRM) {
            changeView(mLastView);
        } else if (mCurrentView != ViewIndex.PHONE_REGISTER &&
                mCurrentView != ViewIndex.SMS_CONFIRM) {
            changeView(ViewIndex.PHONE_REGISTER);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume: the delegate is detached and the transition timer restarted.
        AppController.getInstance().startActivityTransitionTimer();
        AppController.getInstance().removeDelegate(this.mAppEvents);
    }

    private void changeView(MyRegistrationActivity.ViewIndex index) {
        // The previous page is saved before the switch, and both animators get the same index so
        // the footer always matches the page.
        this.mLastView = this.mCurrentView;
        this.mCurrentView = index;
        this.mViewAnimator.setDisplayedChild(index.getValue());
        this.mFooterAnimator.setDisplayedChild(index.getValue());
    }

    // Quando o usuário já possui um registro
    @Override
    protected void showRegisteredScreen() {
        this.changeView(ViewIndex.SPLASH);

        // Credentials are set before any route is chosen, so the profile screen, the user-details
        // request and the main activity all see them.
        AppController.getInstance().setCredentials();

        // Routing order: a temporary nick on a non-guest opens the profile screen, whose result
        // calls back into this method; guests and TV go straight to the main screen. A missing
        // user name fires getUserDetails, which continues in onGetUserInfo. Everything else loads
        // the main screen.
        if (AppController.getInstance().isCurrentNickTemporary() &&
                !AppController.getInstance().getAppSettings().getUserInfo().isGuest()) {
            Intent intent = new Intent(this, MyProfileActivity.class);
            this.startActivityForResult(intent, PROFILE_REGISTER_ACTIVITY);
        } else if (AppController.getInstance().isGuest()) {
            loadMainActivity();
        } else if(AppSettings.IsTv()) {
            loadMainActivity();
        } else if (AppController.getInstance().getAppSettings().getUserInfo().getUserName() == null || AppController.getInstance().getAppSettings().getUserInfo().getUserName().isEmpty()) {
            this.getRegistration().getUserDetails(
                    AppController.getInstance().getAppSettings().getUserInfo().getDeviceId(),
                    AppController.getInstance().getAppSettings().getUserInfo().getPassword());
        } else {
            loadMainActivity();
        }
    }

    private void loadMainActivity() {
        String channel = getChannelIntent();
        // The channel extra is ignored when absent and when it holds the literal text "null",
        // compared without regard to case.
        if (channel != null && !channel.equalsIgnoreCase("null")) {
            AppController.getInstance().setChannel(channel);
        }

        Intent i = new Intent(this, MyMainActivity.class);
        // NEW_TASK with CLEAR_TASK starts the main screen in a fresh task, and finish removes this
        // screen, so back cannot return to registration.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     *  Solicita para o usuário aceitar os termos de uso
     * @param url
     * @param revision
     */
    private void showTermScreen(String url, String revision) {
        // The result is read in onActivityResult under ACCEPT_TERMS_ACTIVITY; both extras may be
        // null when called from onResume.
        Intent intent = new Intent(this, MyViewTerms.class);
        intent.putExtra("revision", revision);
        intent.putExtra("url", url);
        this.startActivityForResult(intent, ACCEPT_TERMS_ACTIVITY);
    }

    /**
     * Termos de uso foram aceitos
     */
    private void onAcceptedTerms() {
        if (AppController.DEBUG) {
            Log.d("http", "onAcceptedTerms: ");
        }
        this.loadMainActivity();
    }

    public void loginProjectSend() {
        // Both fields need at least 3 characters; for example, "ab" shows the short-nick alert and
        // nothing is sent. On send, the fields stay disabled until
        // onActivationRegistrationCompleted or a progress-dialog timeout re-enables them.
        String project = mProjectInput.getText().toString();
        String password = mProjectPassword.getText().toString();

        if (project.length() < 3) {
            showAlertDialog("", getResources().getString(R.string.dialog_nick_short));
            return;
        }
        if (password.length() < 3) {
            showAlertDialog("", getResources().getString(R.string.dialog_password_short));
            return;
        }

        mProjectInput.setEnabled(false);
        mProjectPassword.setEnabled(false);
        mProjectBtn.setEnabled(false);

        this.showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
        this.getRegistration().activateUser(project, password);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mProjectInput.getWindowToken(), 0);
    }

    public void loginTvSend() {
        // Each of user, password and server must have at least 3 characters. The typed server is
        // applied as a USER_DEFINED server with port 0, and the data-economy choice is stored
        // before activateUser is sent. The fields are locked until
        // onActivationRegistrationCompleted or a dialog timeout.
        String user = mTvNick.getText().toString();
        String password = mTvPassword.getText().toString();
        String server = mTvServer.getText().toString();

        if (user.length() < 3) {
            showAlertDialog("", getResources().getString(R.string.dialog_nick_short));
            return;
        }
        if (password.length() < 3) {
            showAlertDialog("", getResources().getString(R.string.dialog_password_short));
            return;
        }
        if (server.length() < 3) {
            showAlertDialog("", getResources().getString(R.string.dialog_server_short));
            return;
        }

        mTvNick.setEnabled(false);
        mTvPassword.setEnabled(false);
        mTvServer.setEnabled(false);
        mTvSubmitBtn.setEnabled(false);
        mDataEconomy.setEnabled(false);

        AppController.getInstance().changeIrmServer(server, 0, AppController.ServerType.USER_DEFINED);
        AppController.getInstance().getAppSettings().optimizeForSatelliteNetwork(mDataEconomy.isChecked());

        this.showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
        this.getRegistration().activateUser(user, password);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mProjectInput.getWindowToken(), 0);
    }


    public void phoneRegisterSend(boolean withCall) {
        String phoneDDI = mPhoneDDIInput.getText().toString();
        phoneNumber = mPhoneRegisterInput.getText().toString();

        // Keeps digits and the '[' and ']' characters. For example, DDI "055" becomes "55", and
        // number "(011) 98765-4321" becomes "011987654321" and then, once its leading zero is
        // dropped, "11987654321".
        phoneNumber = phoneNumber.replaceAll("[^0-9\\[\\]]", "");
        phoneDDI = phoneDDI.replaceAll("[^0-9\\[\\]]", "");
        if (phoneDDI.length() > 0 && phoneDDI.charAt(0) == '0') {
            // Remove DDI zero a esquerda
            phoneDDI = phoneDDI.substring(1);
        }
        // After the leading zero is removed, the DDI must have 1 to 3 digits.
        if (phoneDDI.length() < 1 || phoneDDI.length() > 3) {
            showAlertDialog("", getResources().getString(R.string.dialog_invalid_phone_ddi));
            return;
        }
        if (phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0') {
            // Remove DDD zero a esquerda
            phoneNumber = phoneNumber.substring(1);
        }

        // Verifica número de digitos
        int minDigits = DEFAULT_PHONE_MIN_DIGITS;
        int maxDigits = DEFAULT_PHONE_MAX_DIGITS;
        // A DDI that fails to parse or has no table entry keeps the default 4 to 16 digit bounds.
        // With an entry, its minDigits and maxDigits replace them, so the 11-digit example passes
        // only if it lies within that country's range.
        try {
            int ddi = Integer.parseInt(phoneDDI);
            if (mPhoneNumbersDigits.containsKey(ddi)) {
                minDigits = mPhoneNumbersDigits.get(ddi).minDigits;
                try {
                    maxDigits = mPhoneNumbersDigits.get(ddi).maxDigits;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        if (phoneNumber.length() < minDigits || phoneNumber.length() > maxDigits) {
            showAlertDialog("", getResources().getString(R.string.dialog_invalid_phone));
            return;
        }

        // These inputs stay disabled until onRegistrationIdentify re-enables them, whatever the
        // outcome.
        mPhoneRegisterBtn.setEnabled(false);
        mPhoneRegisterInput.setEnabled(false);
        mPhoneDDIInput.setEnabled(false);

        this.mRegisteringThisPhone = false;

        // Remove o DDD (2 primeiros digitos em telefones fixos ou celulares)
        String ddd = phoneNumber.substring(0, 2);
        String phone = phoneNumber.substring(2);

        // The phone is stored with the bare DDI and digits before the formatted number replaces
        // the field.
        AppController.getInstance().getUserConf().setPhone(phoneDDI, phoneNumber, this,
                AppController.getInstance().getAppSettings());

        phoneNumber = String.format("+%s %s%s", phoneDDI, ddd, phone);
        ddi = Integer.parseInt(phoneDDI);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPhoneRegisterInput.getWindowToken(), 0);

        this.showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);

        // Only the retry dialog's call button passes true; every other path asks for an SMS.
        String method = withCall ? "call" : "sms";

        this.getRegistration().registerPhone(phoneNumber, method);
    }

    public void smsConfirmSend() {
        // The code must have 4 or 5 characters. On send the input is locked until
        // onPhoneRegistrationCompleted, and onSMSCode reaches here too, so an auto-filled code
        // gets the same check.
        String confirmationCode = mSmsConfirmInput.getText().toString();
        if (confirmationCode.length() < 4 || confirmationCode.length() > 5) {
            showAlertDialog("", getResources().getString(R.string.dialog_invalid_sms));
            return;
        }
        mSmsConfirmInput.setEnabled(false);
        mSmsConfirmBtn.setEnabled(false);

        this.showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
        this.getRegistration().confirmRegister(confirmationCode);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSmsConfirmInput.getWindowToken(), 0);
    }

    private void dismissProgressDialogs() {
        // The null check and reset make this callable repeatedly, for example from both a callback
        // and the countdown's onFinish.
        if (this.mProgressDialog != null) {
            DialogInfo.dismiss(mProgressDialog);
            this.mProgressDialog = null;
        }
    }

    @Override
    public void onDlgInfoEventDismiss(DialogInfo dialog, boolean timeout) {
        // Only a timeout acts here, and only the project and TV login pages get their fields back;
        // the phone and SMS pages wait for their request callbacks to re-enable input.
        if (timeout) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();

            if (mCurrentView == ViewIndex.PROJECT) {
                mProjectInput.setEnabled(true);
                mProjectPassword.setEnabled(true);
                mProjectBtn.setEnabled(true);
            } else if (mCurrentView == ViewIndex.TV_LOGIN) {
                mTvNick.setEnabled(true);
                mTvPassword.setEnabled(true);
                mTvServer.setEnabled(true);
                mTvSubmitBtn.setEnabled(true);
                mDataEconomy.setEnabled(true);
            }
        }
    }

    private void showDialog(DialogInfo.DialogType type, int delayMs) {
        // Replaces any open progress dialog; a delay of 0 is passed for the wait-SMS dialog.
        dismissProgressDialogs();
        mProgressDialog = DialogInfo.getDialog(this, type, delayMs);
        DialogInfo.show(mProgressDialog, this);
    }

    private void showAlertDialog(String title, String msg) {
        // Does nothing once the activity is finishing. An empty or null title falls back to the
        // app name, and the OK button only cancels the dialog.
        if (isFinishing()) {
            // Caso activity seja destruida
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        } else {
            builder.setTitle(this.getResources().getString(R.string.app_name));
        }
        builder.setMessage(msg);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        mAlertDialog = builder.show();
    }

    /**
     * MAS
     */

    @Override
    protected boolean searchLoginInformation(boolean checkAppSettings) {
        // Keeps the base result and, when it is true, adds the checking-registration progress
        // dialog with the usual server timeout.
        boolean result = super.searchLoginInformation(checkAppSettings);

        if (result) {
            // Avisa o usuário caso tenhamos verificado se já existem dados de login
            showDialog(DialogInfo.DialogType.DIALOG_TYPE_CHECKING_REGISTRATION, MAS_SERVER_TIMEOUT_MS);
        }
        return result;
    }

    private String getChannelIntent() {
        String channel = null;

        // SIP_CHANNEL is read only when the intent also carries SINGLE_AUTH_EXTRA; otherwise null
        // is returned and loadMainActivity sets no channel.
        if (getIntent().hasExtra("SINGLE_AUTH_EXTRA")) {
            channel = getIntent().getStringExtra("SIP_CHANNEL");
        }
        return channel;
    }

    /**
     * Inner class so the timer can update the resend label, the SMS input and mWaitingSMS on the
     * enclosing activity.
     */
    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left using integer division; for example, 59500 ms gives 59. The
            // label is kept unclickable while counting.
            String str = String.format(
                    MyRegistrationActivity.this.getString(R.string.loginSmsConfirmResendTxt),
                    millisUntilFinished / 1000);
            MyRegistrationActivity.this.mSmsConfirmResentTxt.setText(str);
            MyRegistrationActivity.this.mSmsConfirmResentTxt.setClickable(false);
        }

        @Override
        public void onFinish() {
            // Ends the wait: the resend label becomes clickable, the code input is re-enabled,
            // mWaitingSMS is cleared so the register button sends a new request, and any wait
            // dialog is closed.
            String str = MyRegistrationActivity.this
                    .getString(R.string.loginSmsConfirmResendTxt2);
            MyRegistrationActivity.this.mSmsConfirmResentTxt.setText(str);
            MyRegistrationActivity.this.mSmsConfirmResentTxt.setClickable(true);
            MyRegistrationActivity.this.mSmsConfirmInput.setEnabled(true);
            MyRegistrationActivity.this.mWaitingSMS = false;
            MyRegistrationActivity.this.dismissProgressDialogs();
        }

    }

    /**
     * Per-country limits read from the asset; callEnabled decides whether the retry dialog shows
     * the call button.
     */
    private class PhoneNumber {
        public int minDigits = 0;
        public int maxDigits = 0;
        public boolean callEnabled = false;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void setupActivity() {
        // Builds the event handler, inflates the layout, chooses the first page, loads the country
        // tables and then wires every page's inputs. The tables are loaded before the DDI watcher
        // is attached because the watcher reads them.
        this.mAppEvents = createAppEventsHandler();
        setContentView(R.layout.activity_registration);

        mViewAnimator = findViewById(R.id.loginViewAnimator);
        mFooterAnimator = findViewById(R.id.loginFooterAnimator);

        ImageView bottomGradient = findViewById(R.id.bottom_screen_gradient);
        if (bottomGradient != null) {
            // setBackground needs API 16; older versions use the deprecated setBackgroundDrawable
            // with the same gradient.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bottomGradient.setBackground(AppController.getGradient(this));
            } else {
                bottomGradient.setBackgroundDrawable(AppController.getGradient(this));
            }
        }

        // TV devices start on the TV login page; everything else starts on phone entry.
        if(AppSettings.IsTv()) {
            this.changeView(ViewIndex.TV_LOGIN);
        } else {
            this.changeView(ViewIndex.PHONE_REGISTER);
        }

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
            mIsPortuguese = true;
        }

        loadCountryCodes();

        ImageButton btStartCountryList = findViewById(R.id.btn_select_country);
        btStartCountryList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });

        mCountryInput = this.findViewById(R.id.phoneCountrySelector);

        //region phoneDDI
        mPhoneDDIInput = this.findViewById(R.id.phoneDDIInput);

        // On every DDI edit, the matching country name is shown: empty input clears it, and a code
        // not in the list shows the invalid-DDI text. For example, "55" finds its index in
        // mCountryCodeList and reads the name at the same index of mCountryList. The input filter
        // below limits the text to at most three digits.
        this.mDDITextWatcher = new TextWatcherPlus() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                Log.d(TAG, "afterTextChanged: " + s.toString());
                if (s.length() <= 0) {
                    mCountryInput.setText("");
                } else {
                    int ddi = Integer.parseInt(s.toString());
                    int num_index = getCountryCodeIndex(ddi);
                    if( num_index >= 0 ) {
                        try {
                            String key = "name_en";
                            if (mIsPortuguese) {
                                key = "name_pt";
                            }
                            JSONObject country_data = mCountryList.getJSONObject(num_index);
                            mCountryInput.setText(country_data.getString(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mCountryInput.setText(MyRegistrationActivity.this.getResources().getText(R.string.dialog_invalid_ddi));
                    }
                }
            }
        };
        mPhoneDDIInput.addTextChangedListener(mDDITextWatcher);

        // Rejects a whole inserted chunk if any character in it is not a digit; returning null
        // accepts the chunk unchanged. Pasting "5a", for example, inserts nothing.
        InputFilter phoneInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isDigit(c)) {
                        return "";
                    }
                }
                return null;
            }
        };
        // The three-digit cap matches the DDI length check in phoneRegisterSend.
        mPhoneDDIInput
                .setFilters(new InputFilter[]{phoneInputFilter, new InputFilter.LengthFilter(3)});
        //endregion

        //region phoneRegister
        mPhoneRegisterInput = this.findViewById(R.id.phoneRegisterInput);
        // The keyboard send action follows the same rules as the register button below.
        mPhoneRegisterInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            if (MyRegistrationActivity.this.mWaitingSMS) {
                                changeView(ViewIndex.SMS_CONFIRM);
                            } else {
                                if(!mUserRejectSMSPermission) {
                                    requestSMSPermission();

                                } else {
                                    phoneRegisterSend(false);
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });

        mPhoneRegisterBtn = this.findViewById(R.id.phoneRegisterBtn);
        // While waiting for a code, the button only returns to the SMS page. Otherwise it asks for
        // RECEIVE_SMS first, unless that was denied before; both permission callbacks then call
        // phoneRegisterSend.
        mPhoneRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWaitingSMS) {
                    changeView(ViewIndex.SMS_CONFIRM);
                } else {
                    if(!mUserRejectSMSPermission) {
                        requestSMSPermission();
                    } else {
                        phoneRegisterSend(false);
                    }
                }
            }
        });

        TextView switchProjectTxt = this.findViewById(R.id.loginSwitchProjectTxt);
        switchProjectTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(ViewIndex.PROJECT);
            }
        });
        //endregion

        //region smsConfirm
        mSmsConfirmInput = this.findViewById(R.id.smsConfirmInput);
        mSmsConfirmInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            smsConfirmSend();
                            return true;
                        }
                        return false;
                    }
                });
        mSmsConfirmResentTxt = this
                .findViewById(R.id.smsConfirmResentTxt);
        // Opens the retry dialog; the countdown keeps the label unclickable until onFinish.
        mSmsConfirmResentTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"Try again");
                showRetrySendCodeDialog();
            }
        });
        // Creates a timer up front so mSmsConfirmCountDown is never null when
        // onPhoneRegistrationCompleted cancels it; every code request replaces it with a fresh
        // one.
        this.mSmsConfirmCountDown = new MyCountDownTimer(WAIT_SMS_TIMEOUT_MS, 1000);
        mSmsConfirmBtn = this.findViewById(R.id.smsConfirmBtn);
        mSmsConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsConfirmSend();
            }
        });
        //endregion

        this.mLabelPhoneNumber = this.findViewById(R.id.label_phone_number);

        //region project
        TextView jumpToProjectTxt = this.findViewById(R.id.loginSwitchProjectTxt2);
        jumpToProjectTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeView(ViewIndex.PROJECT);
            }
        });

        ImageButton btBackFromProject = this.findViewById(R.id.btn_back_PROJECT);
        // Acts only while the project page is shown, returning to the SMS page if that was the
        // previous one and to phone entry otherwise.
        btBackFromProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentView != ViewIndex.PROJECT) {
                    return;
                }
                if (mLastView != null && mLastView == ViewIndex.SMS_CONFIRM) {
                    changeView(ViewIndex.SMS_CONFIRM);
                } else {
                    changeView(ViewIndex.PHONE_REGISTER);
                }
            }
        });

        mProjectInput = this.findViewById(R.id.loginProjectInput);
        // Accepts letters, digits and the characters _ - [ ] \ ^ { } | ` < >; a chunk with
        // anything else is dropped entirely. The length filter caps the field at 24 characters.
        InputFilter projectInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isLetterOrDigit(c) && c != '_' && c != '-'
                            && c != '[' && c != ']' && c != '\\' && c != '^'
                            && c != '{' && c != '}' && c != '|' && c != '`'
                            && c != '<' && c != '>') {
                        return "";
                    }
                }
                return null;
            }
        };
        mProjectInput.setFilters(new InputFilter[]{projectInputFilter,
                new InputFilter.LengthFilter(24)});

        mProjectPassword = this.findViewById(R.id.loginProjectPassword);
        mProjectPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            loginProjectSend();
                            return true;
                        }
                        return false;
                    }
                });

        mProjectBtn = this.findViewById(R.id.loginProjectSubmit);
        mProjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginProjectSend();
            }
        });
        //endregion

        //region nick
        mRegisterNickInput = this.findViewById(R.id.registerNickInput);
        // While the field is empty, only a letter is accepted; after that, letters, digits and
        // underscore. The check reads the field's current text, not the insert position, so typing
        // "1" first is rejected, while "a" then "1" is accepted.
        InputFilter nickInputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if(mRegisterNickInput.getText().toString().length() == 0) {
                        if (!Character.isLetter(c)) {
                            return "";
                        }
                    } else if (!Character.isLetterOrDigit(c) && c != '_') {
                        return "";
                    }
                }
                return null;
            }
        };
        mRegisterNickInput.setFilters(new InputFilter[]{nickInputFilter});

        Button btnRegisterNickConfirm = this.findViewById(R.id.registerNickConfirmBtn);
        btnRegisterNickConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //endregion

        //region nickTv
        mTvNick = this.findViewById(R.id.loginTvUser);
        // TV user names are capped at 30 characters.
        mTvNick.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30)});

        mTvPassword = this.findViewById(R.id.loginTvPassword);

        mTvServer = this.findViewById(R.id.loginTvServer);
        mTvServer
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            loginTvSend();
                            return true;
                        }
                        return false;
                    }
                });

        mDataEconomy = this.findViewById(R.id.switch_data_economy);
        // Restores the stored data-economy choice and defaults to off when none is stored.
        Boolean cfgVal = MyDatabaseHelper.getInstance().getConfigBooleanValue(AppSettings.GLOBAL_DB_OPTIMIZE_FOR_SAT_KEY);
        if(cfgVal != null) {
            mDataEconomy.setChecked(cfgVal);
        } else {
            mDataEconomy.setChecked(false);
        }

        // Prefills the TV server field with the stored server address, if any.
        String serverAddr = MyDatabaseHelper.getInstance().getConfigStringValue(AppSettings.GLOBAL_DB_IRM_SERVER_KEY);
        if(serverAddr != null) {
            mTvServer.setText(serverAddr);
        }

        mTvSubmitBtn = this.findViewById(R.id.loginTvSubmit);
        mTvSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginTvSend();
            }
        });
        //endregion

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The network country ISO is only logged here; it does not preset the DDI.
        String countryCode = tm.getNetworkCountryIso();
        Log.d(TAG, "countryCode: " + countryCode);

        final ProgressBar pb = this.findViewById(R.id.loader);
        // Tints the loader's indeterminate drawable white.
        pb.getIndeterminateDrawable().setColorFilter(AppController.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    private void registerUser(String userName, String password, String deviceId) {
        AppSettings appSettings = AppController.getInstance().getAppSettings();
        // Persists the user name, password and device id through the user configuration.
        AppController.getInstance().getUserConf().SaveUserData(userName, password, deviceId, this, appSettings);
    }

    private void registerGuestUser(String userName, String password, String deviceId) {
        // The user data is saved first; setUserAsGuest then reads the nick from the current
        // UserInfo.
        this.registerUser(userName, password, deviceId);

        AppSettings appSettings = AppController.getInstance().getAppSettings();
        AppController.getInstance().getUserConf().setUserAsGuest(AppController.getInstance().getAppSettings().getUserInfo().getNick(), this, appSettings);
    }

    @Override
    public void onRegistrationIdentify(VolleyError error) {

        // On success, the SMS page opens with a new 60 s countdown and the number label. On error,
        // an unresolved host gives a network toast, and a status of 500 or more gives a server
        // toast. Otherwise the body is read as a JSON array of objects with field, cause and
        // value, and each element is handled in turn, so several messages can appear.
        dismissProgressDialogs();

        if (error == null) {
            mWaitingSMS = true;
            changeView(ViewIndex.SMS_CONFIRM);
            this.mSmsConfirmCountDown = new MyCountDownTimer(WAIT_SMS_TIMEOUT_MS, 1000);
            this.mLabelPhoneNumber.setText(phoneNumber);
            this.mSmsConfirmCountDown.start();
            if (mRegisteringThisPhone) {
                // Força mostrar dialog que controla tela para tentar registrar novamente
                showDialog(DialogInfo.DialogType.DIALOG_TYPE_WAIT_SMS, 0);
            }
        } else {

            String errorMessage = error.getMessage();
            // The host check compares in lower case, so any casing of the message matches.
            if (errorMessage != null && !errorMessage.isEmpty() && errorMessage.toLowerCase().contains("Unable to resolve host".toLowerCase())) {
                Toast.makeText(this, R.string.networkError, Toast.LENGTH_LONG).show();
            } else if (error.networkResponse != null && error.networkResponse.data != null) {
                String jsonString = new String(error.networkResponse.data);
                Log.e("ERRORLOG", jsonString);
                if (error.networkResponse.statusCode >= 500) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONArray errorArray = new JSONArray(jsonString);
                        for (int i = 0; i < errorArray.length(); i++) {
                            JSONObject jsonErrorObject = errorArray.getJSONObject(i);
                            if (jsonErrorObject.has("field")
                                    && jsonErrorObject.getString("field")
                                    .equalsIgnoreCase("backoff")) {
                                // The backoff value goes straight to millisInFuture, so it is
                                // treated as milliseconds: [{"field":"backoff","value":30000}]
                                // opens the SMS page with a 30 s countdown and sets mWaitingSMS,
                                // as a success does.
                                long backoffTime = jsonErrorObject.getLong("value");
                                mWaitingSMS = true;
                                changeView(ViewIndex.SMS_CONFIRM);
                                this.mSmsConfirmCountDown = new MyCountDownTimer(backoffTime, 1000);
                                this.mSmsConfirmCountDown.start();
                                if (mRegisteringThisPhone) {
                                    // Força mostrar dialog que controla tela para tentar registrar novamente
                                    showDialog(DialogInfo.DialogType.DIALOG_TYPE_WAIT_SMS, 0);
                                }
                            } else if (jsonErrorObject.has("field")
                                    && jsonErrorObject.getString("field")
                                    .equalsIgnoreCase("phone")) {
                                if (jsonErrorObject.has("cause") && jsonErrorObject.getString("cause").equalsIgnoreCase("invalid")) {
                                    showAlertDialog("", getResources().getString(R.string.dialog_invalid_phone));
                                } else if (jsonErrorObject.has("cause") && jsonErrorObject.getString("cause").equalsIgnoreCase("opted out")) {
                                    showAlertDialog("", getResources().getString(R.string.sms_country_restriction));
                                } else {
                                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        }
                        // An empty array carries no cause, so a generic server error is shown.
                        if (errorArray.length() == 0) {
                            Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
            }
        }
        // The phone inputs are re-enabled on every path, success included, after phoneRegisterSend
        // locked them.
        mPhoneDDIInput.setEnabled(true);
        mPhoneRegisterInput.setEnabled(true);
        mPhoneRegisterBtn.setEnabled(true);
    }

    @Override
    public void onPhoneRegistrationCompleted(String userName, String password, String deviceId, VolleyError error) {

        dismissProgressDialogs();

        // The credentials are stored only when all three values are present. The countdown is
        // cancelled after routing so onFinish does not fire later. Any error is reported as an
        // invalid code, and the code inputs are unlocked in every case.
        if (error == null) {
            if(userName != null && password != null && deviceId != null) {
                registerUser(userName, password, deviceId);
                showRegisteredScreen();
                mSmsConfirmCountDown.cancel();
            } else {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // TODO: Verificar erro
            showAlertDialog("", getResources().getString(R.string.dialog_invalid_code));
        }
        mSmsConfirmInput.setEnabled(true);
        mSmsConfirmBtn.setEnabled(true);
    }

    @Override
    public void onActivationRegistrationCompleted(String userName, String password, String deviceId, VolleyError error) {

        dismissProgressDialogs();

        // The same success rule as phone registration applies. The fields of both the project and
        // TV pages are unlocked afterwards, whichever page sent the request.
        if (error == null) {
            if(userName != null && password != null && deviceId != null) {
                registerUser(userName, password, deviceId);
                showRegisteredScreen();
            } else {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // TODO: Verificar erro
            showAlertDialog("", getResources().getString(R.string.dialog_invalid_user));
        }
        mProjectInput.setEnabled(true);
        mProjectPassword.setEnabled(true);
        mProjectBtn.setEnabled(true);
        mTvNick.setEnabled(true);
        mTvPassword.setEnabled(true);
        mTvServer.setEnabled(true);
        mTvSubmitBtn.setEnabled(true);
        mDataEconomy.setEnabled(true);
    }

    @Override
    public void onGuestRegistrationCompleted(String userName, String password, String deviceId, VolleyError error) {
        dismissProgressDialogs();

        // Same pattern, but the user is also marked as guest; input fields are left as they are.
        if (error == null) {
            if(userName != null && password != null && deviceId != null) {
                registerGuestUser(userName, password, deviceId);
                showRegisteredScreen();
            } else {
                Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        } else {

            showAlertDialog("", getResources().getString(R.string.dialog_invalid_user));

        }
    }

    @Override
    public void onGetUserInfo(String name, String avatar, String mail, String phone, String membership, String accessProfile, String identity, boolean allowMailEvent, VolleyError error) {
        // A success with a null name sends the user to the profile screen. Otherwise the name and
        // any avatar, mail and phone are stored, and the main screen loads. A leading '+' is
        // removed and the phone is saved with an empty DDI.
        if(error == null) {
            if(name == null) {
                Intent i = new Intent(this, MyProfileActivity.class);
                this.startActivityForResult(i, PROFILE_REGISTER_ACTIVITY);
            } else {
                AppController.getInstance().getUserConf().setUserName(name, this, AppController.getInstance().getAppSettings());
                if(avatar != null) {
                    AppController.getInstance().getUserConf().setUserAvatar(avatar, this, AppController.getInstance().getAppSettings());
                }
                if(mail != null) {
                    AppController.getInstance().getUserConf().setUserEmail(mail, this, AppController.getInstance().getAppSettings());
                }
                if(phone != null) {
                    if(phone.startsWith("+")) {
                        phone = phone.substring(1);
                    }
                    // Salva número de telefone e desabilita registro temporário
                    AppController.getInstance().getUserConf().setPhone("", phone, this, AppController.getInstance().getAppSettings());
                }
                loadMainActivity();
            }
        } else {
            try {
                // A device_id "not found" entry wipes the database and the controller's data, then
                // restarts this screen in a new task. Any failure while reading the body,
                // including a missing response, is caught so the retry alert below still appears.
                JSONArray errorArray = new JSONArray(new String(error.networkResponse.data, "UTF-8"));
                for (int i = 0; i < errorArray.length(); i++) {
                    JSONObject jsonErrorObject = errorArray.getJSONObject(i);
                    if(jsonErrorObject.has("field") && jsonErrorObject.has("cause")) {
                        if (jsonErrorObject.getString("field").equalsIgnoreCase("device_id") && jsonErrorObject.getString("cause").equalsIgnoreCase("not found")) {


                            MyDatabaseHelper.getInstance().clearDb(null, true);
                            AppController.getInstance().clearDatabase(this);

                            Intent intent = new Intent(this, MyRegistrationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            // Every error path ends here: the previous alert is closed, and the retry button sends
            // getUserDetails again with the stored device id and password.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.dialog_server_error));
            builder.setNegativeButton("Tentar novamente", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    MyRegistrationActivity.this.getRegistration().getUserDetails(
                            AppController.getInstance().getAppSettings().getUserInfo().getDeviceId(),
                            AppController.getInstance().getAppSettings().getUserInfo().getPassword());
                }
            });
            mAlertDialog = builder.show();
        }
    }

    @Override
    public void onPlatformRegistrationComplete(String nick, String passwd, String deviceID, Object userInfo, VolleyError error) {
        dismissProgressDialogs();
        // The UserInfo is built only to validate the three values. On success the data is stored,
        // the phone is cleared with empty strings and routing continues.
        UserInfo info = new UserInfo(nick, passwd, deviceID, null, null, null, 0);

        if(info.isValidUserInfo()) {
            registerUser(info.getNick(), info.getPassword(), info.getDeviceId());
            AppController.getInstance().getUserConf().setPhone("", "", this, AppController.getInstance().getAppSettings());
            showRegisteredScreen();
        } else {
            showAlertDialog("", getResources().getString(R.string.invalid_credentials));
        }
    }

    @Override
    public void onPlatformAccountNotFound() {
        // Only records the flag and closes the progress dialog; the page does not change.
        dismissProgressDialogs();
        mCreateNewAccount = true;

    }

    @Override
    public void onPlatformCreateNewAccount() {
        dismissProgressDialogs();
        // Also shows the project page so the user can sign in there.
        mCreateNewAccount = true;

        changeView(ViewIndex.PROJECT);
    }

    @Override
    public String getRealm() {
        // The realm sent with requests is the app name from the settings.
        return AppController.getInstance().getAppSettings().getAppName();
    }

    @Override
    public String getMasServer() {
        return AppController.getInstance().getCurrentMasServer();
    }

    @Override
    public void startFamilyActivityForResult(Intent intent, int requestCode) {
        // The flag is cleared before the base class starts the child activity.
        mCreateNewAccount = false;
        super.startFamilyActivityForResult(intent, requestCode);
    }

    public AppControllerEvents createAppEventsHandler() {
        // Attached in onResume and detached in onPause. onSMSCode acts only while mWaitingSMS is
        // set: it fills the code and calls smsConfirmSend, so the 4 to 5 character check still
        // applies.
        return new AppControllerEvents() {

            @Override
            public void onMASRequestStarted(NotificationParams params) {
                MyRegistrationActivity.this.showDialog(DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, MAS_SERVER_TIMEOUT_MS);
            }

            @Override
            public void onMASMissingAuthentication() {
                MyRegistrationActivity.this.showAlertDialog(MyRegistrationActivity.this.getString(R.string.app_name), "Falha na autenticação");
            }

            @Override
            public void onSMSCode(String smsCode) {
                if(mWaitingSMS) {
                    dismissProgressDialogs();
                    mSmsConfirmInput.setText(smsCode);
                    smsConfirmSend();
                }
            }


        };
    }

    private void loadCountryCodes() {
        // Reads the whole asset in one call, using available() as the buffer size. On a read or
        // parse failure it returns early, and the two collections created at the start stay empty
        // or hold only the entries read so far.
        final String phoneCodeFilename = "phone_code.json";
        mCountryCodeList = new ArrayList<Integer>();
        mPhoneNumbersDigits = new TreeMap<Integer, PhoneNumber>();
        String json = null;
        try (InputStream is = getAssets().open(phoneCodeFilename)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);

            // byte buffer into a string
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        try {
            mCountryList = new JSONArray(json);
            for (int i = 0; i < mCountryList.length(); i++) {
                JSONObject country_data = mCountryList.getJSONObject(i);

                // Each array element adds one code here, keeping positions aligned with
                // mCountryList; getInt throws when "e164" is missing, which ends the loop in the
                // catch below.
                mCountryCodeList.add(country_data.getInt("e164"));

                PhoneNumber phoneNum = new PhoneNumber();

                // Missing limits default to 16 and 4, the same as the DEFAULT_PHONE constants;
                // call support defaults to off.
                phoneNum.maxDigits = country_data.optInt("max_digits",16);
                phoneNum.minDigits = country_data.optInt("min_digits",4);
                phoneNum.callEnabled = country_data.optBoolean("enable_call",false);

                // The code is read again with optInt; 0 leaves the country out of the digit table,
                // so phoneRegisterSend falls back to the defaults for it.
                int ddi = country_data.optInt("e164", 0);

                if (ddi != 0) {
                    mPhoneNumbersDigits.put(ddi, phoneNum);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    private int getCountryCodeIndex(int code) {
        // Linear scan comparing unboxed values; it returns the first matching position, or -1,
        // which the DDI watcher shows as an invalid DDI.
        for(int i = 0; i < this.mCountryCodeList.size(); i++) {
            if(this.mCountryCodeList.get(i) == code) {
                return i;
            }
        }
        return -1;
    }

    private void showCountryList() {
        // The chosen code and name come back under SELECT_COUNTRY_ACTIVITY.
        Intent intent = new Intent(this, MyCountryListActivity.class);
        this.startActivityForResult(intent, SELECT_COUNTRY_ACTIVITY);
    }

    /**
     * Kept as a field so onActivityResult can detach and reattach it around a programmatic DDI
     * change.
     */
    TextWatcherPlus mDDITextWatcher;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SELECT_COUNTRY_ACTIVITY) {
            // A code of 0 means no country was chosen, and the fields are left as they are.
            if(resultCode == RESULT_OK) {
                int selectedCountryCode = data.getIntExtra("code", 0);
                String selectedCountryName = data.getStringExtra("name");
                if(selectedCountryCode == 0) {
                    return;
                }
                // The watcher is detached while the DDI is set, so its lookup does not run, and
                // the name returned by the picker is used as is.
                this.mPhoneDDIInput.removeTextChangedListener(mDDITextWatcher);
                this.mPhoneDDIInput.setText(String.valueOf(selectedCountryCode));
                this.mPhoneDDIInput.addTextChangedListener(mDDITextWatcher);
                this.mCountryInput.setText(selectedCountryName);
            }
        } else if (requestCode == PROFILE_REGISTER_ACTIVITY) {
            // Any result from the profile screen re-runs routing, which decides the next step from
            // the stored user data.
            showRegisteredScreen();
        } else if (requestCode == ACCEPT_TERMS_ACTIVITY) {
            // Accepted terms load the main screen; RESULT_QUIT_APP finishes and exits the process;
            // any other result leaves the screen as it is.
            if (resultCode == RESULT_OK) {
                onAcceptedTerms();
            } else if (resultCode == RESULT_QUIT_APP) {
                finish();
                System.exit(1);
            }
        }
    }

    private void requestSMSPermission(){
        // The answer arrives in onPermissionGranted or onPermissionDenied, and both call
        // phoneRegisterSend. Denial therefore never blocks registration; it only makes later sends
        // skip this prompt.
        new Permission(this).setPermissionListener(this).setPermissions(Manifest.permission.RECEIVE_SMS)
                .setGotoSettingButton(true)
                .setDeniedMessage(getResources().getString(R.string.permission_denied))
                .setRationaleConfirmText(getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(getResources().getString(R.string.permission_setting_button_text))
                .check();
    }

    @Override
    public void onPermissionGranted() {
        phoneRegisterSend(false);
    }

    @Override
    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        // The flag is set before sending so every later send path goes straight to
        // phoneRegisterSend.
        mUserRejectSMSPermission = true;
        phoneRegisterSend(false);
    }

    private void showRetrySendCodeDialog(){
        // Offers three choices, resend by SMS, by call, or edit the number. The call button's
        // visibility is set only when the last DDI has a table entry; otherwise the layout's own
        // setting is kept.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.fragment_resend_code, null);

        Button btnSMS = layout.findViewById(R.id.btn_sms);
        Button btnCall = layout.findViewById(R.id.btn_call);
        Button btnEdit = layout.findViewById(R.id.btn_edit_number);

        if (mPhoneNumbersDigits.containsKey(this.ddi)) {
            if (mPhoneNumbersDigits.get(this.ddi).callEnabled) {
                btnCall.setVisibility(View.VISIBLE);
            } else {
                btnCall.setVisibility(View.GONE);
            }
        }

        btnSMS.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Closes this dialog, then follows the same permission
                                          // path as the register button.
                                          if (mAlertDialog != null) {
                                              mAlertDialog.dismiss();
                                          }
                                          if(!mUserRejectSMSPermission) {
                                              requestSMSPermission();

                                          } else {
                                              phoneRegisterSend(false);
                                          }
                                      }
                                  }
        );

        btnCall.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           if (mAlertDialog != null) {
                                               mAlertDialog.dismiss();
                                           }
                                           // The only place that asks for a call instead of an
                                           // SMS.
                                           phoneRegisterSend(true);
                                       }
                                   }
        );

        btnEdit.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           if (mAlertDialog != null) {
                                               mAlertDialog.dismiss();
                                           }
                                           // Returns to phone entry; mWaitingSMS stays set, so the
                                           // register button leads back to the SMS page until the
                                           // countdown finishes.
                                           changeView(ViewIndex.PHONE_REGISTER);
                                       }
                                   }
        );

        builder.setView(layout);
        builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        mAlertDialog = builder.show();

    }

    @Override
    protected boolean handleIntent() {
        // Always reports true to the base class.
        return true;
    }

}
