/*
 * Registers with the host activity as a video delegate on attach and unregisters on detach.
 * onCreateView hands the big texture's surface to the engine and registers an avatar view under
 * MAIN_VIEW_ID, which all avatar calls go through until onDestroyView removes it. The host drives
 * sending through startTx, stopTx, pause, resume and flip; the txRunning and txPaused flags decide
 * whether startPreview runs, and the preview starts from either that call or the small texture's
 * callback, whichever comes after the surface is ready. Media state updates copy the user list for
 * status lookups and choose between video and avatar. The camera is released on stop, flip,
 * profile change, failed start and detach.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.ChannelUser;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

/**
 * The channel's video: the engine draws the received stream on the big view, and the user's own
 * camera shows in the small preview while transmitting. Without video (nobody transmitting,
 * audio only) the avatar of the channel or of the speaking user takes its place. It registers
 * itself with the host as a video delegate.
 */
public class VideoFragment extends Fragment implements MyVideoActivity.ChannelActivityInterface {
    private static final String TAG = "VideoFragment";
    /** The id of the big (received) view. */
    private static final long MAIN_VIEW_ID = 0L;

    /** A view that shows one media: its video, or the picture of its user. */
    public interface MediaViewInterface {
        void showAvatar(String nickname);

        void hideAvatar();
    }

