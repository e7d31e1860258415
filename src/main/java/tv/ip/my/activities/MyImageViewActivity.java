/*
 * Shows one image or video full screen, or lets the user pick one from the gallery and hands it
 * back to the caller. Intent extras pick the mode: a remote URL is downloaded on a worker thread
 * and shown in the zoomable view; a local path is shown directly, with videos also handed to an
 * external player; the pick flag asks for storage permission, opens the gallery and previews the
 * result. In pick mode the send button returns the picked Uri and MIME type as RESULT_OK, while
 * back and navigation reopen the gallery. The zoomable view calls back into hideUI/showUI to
 * toggle the app bar and system bars.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.util.ZoomableImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.platform.chat.utils.ImageUtils;

/**
 * Taps on the zoomable image reach this class through the listener methods near the end, which tie
 * the app bar's visibility to the system UI's.
 */
public class MyImageViewActivity extends MyBaseActivity implements ZoomableImageView.ZoomableImageViewListener {
    private static final String TAG = "MyImageViewActivity";
    /**
     * Used for both the image and the video pick intents, so onActivityResult checks this single
     * code for either.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private Toolbar appBar;
    private ZoomableImageView mZoomImageView;
    private SimpleDraweeView mVideoView;
    private RelativeLayout mRootView;
    private FloatingActionButton btnSend;
    private ImageButton btnPlay;

    /**
     * Remote address to download; when set it takes priority over imagefileUri.
     */
    private String imagefileUrl;
    private String imagefileUri;
    private boolean needPickImage;

