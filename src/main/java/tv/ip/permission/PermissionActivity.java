/*
 * Asks Android for a set of runtime permissions passed in by the starting intent, reports the
 * outcome as a PermissionEvent posted to EventHandler, then finishes with no animation. onCreate
 * loads the settings and calls checkPermissions(false), which either reports success at once or
 * starts the system request. onRequestPermissionsResult collects the denied entries, and
 * checkPermissionPermanentlyDenied then either reports denial or shows a rationale dialog. That
 * dialog can open the app's settings screen; when it returns, onActivityResult checks again with
 * skipDialog true, so the user is not prompted a second time. The settings fields go through the
 * saved state under the same keys as the intent extras.
 */
package tv.ip.permission;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.WindowManager;

import java.util.ArrayList;

import tv.ip.permission.events.EventHandler;
import tv.ip.permission.events.PermissionEvent;

public class PermissionActivity extends AppCompatActivity {
    /**
     * Keys shared by the starting intent and the saved instance state, so both setup branches read
     * the same names.
     */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_DENY_MESSAGE = "deny_message";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_DENIED_DIALOG_CLOSE_TEXT = "denied_dialog_close_text";
    public static final String EXTRA_RATIONALE_CONFIRM_TEXT = "rationale_confirm_text";

    public static final String EXTRA_SETTING_BUTTON = "setting_button";
    /**
     * Used as the key under which the settings-button label is stored, in the intent and in the
     * saved state, not as the label itself.
     */
    public static final String EXTRA_SETTING_BUTTON_TEXT = "Setting";

    /**
     * Request codes: 10 tags the system permission request, and 20 tags the trip to the settings
     * screen that onActivityResult waits for.
     */
    public static final int REQ_CODE_PERMISSION_REQUEST = 10;
    public static final int REQ_CODE_REQUEST_SETTING = 20;

    String[] permissions;
    String denyMessage;
    String rationaleConfirmText;
    String settingBtnMsg;
    String packageName;
    String deniedCloseButtonText;
    /**
     * Defaults to true when absent from the intent or the saved state, so the settings button is
     * shown unless the caller turns it off.
     */
    boolean hasSettingButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches are not delivered to this window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        setupFromSavedInstanceState(savedInstanceState);