    /**
     * Maps a view id to the view that shows it; only MAIN_VIEW_ID is put here, so showing or
     * hiding the avatar does nothing before onCreateView or after onDestroyView.
     */
    private final Map<Long, MediaViewInterface> mediaViews = new HashMap<>();
    /**
     * The latest user list from media state updates; both the writer and findMediaUser synchronize
     * on this list.
     */
    private final List<ChannelUser> mediaUsers = new ArrayList<>();
    private VideoActivityInterface host;
    private TextureView remoteView;
    private TextureView localView;
    private SimpleDraweeView imgAvatar;
    private TextView txtStatus;
    private Camera camera;
    /**
     * -1 means no camera chosen yet, and startPreview then picks the front one.
     */
    private int cameraId = -1;
    /**
     * Set by startTx and cleared by stopTx; together with txPaused it decides whether the preview
     * may run.
     */
    private boolean txRunning;
    private boolean txPaused;
    /**
     * The last id given to selectMedia; it starts at 0, the automatic choice.
     */
    private long selectedMedia;

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (VideoActivityInterface) context;
        ((MyBaseActivity) context).addVideoDelegate(this);
    }

    @Override
    public void onDetach() {
        ((MyBaseActivity) host).removeVideoDelegate(this);
        // Frees the camera in case sending was still running when the fragment left.
        releaseCamera();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        remoteView = view.findViewById(R.id.remote_view);
        localView = view.findViewById(R.id.local_view);
        imgAvatar = view.findViewById(R.id.img_video_avatar);
        txtStatus = view.findViewById(R.id.txt_video_status);

        // The engine draws the received video on this surface.
        remoteView.setSurfaceTextureListener(new SimpleSurfaceListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                MyHeartEngine engine = AppController.getInstance().getEngine();
                if (engine != null) {
                    // Each newly available texture is wrapped in a new Surface; with no engine at
                    // that moment the surface is not passed on.
                    engine.setVideoDisplay(new Surface(surface));
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                MyHeartEngine engine = AppController.getInstance().getEngine();
                if (engine != null) {
                    // Clears the engine's display before the texture goes away; returning true
                    // lets the view release the texture.
                    engine.setVideoDisplay(null);
                }
                return true;
            }
        });
        localView.setSurfaceTextureListener(new SimpleSurfaceListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Covers startTx being called before the texture was ready, when startPreview
                // returned early.
                if (txRunning && !txPaused) {
                    startPreview();
                }
            }
        });
        remoteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTextureViewTouch(MAIN_VIEW_ID, event);
                // Consuming every event keeps the gesture here, so the ACTION_UP that toggles the
                // overlay is delivered.
                return true;
            }
        });

        setDelegate(new MediaViewInterface() {
            @Override
            public void showAvatar(String nickname) {
                AppController app = AppController.getInstance();
                // A null nickname means the channel's own avatar; otherwise the user's thumbnail.
                String uri = nickname != null ? app.getAppSettings().getUserAvatarThumbUri(nickname)
                        : app.getAppSettings().getChannelAvatarThumbUri(app.getChannel());
                imgAvatar.setImageURI(Uri.parse(uri));
                imgAvatar.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideAvatar() {
                imgAvatar.setVisibility(View.GONE);
            }
        }, MAIN_VIEW_ID);
        // The delegate was just registered, so the channel avatar shows until video arrives.
        showChannelAvatar();
        return view;
    }

    @Override
    public void onDestroyView() {
        // After removal, avatar calls find no view and do nothing.
        removeDelegate(MAIN_VIEW_ID);
        super.onDestroyView();
    }

    /** The media shown: a user's media id, 0 when the server chooses, -1 for the own camera. */
    public long getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * The id is kept even when there is no view yet. Example: -1 shows the own-camera text, an
     * automatic choice clears the text, and any other id shows the user whose media or app-sharing
     * id matches, or nothing if none does.
     */
    public void selectMedia(int mediaId, boolean automatic) {
        selectedMedia = mediaId;
        if (txtStatus == null) {
            return;
        }
        if (mediaId == -1) {
            txtStatus.setText(R.string.video_own_camera);
        } else if (automatic) {
            txtStatus.setText("");
        } else {
            ChannelUser user = findMediaUser(mediaId);
            txtStatus.setText(user == null ? "" : getString(R.string.video_watching, displayName(user)));
        }
    }

    public boolean hasVideoTx() {
        // False after a failed open too, because the camera is then null.
        return txRunning && camera != null;
    }

    @Override
    public void recreateView(Long id, String nickname) {
        MediaViewInterface mediaView = mediaViews.get(id);
        if (mediaView != null) {
            mediaView.showAvatar(nickname);
        }
    }

    @Override
    public void setDelegate(MediaViewInterface delegate, Long id) {
        mediaViews.put(id, delegate);
    }

    @Override
    public void removeDelegate(Long id) {
        mediaViews.remove(id);
    }

    @Override
    public void pauseVideoTx() {
        txPaused = true;
        if (camera != null) {
            // The camera stays open and txRunning stays set, so resumeVideoTx can restart the
            // preview.
            camera.stopPreview();
        }
    }

    @Override
    public void resumeVideoTx() {
        txPaused = false;
        if (txRunning) {
            // Reuses the open camera unless it was released in the meantime.
            startPreview();
        }
    }

    @Override
    public void onTextureViewTouch(Long id, MotionEvent event) {
        // Only the finger lift toggles, so one tap toggles the overlay once.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && host != null) {
            host.toggleOverlay();
        }
    }

    @Override
    public void hideChannelAvatar() {
        MediaViewInterface mediaView = mediaViews.get(MAIN_VIEW_ID);
        if (mediaView != null) {
            mediaView.hideAvatar();
        }
    }

    @Override
    public void showChannelAvatar() {
        AppController app = AppController.getInstance();
        MediaViewInterface mediaView = mediaViews.get(MAIN_VIEW_ID);
        if (mediaView != null) {
            // In a personal channel or a call the owner's avatar stands for the channel.
            mediaView.showAvatar(app.isPersonal() || app.isCall() ? app.getChannelOwnerNick() : null);
        }
    }

    /** Starts the own camera's preview (the engine sends what the camera captures). */
    @Override
    public void startTx() {
        AppController app = AppController.getInstance();
        // Nothing changes here, so txRunning stays false and hasVideoTx stays false.
        if (app.isAudioOnly() || !app.isCameraEnabled()) {
            return;
        }
        txRunning = true;
        txPaused = false;
        if (localView != null) {
            localView.setVisibility(View.VISIBLE);
        }
        startPreview();
    }

    @Override
    public void stopTx() {
        txRunning = false;
        releaseCamera();
        if (localView != null) {
            localView.setVisibility(View.GONE);
        }
    }

    @Override
    public void flipCamera() {
        // With a single camera there is nothing to switch to.
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        // Example: with two cameras, id 1 becomes 0 and id 0 becomes 1; an unset -1 also becomes
        // 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        // The open camera belongs to the old id, so it is released before the new one is opened.
        releaseCamera();
        if (txRunning && !txPaused) {
            startPreview();
        }
    }

    @Override
    public boolean changeFlashState(boolean turnOnFlash) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // Torch mode keeps the light on continuously, not just for a still picture.
            String mode = turnOnFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> modes = params.getSupportedFlashModes();
            // A camera that does not list the mode is left as it is and the call reports false.
            if (modes == null || !modes.contains(mode)) {
                return false;
            }
            params.setFlashMode(mode);
            camera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            Log.d(TAG, "changeFlashState: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void showRemoteView() {
        if (remoteView != null) {
            remoteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideRemoteView() {
        if (remoteView != null) {
            // INVISIBLE keeps the view's layout space, unlike the GONE used for the own preview.
            remoteView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTxStateChange(boolean txEnabled, boolean mediaVoice) {
        // Enabling does nothing here; sending starts only through startTx.
        if (!txEnabled) {
            stopTx();
        }
    }

    /** With nobody sending video the avatar shows (the speaking user's, in audio only). */
    @Override
    public void onMediaStateChange(List<ChannelUser> userList) {
        synchronized (mediaUsers) {
            mediaUsers.clear();
            mediaUsers.addAll(userList);
        }
        // The list is stored even without a view, so status lookups work once the view exists.
        if (imgAvatar == null) {
            return;
        }
        ChannelUser voice = null;
        boolean video = false;
        for (ChannelUser user : userList) {
            // A user counts as sending video when sending is on and the media id is not 0; if
            // several users are voice, the last one in the list wins.
            video |= user.isTxEnabled() && user.getMediaId() != 0;
            if (user.isMediaVoice()) {
                voice = user;
            }
        }
        // In audio-only mode video is ignored and an avatar stays on screen.
        if (video && !AppController.getInstance().isAudioOnly()) {
            hideChannelAvatar();
        } else if (voice != null) {
            recreateView(MAIN_VIEW_ID, voice.getNickname());
        } else {
            showChannelAvatar();
        }
        // Re-applies the current choice so the status text follows the new user list; 0 counts as
        // automatic.
        selectMedia((int) selectedMedia, selectedMedia == 0);
    }

    /** A frame reached the app: video is flowing, so the avatar gives way to it. */
    @Override
    public void onVideoData(VideoBucket bucket) {
        // Checking visibility first avoids posting a task for every frame once the avatar is
        // hidden.
        if (imgAvatar != null && imgAvatar.getVisibility() == View.VISIBLE) {
            // The post runs the hide on the view's UI thread.
            imgAvatar.post(new Runnable() {
                @Override
                public void run() {
                    hideChannelAvatar();
                }
            });
        }
    }

    /** The engine changed the sending profile: the preview starts again with the camera. */
    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile prof) {
        if (txRunning && !txPaused) {
            // The camera is reopened with the new profile in effect.
            releaseCamera();
            startPreview();
        }
    }

    private void startPreview() {
        // With no ready surface nothing is opened; the surface callback tries again later.
        if (localView == null || !localView.isAvailable()) {
            return;
        }
        try {
            if (camera == null) {
                if (cameraId < 0) {
                    // The first open picks the front camera, or camera 0 if there is none.
                    cameraId = frontCameraId();
                }
                camera = Camera.open(cameraId);
            }
            camera.setPreviewTexture(localView.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "startPreview: " + e.getMessage());
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is cleared so the next start
            // opens the camera again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private ChannelUser findMediaUser(int mediaId) {
        synchronized (mediaUsers) {
            for (ChannelUser user : mediaUsers) {
                // Matches either the media id or the app-sharing id; the first match in the list
                // wins.
                if (user.getMediaId() == mediaId || user.getAppSharingId() == mediaId) {
                    return user;
                }
            }
        }
        return null;
    }

    private static String displayName(ChannelUser user) {
        // The name is used when it is non-empty, otherwise the nickname.
        return user.getName() != null && !user.getName().isEmpty() ? user.getName() : user.getNickname();
    }

    /** Surface callbacks with nothing to do by default. */
    private static class SimpleSurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // True lets the view release the texture when it is destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
