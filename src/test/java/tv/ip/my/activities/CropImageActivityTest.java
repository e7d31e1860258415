/*
 * Exercises the avatar flow end to end: the profile's upload menu hands an Intent to the crop
 * screen, which asks the gallery or the camera for a picture, shows it for cropping and uploads
 * the result. galleryPicture backs the gallery with a one-row content provider, and
 * chooseInAvatarMenu turns a menu pick into the next screen's Intent. One test sets the signed-in
 * user's avatar directly; the other, during registration, only uploads and hands the file id back
 * to the profile screen, which sends it with the new account.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.TestAppController;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.permission.PermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /** The gallery: one JPEG picture, as MediaStore describes it. */
    private static Uri galleryPicture() throws Exception {
        // A real 400 by 300 JPEG on disk is what the crop screen decodes; the provider only points
        // at its path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Any URI under this authority resolves to this provider, so the URI returned below is
        // answered by its query method.
        ShadowContentResolver.registerProviderInternal("gallery.test", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE});
                cursor.addRow(new Object[]{file.getAbsolutePath(), "image/jpeg"});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return "image/jpeg";
            }

            // The flow only reads, so insert answers null and delete and update report no rows
            // changed.
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return Uri.parse("content://gallery.test/images/1");
    }

    /**
     * The item is the avatar menu position: the tests use 0 for the crop screen with a gallery
     * pick, 1 for the crop screen with the camera and 2 for the image viewer.
     */
    private static Intent chooseInAvatarMenu(Activity profile, int item) {
        profile.findViewById(R.id.btn_upload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent next;
        // Permission screens the click starts first are skipped, so the Intent returned is the
        // first one for any other screen.
        do {
            next = shadowOf(profile).getNextStartedActivity();
        } while (next.getComponent().getClassName().equals(PermissionActivity.class.getName()));
        return next;
    }

    @Test
    public void avatarIsPickedCroppedUploadedAndViewed() throws Exception {
        AppTestSupport.signIn("fotografa", "pw");
        // Points uploads at the stub server's content path so the cropped image has somewhere to
        // be stored.
        AppController.getInstance().getAppSettings().setContentServer(TestAppController.getServer().url("content"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity profile = MyProfileActivityTest.openFromMainScreen();

        Activity crop = Robolectric.buildActivity(CropImageActivity.class, chooseInAvatarMenu(profile, 0)).setup().get();
        // On start the crop screen launches a picker; the test plays the gallery by answering with
        // the provider's URI.
        Intent pick = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        // The cropped bitmap exists only once the picture has been loaded into the view, so the
        // test polls for it before pressing OK.
        AppTestSupport.waitUntil(() -> ((ZoomableImageView) crop.findViewById(R.id.imageViewer)).getCroppedBitmap() != null);
        crop.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.waitUntil(crop::isFinishing);
        // In this path the upload also stores the avatar on the signed-in user's info.
        assertNotNull(AppController.getInstance().getAppSettings().getUserInfo().getAvatar());

        Activity viewer = Robolectric.buildActivity(MyImageViewActivity.class, chooseInAvatarMenu(profile, 2)).setup().get();
        ZoomableImageView image = viewer.findViewById(R.id.imageViewer);
        // The viewer may finish instead of showing an image, so the test waits for either outcome
        // and then requires that it did not finish.
        AppTestSupport.waitUntil(() -> viewer.isFinishing() || image.getCroppedBitmap() != null);
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void photoTakenDuringRegistrationIsUploadedAndSentWithTheProfile() throws Exception {
        AppTestSupport.signIn("tmp_70000010", "pw");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture Intent resolves
        // to something.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.test";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity profile = Robolectric.buildActivity(MyProfileActivity.class, new Intent()).setup().get();

        Intent cropIntent = chooseInAvatarMenu(profile, 1);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        Intent capture = shadowOf(crop).getNextStartedActivity();
        // The capture Intent carries the output location where the camera is to write the photo.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Doing the camera's part: a 300 by 400 JPEG is written to the path the crop screen chose.
        try (FileOutputStream out = new FileOutputStream(crop.lastPicturePath)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result has no data Intent, since the picture is read from the file written above.
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        AppTestSupport.waitUntil(() -> ((ZoomableImageView) crop.findViewById(R.id.imageViewer)).getCroppedBitmap() != null);
        crop.findViewById(R.id.btn_ok).performClick();
        AppTestSupport.waitUntil(crop::isFinishing);
        // The id of the uploaded file comes back in the crop screen's result under EXTRA_FILE_ID.
        String fileId = shadowOf(crop).getResultIntent().getStringExtra("EXTRA_FILE_ID");
        // only uploaded: the signed-in user's avatar stays as it was until the profile is sent
        assertNull(AppController.getInstance().getAppSettings().getUserInfo().getAvatar());
        // The crop result is delivered to the profile screen, as the system would on returning to
        // it.
        shadowOf(profile).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        MyProfileActivityTest.type(profile, R.id.txt_profile_name, "Foto");
        MyProfileActivityTest.type(profile, R.id.txt_profile_nickname, "com_foto");
        MyProfileActivityTest.type(profile, R.id.txt_profile_password, "segredo");
        profile.findViewById(R.id.btn_register).performClick();
        AppTestSupport.waitUntil(profile::isFinishing);
        // The server's stored profile for the new nick is fetched to check which avatar id it
        // received.
        JSONObject body = (JSONObject) MyProfileActivityTest.answer(
                l -> MyProfileActivityTest.services().getUserBasicProfile("com_foto", l));
        assertEquals(fileId, body.getString("avatar_id"));
    }
}