        // Runs on every creation, including recreation from saved state, so a restored instance
        // checks the permissions again.
        checkPermissions(false);


    }


    /**
     * Restored state takes precedence over the intent; both branches fill the same seven fields
     * that onSaveInstanceState writes.
     */
    private void setupFromSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray(EXTRA_PERMISSIONS);
            denyMessage = savedInstanceState.getString(EXTRA_DENY_MESSAGE);
            packageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME);
            settingBtnMsg = savedInstanceState.getString(EXTRA_SETTING_BUTTON_TEXT);
            hasSettingButton = savedInstanceState.getBoolean(EXTRA_SETTING_BUTTON, true);
            rationaleConfirmText = savedInstanceState.getString(EXTRA_RATIONALE_CONFIRM_TEXT);
            deniedCloseButtonText = savedInstanceState.getString(EXTRA_DENIED_DIALOG_CLOSE_TEXT);
        }
        else {
            Intent intent = getIntent();

            permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            denyMessage = intent.getStringExtra(EXTRA_DENY_MESSAGE);
            packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            hasSettingButton = intent.getBooleanExtra(EXTRA_SETTING_BUTTON, true);
            rationaleConfirmText = intent.getStringExtra(EXTRA_RATIONALE_CONFIRM_TEXT);
            deniedCloseButtonText = intent.getStringExtra(EXTRA_DENIED_DIALOG_CLOSE_TEXT);
            settingBtnMsg = intent.getStringExtra(EXTRA_SETTING_BUTTON_TEXT);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(EXTRA_PERMISSIONS, permissions);
        outState.putString(EXTRA_DENY_MESSAGE, denyMessage);
        outState.putString(EXTRA_PACKAGE_NAME, packageName);
        outState.putBoolean(EXTRA_SETTING_BUTTON, hasSettingButton);
        outState.putString(EXTRA_DENIED_DIALOG_CLOSE_TEXT, deniedCloseButtonText);
        outState.putString(EXTRA_SETTING_BUTTON_TEXT, settingBtnMsg);
        outState.putString(EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText);
        super.onSaveInstanceState(outState);
    }

    /**
     * Success is reported with a null list, because nothing is missing.
     */
    private void permissionGranted() {
        EventHandler.getInstance().post(new PermissionEvent(true, null));

        //Avoid transition
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The event carries the names still not granted, in the order they were requested.
     */
    private void permissionDenied(ArrayList<String> deniedPermissions) {
        EventHandler.getInstance().post(new PermissionEvent(false, deniedPermissions));

        //Avoid transition
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Collects the permissions not yet granted, so an empty permissions array reports success at
     * once. With skipDialog true, anything still missing is reported as denied without asking
     * again; this settles the result after a settings visit or an interrupted request.
     */
    private void checkPermissions(boolean skipDialog) {
        ArrayList<String> permissionList = new ArrayList<String>();
        for (String permission : permissions){
                if(ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) permissionList.add(permission);
        }
        if (permissionList.isEmpty()) {
            // OK
            permissionGranted();
        } else {
            if (skipDialog) {
                permissionDenied(permissionList);
            } else {
                // First request
                requestPermissions(permissionList);
            }
        }
    }

    /**
     * Denial is reported directly unless at least one denied permission no longer qualifies for a
     * rationale, which Android reports once the user has chosen not to be asked again. For
     * example, if CAMERA still qualifies and LOCATION does not, the flag is set and the dialog
     * covers both.
     */
    private void checkPermissionPermanentlyDenied(ArrayList<String> permissionList) {
        boolean permanentDenied = false;
        for (String permission : permissionList) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                permanentDenied = true;
            }
        }
        if (permanentDenied) {
            // show Rationale
            showRationaleDialog(permissionList);
        } else {
            // Denied.
            permissionDenied(permissionList);
        }
    }

    /**
     * Results arrive in onRequestPermissionsResult, tagged with request code 10.
     */
    public void requestPermissions(ArrayList<String> permissionList) {
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), REQ_CODE_PERMISSION_REQUEST);
    }

    /**
     * The request code is not checked. Only entries reported as PERMISSION_DENIED are collected.
     * Empty result arrays (an interrupted request) are settled by checking again without a dialog.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
        if (grantResults.length == 0) {
            checkPermissions(true);
            return;
        }
        ArrayList<String> permissionList = new ArrayList<String>();
        // The two arrays are read pair by pair, so grantResults[i] is the answer for
        // permissions[i].
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_DENIED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            // OK
            permissionGranted();
        } else {
            checkPermissionPermanentlyDenied(permissionList);
        }
    }

    private void showRationaleDialog(final ArrayList<String> deniedPermissions) {
        // With no deny message, no dialog is built and the denial is reported at once.
        if (TextUtils.isEmpty(denyMessage)){
            permissionDenied(deniedPermissions);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Not cancelable, so the back key cannot dismiss it and only a button ends it.
            builder.setMessage(denyMessage)
                    .setCancelable(false)

                    .setNegativeButton(deniedCloseButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            //Finish Activity
                            permissionDenied(deniedPermissions);
                        }
                    });
            // When the settings button is turned off, the close button is the only way out of the
            // dialog.
            if(hasSettingButton){
                builder.setPositiveButton(settingBtnMsg, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try{
                            // Opens this package's details page. If no activity handles that
                            // intent, the general application list opens instead; either way the
                            // return comes back under code 20.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + packageName));
                            startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                        }catch (ActivityNotFoundException e){
                            e.printStackTrace();

                            final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                        }
                    }
                });
            }

            builder.show();

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code is ignored; permissions are checked again, and any still missing are
            // reported as denied without another prompt.
            case REQ_CODE_REQUEST_SETTING:
                // After Setting
                checkPermissions(true);

                break;
            default:
                // Other request codes get the default handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