    private Uri pickedImage;
    private String pickedMime;
    /**
     * Comes from the "mime" extra, defaulting to "image/jpeg"; its prefix decides which view is
     * shown and which gallery is opened.
     */
    private String mimeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        // From Lollipop the bars are translucent over the content; the toolbar later gets the
        // status bar height as top padding so it sits below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // ARGB colors with partial alpha, so the image stays visible behind both bars.
            w.setStatusBarColor(0x99000000);
            w.setNavigationBarColor(0x66000000);
        }

        Bundle ext = getIntent().getExtras();

        if(ext != null) {
            imagefileUrl = ext.getString("IMAGE_FILE_URL", null);
            imagefileUri = ext.getString("IMAGE_FILE_URI", null);
            needPickImage = ext.getBoolean("REQUEST_PICK_IMAGE");
            mimeType = ext.getString("mime", "image/jpeg");

            // With nothing to show and nothing to pick, the activity closes before any view is
            // looked up.
            if(imagefileUrl == null && imagefileUri == null && !needPickImage) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        appBar = findViewById(R.id.app_bar);
        if (appBar != null) {
            appBar.setTitle("");
            appBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

            setSupportActionBar(appBar);

            appBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In pick mode, leaving goes back to the gallery to choose again instead of
                    // closing; only send or a cancelled gallery ends the activity.
                    if(needPickImage) {
                        openGallery();
                    } else {
                        finish();
                    }
                }
            });

            // getStatusBarHeight returns 0 unless the platform enables translucent decor, so no
            // padding is added otherwise.
            appBar.setPadding(0,getStatusBarHeight(),0,0);
        }

        mZoomImageView = findViewById(R.id.imageViewer);
        mVideoView = findViewById(R.id.imageViewer2);
        btnPlay =  findViewById(R.id.btn_play);
        mRootView =  findViewById(R.id.root_view);
        btnSend = findViewById(R.id.btn_send);


        // Consumes clicks on the root view
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if(needPickImage) {
            if(btnSend != null) {
                btnSend.setVisibility(View.VISIBLE);
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With nothing picked yet, no result is set, so the caller receives the
                        // default cancelled result.
                        if (pickedImage != null) {
                            Intent intent = new Intent();
                            intent.setData(pickedImage);
                            intent.putExtra("mime", pickedMime);
                            setResult(Activity.RESULT_OK, intent);
                        }
                        finish();
                    }
                });
            }

            // Opening is asynchronous: the gallery starts only after openGalleryPermissionListener
            // reports a grant.
            openGallery();
        } else {
            if(btnSend != null)
                btnSend.setVisibility(View.GONE);

            if (imagefileUrl != null) {
                // Network and decoding run off the main thread; only the view updates are posted
                // back with runOnUiThread.
                Runnable downloadImage = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The stored URL is rewritten by AppController.replaceStorageServerUrl
                            // before the connection is opened.
                            URL url = new URL(AppController.getInstance().replaceStorageServerUrl(imagefileUrl));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            final Bitmap bitmap;
                            // The stream is closed by try-with-resources and the connection is
                            // disconnected in finally, even when decoding throws.
                            try (InputStream input = connection.getInputStream()) {
                                bitmap = BitmapFactory.decodeStream(input);
                            } finally {
                                connection.disconnect();
                            }

                            MyImageViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mZoomImageView.setMargins(0, 0);
                                    mZoomImageView.setBitmap(bitmap);
                                    mZoomImageView.setListener(MyImageViewActivity.this);
                                    mZoomImageView.setVisibility(View.VISIBLE);
                                    mVideoView.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception ex) {
                            // Any failure, such as a malformed URL or an I/O error, closes the
                            // viewer.
                            ex.printStackTrace();
                            finish();
                        }
                    }
                };

                (new Thread(downloadImage, "TextureView: Download User Avatar")).start();
            } else {

                if (imagefileUri != null && imagefileUri.startsWith("file://")) {
                    imagefileUri = imagefileUri.substring("file://".length());
                }

                // A MIME type that is neither image nor video leaves all three views as the layout
                // defines them.
                if (mimeType.startsWith("image")) {
                    // This decode runs synchronously on the main thread, unlike the URL branch.
                    final Bitmap bitmap = ImageUtils.getBitmapByFilePath(this, imagefileUri);

                    mZoomImageView.setMargins(0, 0);
                    mZoomImageView.setBitmap(bitmap);
                    mZoomImageView.setListener(MyImageViewActivity.this);
                    mZoomImageView.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.GONE);
                } else if (mimeType.startsWith("video")) {

                    mZoomImageView.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);
                    btnPlay.setVisibility(View.VISIBLE);
                    // The drawee renders a preview frame; playback itself happens in an external
                    // app.
                    mVideoView.setImageURI(Uri.parse("file://" + imagefileUri));
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openVideoPlayer(imagefileUri);
                        }
                    });

                    // The player opens at once, and the play button can reopen it after the user
                    // returns; audio IO is paused through the app controller.
                    openVideoPlayer(imagefileUri);
                    mAppController.pauseAudioIO();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the toolbar navigation: in pick mode back reopens the gallery.
        if(needPickImage) {
            openGallery();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Nothing is inflated, so the bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // An OK result without data leaves the current preview unchanged.
                if (data == null)
                    return;

                try {
                    Uri uriData = data.getData();
                    // MediaStore is asked for the file path (DATA) and MIME type of the chosen
                    // item; only the first row is read.
                    String[] filePathColumn = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE };

                    Cursor cursor = getContentResolver().query(uriData, filePathColumn, null, null, null);
                    String contentPath;
                    String mime;

                    try {
                        try {
                            cursor.moveToFirst();

                            int columnIndexPath = cursor.getColumnIndex(filePathColumn[0]);
                            int columnIndexType = cursor.getColumnIndex(filePathColumn[1]);
                            contentPath = cursor.getString(columnIndexPath);
                            mime = cursor.getString(columnIndexType);

                            pickedMime = mime;

                            pickedImage = Uri.parse("file://"+contentPath);
                        } finally {
                            cursor.close();
                        }

                        // A missing path is handled like a failed query, through the alert below.
                        if(contentPath==null) throw new Exception("contentPath==null");
                    } catch (Exception ex) {
                        // The alert cannot be cancelled; its button reopens the gallery, so the
                        // user must pick again or cancel the gallery to leave.
                        dismissDialogs();
                        mAlertDialog = new AlertDialog.Builder(this)
                                .setTitle("Arquivo inválido")
                                .setMessage("Selecione imagens ou vídeos.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        openGallery();
                                    }
                                }).setCancelable(false).show();

                        return;
                    }

                    // The MIME type from MediaStore, not the requested mimeType, chooses the
                    // preview.
                    if (mime.startsWith("image")) {
                        // Decoding is sampled with 1280 by 1280 as the target size.
                        final Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(contentPath, 1280, 1280);


                        // If decoding yields nothing, the activity closes without setting a
                        // result.
                        if(bitmap == null) {
                            Toast.makeText(this, R.string.load_image_failed, Toast.LENGTH_SHORT).show();
                            finish();

                            return;
                        }

                        mZoomImageView.setMargins(0, 0);
                        mZoomImageView.setBitmap(bitmap);
                        mZoomImageView.setListener(MyImageViewActivity.this);

                        mZoomImageView.setVisibility(View.VISIBLE);
                        mVideoView.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.GONE);

                    } else if (mime.startsWith("video")) {
                        mZoomImageView.setVisibility(View.GONE);
                        mVideoView.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.VISIBLE);
                        mVideoView.setImageURI(Uri.parse("file://" + contentPath));
                        btnPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // contentPath is effectively final here, so the listener captures
                                // the picked video's path.
                                openVideoPlayer(contentPath);
                            }
                        });
                        pickedImage = data.getData();
                    } else {
                        // Any type other than image or video gets the same invalid-file alert and
                        // reopens the gallery.
                        dismissDialogs();
                        mAlertDialog = new AlertDialog.Builder(this)
                                .setTitle("Arquivo inválido")
                                .setMessage("Selecione imagens ou vídeos.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        openGallery();
                                    }
                                }).setCancelable(false).show();

                        return;
                    }

                } catch (Exception ex) {
                    // Other errors only show a toast; the activity stays open with whatever was
                    // shown before.
                    Toast.makeText(this, R.string.load_image_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A cancelled gallery ends the activity with no result.
                finish();
            }

        }
    }

    /**
     * On a grant, mimeType's prefix picks the gallery; a type that is neither image nor video
     * opens nothing. A denial closes the activity.
     */
    PermissionListener openGalleryPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            if(mimeType.startsWith("image")) {
                openImageGallery();
            } else if(mimeType.startsWith("video")) {
                openVideoGallery();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            finish();
        }
    };

    private void openGallery() {
        // READ_EXTERNAL_STORAGE exists from Jelly Bean on, so older releases ask only for write
        // access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            requestPermission(openGalleryPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            requestPermission(openGalleryPermissionListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void openImageGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Passing mimeType as the intent type asks the picker to show matching items only.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mimeType);

        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    private void openVideoGallery() {
        Intent intentMedia = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // setDataAndType replaces the data Uri given to the constructor and adds the type filter.
        intentMedia.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mimeType);

        try {
            startActivityForResult(intentMedia, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up platform resources by name; returns 0 when a resource is absent or translucent
     * decor is off, and then no padding is added.
     */
    private int getStatusBarHeight() {
        final int enableTranslucentDecorResId = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");

        if (enableTranslucentDecorResId != 0 && getResources().getBoolean(enableTranslucentDecorResId)) {
            final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

            if(resourceId > 0) {
                return getResources().getDimensionPixelSize(resourceId);
            }
        }

        return 0;
    }

    @Override
    public void hideUI() {
        // hideSystemUI and showSystemUI come from the base activity; the app bar and system bars
        // change together.
        appBar.setVisibility(View.GONE);
        hideSystemUI();
    }

    @Override
    public void showUI() {
        appBar.setVisibility(View.VISIBLE);
        showSystemUI();
    }

    @Override
    public boolean isUiVisible() { return appBar.getVisibility() == View.VISIBLE;}

    private void openVideoPlayer(String contentPath) {
        Intent intentVideoPlayer = new Intent(Intent.ACTION_VIEW);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Uri fileUri = FileProvider.getUriForFile(
                        this,
                        "tv.ip.cnmebox.fileprovider",
                        new File(contentPath));

               intentVideoPlayer.setDataAndType(fileUri, "video/*");
                // setFlags replaces any existing flags, leaving only the read grant the player
                // needs to open the content Uri.
                intentVideoPlayer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ex) {
                intentVideoPlayer.setDataAndType(Uri.parse("file://" + contentPath), "video/*");
            }
        } else {
            intentVideoPlayer.setDataAndType(Uri.parse("file://" + contentPath),"video/*");
        }

        // A missing player gets a long toast and any other start failure a short one; the viewer
        // stays open in both cases.
        try {
            startActivity(intentVideoPlayer);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.video_player_app_not_found, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Toast.makeText(this, R.string.video_player_app_error, Toast.LENGTH_SHORT).show();
        }
    }
}
