/*
 * Lets the user pick a gallery image or take a camera photo, crop it in a zoomable square view,
 * and upload the crop as a user avatar, a group avatar, or a bare file whose id goes back to the
 * caller. onCreate reads the launch extras, sizes the crop area and asks for permissions; the
 * permission listeners then open the camera or the gallery. onActivityResult decodes the returned
 * image into the zoom view. The OK button crops, saves and uploads, and the upload reply picks the
 * branch. openCamera stores the temp photo path in lastPicturePath for onActivityResult to read
 * and delete.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.util.FileUtils;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.chat.utils.ImageUtils;
import tv.ip.platform.http.ResponseListener;
import tv.ip.platform.view.DialogInfo;

public class CropImageActivity extends MyBaseActivity
{
    private static final String TAG = "CropImageActivity";
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;

    private ZoomableImageView mZoomImageView;
    private RelativeLayout mRootView;

    /**
     * Together with mGroupId, picks the branch in the upload reply: group avatar update, file id
     * returned to the caller, or user avatar update.
     */
    private boolean isGroup = false;
    private String mGroupId = null;
    /**
     * Chooses the image source once in onCreate: camera when true, gallery otherwise.
     */
    private boolean mTakePhoto = false;
    /**
     * Only read when isGroup is false; when true, the uploaded file id is returned to the caller
     * instead of becoming the user's avatar.
     */
    private boolean mOnlyUpload = false;

    /**
     * Written by openCamera before the camera starts and read back in onActivityResult, because
     * the camera writes to this file rather than returning image data.
     */
    protected String lastPicturePath;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        //Disable reconnection on foreground
        mReconnectOnForeground = false;

        // The reconnect flag is assigned before this call, so it already holds false while the
        // base class runs its own creation step.
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_crop_image);

        Bundle extras = getIntent ().getExtras ();
        if (extras != null)
        {
            isGroup = extras.getBoolean ("EXTRA_IS_GROUP", false);
            mGroupId = extras.getString ("EXTRA_GROUP_ID", null);
            mTakePhoto = extras.getBoolean ("EXTRA_TAKE_PHOTO", false);
            mOnlyUpload = extras.getBoolean ("EXTRA_ONLY_UPLOAD", false);
        }

        mZoomImageView = findViewById (R.id.imageViewer);

        mRootView = findViewById (R.id.root_view);

        Display display = getWindowManager ().getDefaultDisplay ();
        Point size = new Point ();
        display.getSize (size);

        // Makes the crop area a square as wide as the display, e.g. 1080 by 1080 pixels on a
        // 1080-pixel-wide screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (size.x, size.x);
        mRootView.setLayoutParams (params);

        //Back and OK buttons
        ImageButton btnBack = findViewById (R.id.btn_back);
        ImageButton btnOk = findViewById (R.id.btn_ok);

        if (btnBack != null)
        {
            btnBack.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    finish ();
                }
            });
        }

        if (btnOk != null)
        {
            btnOk.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    // The crop comes from whatever part of the bitmap the user has zoomed and
                    // panned into view; null leads to the invalid-image alert below.
                    Bitmap bitmap = mZoomImageView.getCroppedBitmap ();

                    if (bitmap != null)
                    {
                        // Writes the crop to the app's image path; a null name means the save
                        // failed and leads to the save-failure alert.
                        String fileName = ImageUtils.saveImage (FileUtils.getImageExternalPath (CropImageActivity.this), bitmap);

                        if (fileName != null)
                        {
                            File file = new File (fileName);

                            ResponseListener responseListener = new ResponseListener ()
                            {
                                @Override
                                public void onSuccess (Object response, int notificationType) throws JSONException
                                {
                                    // Only the upload notification is handled; replies of any
                                    // other type are ignored, leaving the request dialog open.
                                    if (notificationType == NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE.ordinal ())
                                    {
                                        JSONObject jsonFile = (JSONObject) response;
                                        JSONObject jsonFileBody = jsonFile.getJSONObject ("body");

                                        final String fileId = jsonFileBody.getString ("id");

                                        if (isGroup)
                                        {
                                            // A group with an id gets its avatar set on the
                                            // server; a group without an id gets the file id back
                                            // as the activity result instead.
                                            if (mGroupId != null)
                                            {
                                                AppController.getInstance ().getMyServicesController ().setGroupAvatarId (fileId,
                                                                                                                          mGroupId,
                                                                                                                          new tv.ip.my.controller
                                                                                                                                  .ResponseListener ()
                                                {
                                                    @Override
                                                    public void onSuccess (Object response, NotificationParams.NotificationType type)
                                                            throws JSONException
                                                    {
                                                        // The screen closes only when the reply type is the
                                                        // group avatar update; any other type leaves it
                                                        // open.
                                                        if (type == NotificationParams.NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID)
                                                        {
                                                            Log.d (TAG, "" + type);
                                                            dismissDialogs ();
                                                            finish ();
                                                        }
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                // No dismissDialogs call on this path; finishing the
                                                // activity is what ends the request dialog.
                                                Intent intent = new Intent ();
                                                intent.putExtra ("EXTRA_FILE_ID", fileId);
                                                setResult (Activity.RESULT_OK, intent);
                                                finish ();
                                            }
                                        }
                                        else
                                        {
                                            if (mOnlyUpload)
                                            {
                                                final Intent intent = new Intent ();
                                                intent.putExtra ("EXTRA_FILE_ID", fileId);
                                                setResult (Activity.RESULT_OK, intent);
                                                finish ();
                                            }
                                            else
                                            {
                                                //Set user avatar
                                                AppController.getInstance ().getMyServicesController ().setAvatarId (fileId,
                                                                                                                     new tv.ip.my.controller
                                                                                                                             .ResponseListener ()
                                                {
                                                    @Override
                                                    public void onSuccess (Object response, NotificationParams.NotificationType type)
                                                            throws JSONException
                                                    {
                                                        // As in the group branch, only the matching
                                                        // notification type closes the dialog and the
                                                        // screen.
                                                        if (type == NotificationParams.NotificationType.NOTIFICATION_SET_AVATAR_ID)
                                                        {
                                                            Log.d (TAG, "" + type);
                                                            dismissDialogs ();
                                                            finish ();
                                                        }
                                                    }
                                                });

                                                //Set avatar ID in local user data
                                                AppController.getInstance ().getAppSettings ().getUserInfo ().setAvatarId (fileId);
                                                // This local update runs only when the upload is
                                                // the user's avatar. It does not wait for the
                                                // setAvatarId reply.
                                                MyDatabaseHelper.getInstance ().setAvatar (AppController.getInstance ().getAppSettings ().getUserInfo ()
                                                                                                   .getNick (),
                                                                                           fileId);
                                            }
                                        }
                                    }
                                }
                            };

                            // The upload runs asynchronously; the listener above receives the
                            // server reply with the new file id under body.id.
                            mAppController.getServicesController ().uploadFile (file, 0L, responseListener);

                            // Opened after the upload starts. If it expires before a reply closes
                            // the screen, onDlgInfoEventDismiss shows an upload-failure toast.
                            createDialog (DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 120000);
                        }
                        else
                        {
                            dismissDialogs ();
                            mAlertDialog = new AlertDialog.Builder (CropImageActivity.this)
                                    .setTitle (R.string.app_name)
                                    .setMessage ("Falha ao gravar a imagem.")
                                    .setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
                                    {
                                        public void onClick (DialogInterface dialog, int which)
                                        {
                                            mAlertDialog.cancel ();
                                        }
                                    }).show ();
                        }
                    }
                    else
                    {
                        dismissDialogs ();
                        mAlertDialog = new AlertDialog.Builder (CropImageActivity.this)
                                .setTitle (R.string.app_name)
                                .setMessage ("Imagem inválida!")
                                .setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
                                {
                                    public void onClick (DialogInterface dialog, int which)
                                    {
                                        mAlertDialog.cancel ();
                                    }
                                }).show ();
                    }
                }
            });
        }

        //Request permissions
        if (mTakePhoto)
        {
            // The camera path needs both storage and camera permissions, the gallery path only
            // storage; a denial of either request finishes the activity.
            requestPermission (mOpenCameraPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        }
        else
        {
            requestPermission (mOpenGalleryPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onDlgInfoEventDismiss (DialogInfo dialog, boolean expired)
    {
        Log.d (TAG, "onDlgInfoEventDismiss");

        // A dialog closed by a reply, or a dialog of any other type, shows no toast; only an
        // expired request dialog does.
        if (dialog.getType () == DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST && expired)
        {
            Toast.makeText (this, "Falha no Upload", Toast.LENGTH_LONG).show ();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PICK_IMAGE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A successful pick with no data leaves nothing to crop, so the screen closes.
                if (data == null)
                {
                    finish ();
                    return;
                }

                Uri uri = data.getData ();

                // The file path is needed to decode the image; the MIME type decides below whether
                // it is treated as an image.
                String[] filePathColumn = {
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE
                };

                Cursor cursor = getContentResolver ().query (uri, filePathColumn, null, null, null);
                final String path;
                final String mimeType;

                // Any exception raised while reading the cursor, checking the type or decoding
                // lands in the catch below, which shows the invalid-file alert and restarts the
                // pick.
                try
                {
                    try
                    {
                        cursor.moveToFirst ();

                        int columnIndex = cursor.getColumnIndex (filePathColumn[0]);
                        int mimeIndex = cursor.getColumnIndex (filePathColumn[1]);

                        path = cursor.getString (columnIndex);
                        mimeType = cursor.getString (mimeIndex);
                    }
                    finally
                    {
                        // Closed in finally so the cursor is released even when reading a column
                        // throws.
                        cursor.close ();
                    }

                    // A picked file whose MIME type is not an image closes the screen silently.
                    if (mimeType.startsWith ("image"))
                    {
                        // Decoded with a 1280 by 1280 target rather than at full size.
                        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile (path, 1280, 1280);

                        if (bitmap == null)
                        {
                            Toast.makeText (this, R.string.load_image_failed, Toast.LENGTH_SHORT).show ();

                            finish ();
                            return;
                        }

                        // Margins and default scale are set before the bitmap is handed over; the
                        // camera branch repeats the same three steps.
                        int margin = getMarginSize ();
                        mZoomImageView.setMargins (margin, margin);

                        mZoomImageView.setDefaultScale (1);

                        mZoomImageView.setBitmap (bitmap);
                    }
                    else
                    {
                        finish ();
                    }
                }
                catch (Exception e)
                {
                    dismissDialogs ();
                    // Not cancelable, so OK is the only way out. It asks for storage permission
                    // again, and on grant the gallery picker reopens.
                    mAlertDialog = new AlertDialog.Builder (CropImageActivity.this)
                            .setTitle ("Arquivo inválido")
                            .setMessage ("São aceitas apenas imagens JPEG.")
                            .setPositiveButton ("Ok", new DialogInterface.OnClickListener ()
                            {
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    dialog.dismiss ();
                                    requestPermission (mOpenGalleryPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }).setCancelable (false).show ();
                }
            }
            else
            {
                finish ();
            }
        }
        else if (requestCode == REQUEST_TAKE_PHOTO)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The camera wrote the photo to the temp file created in openCamera, so it is
                // decoded from lastPicturePath.
                Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile (lastPicturePath, 1280, 1280);

                if (bitmap == null)
                {
                    Toast.makeText (this, R.string.load_image_failed, Toast.LENGTH_SHORT).show ();

                    finish ();
                    return;
                }

                int margin = getMarginSize ();
                mZoomImageView.setMargins (margin, margin);

                mZoomImageView.setDefaultScale (1);

                mZoomImageView.setBitmap (bitmap);

                //Delete photo that was taken
                File takenPhoto = new File (lastPicturePath);
                // The temp photo is deleted once the bitmap is in memory; a later crop is saved as
                // a new file.
                takenPhoto.delete ();
            }
            else
            {
                finish ();
            }
        }
    }

    /**
     * Scales a 52 dp margin by the screen's width in dp relative to 360 dp. For example, 1080 px
     * at density 3 gives 360 dp and a margin of 52; 1440 px at density 2 gives 720 dp, so 52 /
     * (360 / 720) = 104.
     */
    private int getMarginSize ()
    {
        float scale = getResources ().getDisplayMetrics ().density;
        // Truncated to whole dp before use, so 411.4 dp becomes 411.
        float dpWidth = (int) (getResources ().getDisplayMetrics ().widthPixels / scale);
        float dpMargin = 52;

        return (int) (dpMargin / (360F / dpWidth));
    }

    protected void openCamera ()
    {
        Intent takePictureIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle image capture, nothing is started and the screen stays open with
        // no image.
        if (takePictureIntent.resolveActivity (getPackageManager ()) != null)
        {
            File photoFile = null;
            String timeStamp = new SimpleDateFormat ("yyyyMMdd_HHmmss").format (new Date ());

            try
            {
                // The timestamp prefix keeps names readable; createTempFile adds its own unique
                // part to the name and creates the file in the app-specific external files
                // directory.
                photoFile = File.createTempFile ("take_photo_" + timeStamp, ".jpg", getExternalFilesDir (null));
                lastPicturePath = photoFile.getAbsolutePath ();

                // The camera app gets a content URI through the FileProvider rather than a raw
                // file path.
                Uri photoURI = FileProvider.getUriForFile (this,
                                                           "tv.ip.cnmebox.fileprovider",
                                                           photoFile);

                takePictureIntent.putExtra (MediaStore.EXTRA_OUTPUT, photoURI);
                // Grants the camera app read access to the URI it is given.
                takePictureIntent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult (takePictureIntent, REQUEST_TAKE_PHOTO);
            }
            catch (IOException e)
            {
                // A failure to create the file is only logged; the camera is not started and the
                // screen stays open.
                e.printStackTrace ();
            }
        }
    }

    private void openImageGallery ()
    {
        Intent intent = new Intent (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Sets the same collection URI again together with a JPEG type, narrowing the picker to
        // JPEG images, which matches the JPEG-only message in the invalid-file alert.
        intent.setDataAndType (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");

        try
        {
            startActivityForResult (intent, REQUEST_PICK_IMAGE);
        }
        catch (ActivityNotFoundException e)
        {
            // Without a gallery app only a toast is shown, and the screen stays open with no
            // image.
            Toast.makeText (this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show ();
        }
    }

    /**
     * Held as a field so the same listener instance is passed to requestPermission from onCreate.
     */
    private PermissionListener mOpenCameraPermissionListener = new PermissionListener ()
    {
        @Override
        public void onPermissionGranted ()
        {
            openCamera ();
        }

        @Override
        public void onPermissionDenied (ArrayList<String> deniedPermissions)
        {
            finish ();
        }
    };

    /**
     * Used both in onCreate and again from the invalid-file alert, so the gallery can be reopened
     * more than once.
     */
    private PermissionListener mOpenGalleryPermissionListener = new PermissionListener ()
    {
        @Override
        public void onPermissionGranted ()
        {
            openImageGallery ();
        }

        @Override
        public void onPermissionDenied (ArrayList<String> deniedPermissions)
        {
            finish ();
        }
    };
}
