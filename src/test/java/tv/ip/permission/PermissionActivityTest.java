/*
 * Drives the location permission screen under Robolectric. Turning on the profile's location
 * switch starts a PermissionActivity, which the test builds from the started intent. Each result
 * is then fed straight into onRequestPermissionsResult. The tests check whether the activity
 * finishes, whether the user's sharing flag flips, and which dialog or settings screen follows.
 * The profile activity is kept in a field so that later steps can click its switch again and read
 * its state.
 */
package tv.ip.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Checkable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.activities.CropImageActivity;
import tv.ip.my.activities.MyProfileActivity;
import tv.ip.my.controller.AppController;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Both location permissions are requested together, so each answer carries one result per
     * entry here and the two arrays stay the same length.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set by askForLocation; grantedAndDenied clicks this same profile again to start a second
     * request.
     */
    private Activity profile;

    /** The profile's location switch turned on: the permission screen it starts, asking the user. */
    private PermissionActivity askForLocation() throws Exception {
        AppTestSupport.signIn("localiza", "pw");
        profile = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent().putExtra("EXTRA_EDIT_PROFILE", true)).setup().get();
        profile.findViewById(R.id.btn_switch_location).performClick();
        // Robolectric records a started activity but does not launch it, so the permission screen
        // is built by hand from the recorded intent.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // The request must already have been made during setup, with the expected code, before any
        // answer is given.
        assertEquals(PermissionActivity.REQ_CODE_PERMISSION_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        return activity;
    }

    private static void answer(PermissionActivity activity, int result) {
        activity.onRequestPermissionsResult(PermissionActivity.REQ_CODE_PERMISSION_REQUEST, LOCATION, new int[]{result, result});
    }

    private boolean sharing() {
        return AppController.getInstance().getAppSettings().getUserInfo().isSharingLocation();
    }

    @Test
    public void deniedForGoodOffersTheSettings() throws Exception {
        PermissionActivity activity = askForLocation();
        answer(activity, PackageManager.PERMISSION_DENIED);
        // Rationale is left unset here, unlike in grantedAndDenied, so the denial counts as
        // permanent: a dialog is expected and the screen stays open.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen may be started after the click returns, so the test polls until it
        // is recorded.
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:tv.ip.cnmebox", settings.getDataString());
        // Back from the settings without granting: denied, and the switch goes off.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(sharing());
        assertFalse(((Checkable) profile.findViewById(R.id.btn_switch_location)).isChecked());
    }

    @Test
    public void anInterruptedRequestIsNoGrant() throws Exception {
        // the system answers with empty arrays
        PermissionActivity activity = askForLocation();
        // An empty answer is handled like a denial: the screen finishes and sharing stays off.
        activity.onRequestPermissionsResult(PermissionActivity.REQ_CODE_PERMISSION_REQUEST, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        assertFalse(sharing());
    }

    @Test
    public void grantedAndDenied() throws Exception {
        // A request left unanswered (the crop screen closed first) does not hear the next answer.
        AppTestSupport.signIn("localiza", "pw");
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, new Intent()).setup().get();
        // Discards what the crop screen started on setup, so the later loop sees only what it
        // starts after the grant.
        shadowOf(crop).getNextStartedActivity();
        crop.finish();

        PermissionActivity activity = askForLocation();
        // The grant is made in the package manager before answering, so a permission check agrees
        // with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
        assertTrue(sharing());
        // Drains every intent the finished crop screen started; none may be a pick, which shows
        // the grant did not reach its old request.
        for (Intent next; (next = shadowOf(crop).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_PICK, next.getAction());
        }

        // Denied once (the system would ask again): no dialog, the switch goes off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        // Sharing is on after the grant, so this click turns it off. The next click turns it back
        // on and, with the permissions now denied, starts a new permission screen.
        profile.findViewById(R.id.btn_switch_location).performClick();
        assertFalse(sharing());
        profile.findViewById(R.id.btn_switch_location).performClick();
        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // A true rationale marks the denial as one the system would ask about again, which is the
        // case that must show no dialog.
        for (String permission : LOCATION) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        // Clears the dialogs from earlier steps, so a null latest dialog proves this answer showed
        // none.
        ShadowDialog.reset();
        answer(again, PackageManager.PERMISSION_DENIED);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
        assertFalse(sharing());
    }
}
