/*
 * Callers chain the setters, which each return this, and then call check(). check() sorts the
 * requested permissions by whether they are already granted. If any are missing, it registers a
 * one-shot subscriber on the shared EventHandler and starts the activity, passing the settings as
 * intent extras. The static sPending is shared by every Permission instance, so a newer check
 * replaces an older unanswered one.
 */
package tv.ip.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import tv.ip.permission.events.EventHandler;
import tv.ip.permission.events.PermissionEvent;

/**
 * Asks for runtime permissions: answers at once when all are granted, otherwise starts
 * PermissionActivity (or the class given) and hands its PermissionEvent to the listener.
 */
public class Permission {
    private final Context context;
    private PermissionListener listener;
    /**
     * check() loops over this array, so setPermissions must be called first; a null array throws
     * NullPointerException there.
     */
    private String[] permissions;
    private boolean hasSettingButton = true;
    private String denyMessage;
    private String rationaleConfirmText;
    private String deniedCloseButtonText;
    private String settingButtonText;
    private Class<?> activityClass = PermissionActivity.class;
    /** The request waiting for PermissionActivity's answer. */
    private static EventHandler.Subscriber sPending;

    public Permission(Context context) {
        this.context = context;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Permission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public Permission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Permission setGotoSettingButton(boolean hasSettingButton) {
        this.hasSettingButton = hasSettingButton;
        return this;
    }

    public Permission setDeniedMessage(String denyMessage) {
        this.denyMessage = denyMessage;
        return this;
    }

    public Permission setRationaleConfirmText(String rationaleConfirmText) {
        this.rationaleConfirmText = rationaleConfirmText;
        return this;
    }

    public Permission setDeniedCloseButtonText(String deniedCloseButtonText) {
        this.deniedCloseButtonText = deniedCloseButtonText;
        return this;
    }

    public Permission setSettingMsgButton(String settingButtonText) {
        this.settingButtonText = settingButtonText;
        return this;
    }

    public Permission setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    /**
     * Example: with {CAMERA, RECORD_AUDIO} requested and only CAMERA granted, missing holds
     * RECORD_AUDIO, so the screen opens; with both granted the listener hears onPermissionGranted
     * at once and no screen opens.
     */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // With no listener, a result where all are granted is simply dropped.
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }

        // One permission screen asks at a time: a request left unanswered (its screen closed
        // without a result) gives way to this one instead of hearing its answer too.
        if (sPending != null) {
            EventHandler.getInstance().unregister(sPending);
        }
        // The subscriber reads this instance's listener field when the answer arrives, so a
        // listener set after check() still hears it.
        sPending = new EventHandler.Subscriber() {
            @Override
            public void onEvent(Object event) {
                // Other events on the shared bus are ignored and leave the subscriber registered.
                if (!(event instanceof PermissionEvent)) {
                    return;
                }
                // Unregistering on the first PermissionEvent makes the answer one-shot; the bus's
                // copy-on-write list lets this happen during post.
                EventHandler.getInstance().unregister(this);
                sPending = null;
                PermissionEvent permissionEvent = (PermissionEvent) event;
                if (listener == null) {
                    return;
                }
                if (permissionEvent.hasPermission()) {
                    listener.onPermissionGranted();
                } else {
                    listener.onPermissionDenied(permissionEvent.getDeniedPermissions());
                }
            }
        };
        // Registered before the activity starts so an answer posted at once is not missed.
        EventHandler.getInstance().register(sPending);

        Intent intent = new Intent(context, activityClass);
        // The full array is sent, granted ones included, not only the missing list.
        intent.putExtra(PermissionActivity.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(PermissionActivity.EXTRA_DENY_MESSAGE, denyMessage);
        intent.putExtra(PermissionActivity.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(PermissionActivity.EXTRA_SETTING_BUTTON, hasSettingButton);
        intent.putExtra(PermissionActivity.EXTRA_SETTING_BUTTON_TEXT, settingButtonText);
        intent.putExtra(PermissionActivity.EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText);
        intent.putExtra(PermissionActivity.EXTRA_DENIED_DIALOG_CLOSE_TEXT, deniedCloseButtonText);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity, such as an application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
