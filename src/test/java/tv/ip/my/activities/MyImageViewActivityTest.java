package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.ip.my.AppTestSupport.signIn;
import static tv.ip.my.AppTestSupport.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.platform.NotificationParams;

@RunWith(RobolectricTestRunner.class)
public class MyImageViewActivityTest {

    @Test
    public void showsTheUsersAvatarFromTheServer() throws Exception {
        signIn("miv_ana", "pw");
        // The user's avatar, sent as the crop screen sends it.
        AppController app = AppController.getInstance();
        // A real JPEG is written to the cache directory because the upload call takes a File.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<String> fileId = new AtomicReference<>();
        app.getServicesController().uploadFile(jpeg, 0L, new tv.ip.platform.http.ResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response, int tag) {
                // The uploaded file's id is read from the "id" field of the response's "body"
                // object.
                fileId.set(response.optJSONObject("body").optString("id"));
            }
        });
        // The id is set only in the success callback, so a non-null value means the upload
        // finished.
        waitUntil(() -> fileId.get() != null);
        AtomicBoolean avatarSet = new AtomicBoolean();
        app.getMyServicesController().setAvatarId(fileId.get(), new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                avatarSet.set(true);
            }
        });
        // The avatar must be set on the services before the viewer asks for it by nick.
        waitUntil(avatarSet::get);

        // As the profile's "Ver imagem atual" opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyImageViewActivity.class)
                .putExtra("IMAGE_FILE_URL", app.getAppSettings().getUserAvatarFullUri("miv_ana"));
        MyImageViewActivity activity = Robolectric.buildActivity(MyImageViewActivity.class, intent).setup().get();
        ZoomableImageView image = activity.findViewById(R.id.imageViewer);
        // The wait also ends if the activity finishes, so a failed load does not keep the wait
        // running.
        waitUntil(() -> image.getCroppedBitmap() != null || activity.isFinishing());
        // 40 is the width the bitmap was created with, which shows the viewer shows the uploaded
        // image.
        assertEquals(40, image.getCroppedBitmap().getWidth());

        // A tap hides the toolbar.
        long t = SystemClock.uptimeMillis();
        // A down at (10, 10) and an up 50 ms later at the same point form one short tap with no
        // movement.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper's clock by one second so work the tap posted runs before the
        // visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.app_bar).getVisibility());
    }

    @Test
    public void pickModeHandsThePickedVideoBack() throws Exception {
        signIn("miv_bia", "pw");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registers the fake media provider under the MediaStore authority so the resolver can
        // insert the row and open it for writing.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // The insert returns the content URI of the new video row, which later serves as the
        // picked item.
        Uri video = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(video)) {
            out.write(new byte[4096]);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // As the media library's upload asks for a video.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyImageViewActivity.class)
                .putExtra("REQUEST_PICK_IMAGE", true).putExtra("mime", "video/mp4");
        MyImageViewActivity activity = Robolectric.buildActivity(MyImageViewActivity.class, intent).setup().get();
        // In pick mode the viewer starts a gallery request for a result when it is created.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        // Feeds back the video's URI as if the user had picked it in the gallery.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(video));
        // A visible play button shows that the picked item is treated as a video, not an image.
        assertTrue(activity.findViewById(R.id.btn_play).isShown());

        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(video, shadowOf(activity).getResultIntent().getData());
        // The mime given in the request is returned with the result.
        assertEquals("video/mp4", shadowOf(activity).getResultIntent().getStringExtra("mime"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localVideoOpensThePlayerThroughTheFileProvider() throws Exception {
        signIn("miv_caio", "pw");
        // The video is written under the app's external files directory, a location the file
        // provider can then serve.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "aula.mp4");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyImageViewActivity.class)
                .putExtra("IMAGE_FILE_URI", "file://" + file.getAbsolutePath()).putExtra("mime", "video/mp4");
        MyImageViewActivity activity = Robolectric.buildActivity(MyImageViewActivity.class, intent).setup().get();

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertEquals("content", player.getData().getScheme());
        assertEquals("tv.ip.cnmebox.fileprovider", player.getData().getAuthority());
        assertTrue(activity.findViewById(R.id.btn_play).isShown());
    }
}
