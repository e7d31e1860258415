/*
 * Talks to the cloud-stream service through MyServicesController, with every path under "/cls".
 * request sends each call, runs an optional BodyParser on the answer's "body" field on the thread
 * that answers, and delivers the result or a CloudStreamError to a SimpleResponseListener on the
 * main thread. Answers that carry the bot's state go through parseState into setCurrentClsState,
 * which notifies the ClsPlayerEvents listeners only on a real change. Playlist answers refresh
 * mPlaylistVersion, which setPlaylistFileOrder sends back. Local library items not yet on the
 * server sit in mPendingMedia, mirrored in MyDatabaseHelper: loadAllPendingMedia fills the list,
 * uploadLibraryFile moves items through UPLOADING to removal or UPLOAD_FAILED, and
 * requestLibraryFiles appends them after the server's files.
 */
package tv.ip.my.cloudStream;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.MyServicesController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.ClsMedia;
import tv.ip.platform.NotificationParams;

/**
 * The client of the cloud-stream service (under the services address, "/cls"): the user's media
 * library, the playlist the channel bot plays, and the bot itself (play, pause, stop, next,
 * previous, record). It keeps the bot's last known state, tells the listeners when it changes, and
 * keeps the library items not yet uploaded. Every answer reaches its listener on the main thread.
 */
public class CloudStreamController {
    private static final String TAG = "CloudStreamController";
    private static final String BASE_PATH = "/cls";
    /**
     * The content type of every JSON body built by json(); multipart uploads set their own.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * parseState maps the server's names "stopped", "playing", "paused", "recording" and
     * "recording_paused" onto these values, in this order.
     */
    public enum ClsState {
        CLS_STATE_BOT_STOPPED,
        CLS_STATE_BOT_PLAYING,
        CLS_STATE_BOT_PLAYING_PAUSED,
        CLS_STATE_BOT_RECORDING,
        CLS_STATE_BOT_RECORDING_PAUSED
    }

    /**
     * setCurrentClsState calls this once per real state change, on the main thread.
     */
    public interface ClsPlayerEvents {
        void onPlayerStateChange(ClsState state);
    }

    private final MyServicesController mServices;
    /**
     * runOnMain uses this handler to move work to the main thread when a callback arrives on
     * another thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets setCurrentClsState iterate while listeners are added or removed,
     * including by a listener from inside its own callback.
     */
    private final List<ClsPlayerEvents> mPlayerListeners = new CopyOnWriteArrayList<>();
    /** Library items kept on the device: being transcoded, uploading, or whose upload failed. */
    private final List<ClsMedia> mPendingMedia = new CopyOnWriteArrayList<>();
    /**
     * The parsers write this on whatever thread the services controller answers on, while screens
     * read it; volatile makes each write visible to the other threads.
     */
    private volatile ClsState mCurrentState = ClsState.CLS_STATE_BOT_STOPPED;
    /** The playlist version of the last answer: a reorder sends it, so that the server can refuse a stale one. */
    private volatile long mPlaylistVersion;

    public CloudStreamController(MyServicesController services) {
        mServices = services;
    }

    // Player state ----------------------------------------------------------------------------

    public ClsState getCurrentClsState() {
        return mCurrentState;
    }

    public boolean isCurrentClsState(ClsState state) {
        return mCurrentState == state;
    }

    /** Sets the state; the listeners hear of a change on the main thread. */
    public void setCurrentClsState(final ClsState state) {
        // Returns early on null or an unchanged state, so listeners hear only real changes; two
        // answers that both say "playing" notify once.
        if (state == null || state == mCurrentState) {
            return;
        }
        // The field is set before the post, so a getCurrentClsState call right after sees the new
        // state even if the listeners run later.
        mCurrentState = state;
        // The runnable carries the state captured here, not mCurrentState, so listeners see each
        // step even when a later change happens before this one runs.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (ClsPlayerEvents listener : mPlayerListeners) {
                    listener.onPlayerStateChange(state);
                }
            }
        });
    }

    public void addPlayerListener(ClsPlayerEvents listener) {
        // The contains check stops a listener from being registered twice, which would make it
        // hear each change twice.
        if (listener != null && !mPlayerListeners.contains(listener)) {
            mPlayerListeners.add(listener);
        }
    }

    public void removePlayerListener(ClsPlayerEvents listener) {
        mPlayerListeners.remove(listener);
    }

    // Player commands -------------------------------------------------------------------------

    public void play(boolean randomize, SimpleResponseListener<Void> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("random", randomize);
        } catch (JSONException e) {
            // put with a fixed key and a boolean cannot fail, so the checked JSONException is
            // rethrown unchecked instead of being handled.
            throw new IllegalStateException(e);
        }
        playerCommand("play", body, listener);
    }

    public void resume(SimpleResponseListener<Void> listener) {
        playerCommand("resume", null, listener);
    }

    public void pause(SimpleResponseListener<Void> listener) {
        playerCommand("pause", null, listener);
    }

    public void stop(SimpleResponseListener<Void> listener) {
        playerCommand("stop", null, listener);
    }

    public void next(SimpleResponseListener<Void> listener) {
        playerCommand("next", null, listener);
    }

    public void prev(SimpleResponseListener<Void> listener) {
        playerCommand("prev", null, listener);
    }

    public void recordStart(SimpleResponseListener<Void> listener) {
        playerCommand("record/start", null, listener);
    }

    public void recordPause(SimpleResponseListener<Void> listener) {
        playerCommand("record/pause", null, listener);
    }

    public void recordResume(SimpleResponseListener<Void> listener) {
        playerCommand("record/resume", null, listener);
    }

    /**
     * Ends the recording; discard drops it, otherwise the server keeps it in the library and
     * answers its file id.
     */
    public void recordStop(boolean discard, final SimpleResponseListener<String> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("discard", discard);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // This command has its own parser, unlike those built by playerCommand, because the answer
        // carries a file id as well as the state.
        request("POST", "/player/record/stop", json(body), listener, new BodyParser<String>() {
            @Override
            public String parse(Object body) {
                JSONObject json = (JSONObject) body;
                // The cached bot state is updated from the stop answer before the listener
                // receives the id.
                setCurrentClsState(parseState(json.optString("state")));
                // isNull is true for a missing key as well as a JSON null, so either case gives
                // the listener null rather than optString's empty string.
                return json.isNull("id") ? null : json.optString("id");
            }
        });
    }

    private void playerCommand(String command, @Nullable JSONObject body, SimpleResponseListener<Void> listener) {
        // Each player command is a POST to /player/<command> with a JSON body, {} when none is
        // given; for example, next() sends POST /cls/player/next with body {}.
        request("POST", "/player/" + command, json(body == null ? new JSONObject() : body), listener,
                new BodyParser<Void>() {
                    @Override
                    public Void parse(Object body) {
                        // A missing state gives optString's empty string, which parseState maps to
                        // the current state, so nothing is announced.
                        setCurrentClsState(parseState(((JSONObject) body).optString("state")));
                        return null;
                    }
                });
    }

    // Library ---------------------------------------------------------------------------------

    /** Adds the stored local items (MyDatabaseHelper) that this controller does not hold yet. */
    public void loadAllPendingMedia() {
        for (ClsMedia media : MyDatabaseHelper.getInstance().getAllClsMedia()) {
            // findPending compares ids ignoring case, so calling this again adds no duplicates of
            // items already held.
            if (findPending(media.getId()) != null) {
                continue;
            }
            // An upload runs only while this controller holds its item: a stored one that says
            // uploading was cut short.
            if (media.getStatus() == ClsMedia.Status.UPLOADING) {
                // Both the object and its stored row are changed, so the screens show the failure
                // and later loads read UPLOAD_FAILED directly.
                media.setStatus(ClsMedia.Status.UPLOAD_FAILED);
                MyDatabaseHelper.getInstance().updateClsMediaStatus(media.getId(), ClsMedia.Status.UPLOAD_FAILED);
            }
            mPendingMedia.add(media);
        }
    }

    public void removeUploadingMedia(ClsMedia media) {
        // The held object for an id can differ from the caller's, because uploadLibraryFile keeps
        // the held one when a new object with the same id arrives; both are removed.
        ClsMedia pending = findPending(media.getId());
        mPendingMedia.remove(media);
        if (pending != null) {
            mPendingMedia.remove(pending);
        }
    }

    /** The server's files (saved, in its order), followed by the local items. */
    public void requestLibraryFiles(SimpleResponseListener<List<ClsMedia>> listener) {
        request("GET", "/library", null, listener, new BodyParser<List<ClsMedia>>() {
            @Override
            public List<ClsMedia> parse(Object body) throws JSONException {
                List<ClsMedia> list = parseMediaList((JSONArray) body);
                // parseMediaList returns a fresh ArrayList, so the pending items are appended
                // after the server's files without touching mPendingMedia.
                list.addAll(mPendingMedia);
                return list;
            }
        });
    }

    public void deleteLibraryFile(String id, SimpleResponseListener<Void> listener) {
        // Uri.encode escapes the id, so characters such as '/' or '?' in it cannot change the
        // path.
        request("DELETE", "/library/" + Uri.encode(id), null, listener, null);
    }

    public void updateLibraryFile(String id, String title, SimpleResponseListener<Void> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("title", title);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // With no parser, request hands the listener null on success, whatever the body holds.
        request("PUT", "/library/" + Uri.encode(id), json(body), listener, null);
    }

    /** Renames a file and sets its duration in seconds (a recording's length). */
    public void updateLibraryFile(String id, String title, long duration, SimpleResponseListener<Void> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("title", title);
            body.put("duration", duration);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request("PUT", "/library/" + Uri.encode(id), json(body), listener, null);
    }

    /**
     * Uploads a local file into the library, telling AppControllerEvents.onCloudStreamUpload the
     * percentage sent. On success the item leaves the local list and the database (the server's
     * copy replaces it) and the listener gets the new file id; on failure it stays, marked
     * UPLOAD_FAILED, to be sent again.
     */
    public void uploadLibraryFile(File file, final ClsMedia media, final SimpleResponseListener<String> listener) {
        // If the list already holds another object for this id, that object stays and is only
        // marked UPLOADING, so this call adds no second entry for the id; otherwise the caller's
        // object is added.
        final ClsMedia pending = findPending(media.getId());
        if (pending == null) {
            mPendingMedia.add(media);
        } else if (pending != media) {
            pending.setStatus(ClsMedia.Status.UPLOADING);
        }
        media.setStatus(ClsMedia.Status.UPLOADING);
        // The status is set in memory and in the database before the request starts. An upload cut
        // short is then found as UPLOADING by loadAllPendingMedia and turned into UPLOAD_FAILED.
        MyDatabaseHelper.getInstance().updateClsMediaStatus(media.getId(), ClsMedia.Status.UPLOADING);

        // A missing title falls back to the file name and a missing channel to an empty field.
        // typeName turns the type into the server's name.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("title", media.getTitle() == null ? file.getName() : media.getTitle())
                .addFormDataPart("duration", String.valueOf(media.getDuration()))
                .addFormDataPart("type", typeName(media.getType()))
                .addFormDataPart("channel", media.getChannel() == null ? "" : media.getChannel())
                .addFormDataPart("file", file.getName(), new ProgressFileBody(file, media))
                .build();

        // The caller's listener is wrapped, so the pending list and the database are updated on
        // the main thread before the caller hears the outcome.
        request("POST", "/library", body, new SimpleResponseListener<String>() {
            @Override
            public void onSuccess(String id) {
                // On success, both objects leave the list and the stored row is deleted, because
                // the next requestLibraryFiles lists the server's copy instead.
                media.setStatus(ClsMedia.Status.UPLOAD_COMPLETED);
                mPendingMedia.remove(media);
                if (pending != null) {
                    mPendingMedia.remove(pending);
                }
                MyDatabaseHelper.getInstance().removeClsMedia(media.getId());
                listener.onSuccess(id);
            }

            @Override
            public void onError(CloudStreamError error) {
                // On failure, the item stays held and stored, with both objects and the database
                // row marked UPLOAD_FAILED, so a later uploadLibraryFile can send it again.
                media.setStatus(ClsMedia.Status.UPLOAD_FAILED);
                if (pending != null) {
                    pending.setStatus(ClsMedia.Status.UPLOAD_FAILED);
                }
                MyDatabaseHelper.getInstance().updateClsMediaStatus(media.getId(), ClsMedia.Status.UPLOAD_FAILED);
                listener.onError(error);
            }
        }, new BodyParser<String>() {
            @Override
            public String parse(Object body) {
                // A missing id gives the listener an empty string, not null.
                return ((JSONObject) body).optString("id");
            }
        });
    }

    // Playlist --------------------------------------------------------------------------------

    /** The playlist's size and version; the answer also carries the bot's state. */
    public void getPlaylistInfo(SimpleResponseListener<Playlist> listener) {
        request("GET", "/playlist", null, listener, new BodyParser<Playlist>() {
            @Override
            public Playlist parse(Object body) {
                JSONObject json = (JSONObject) body;
                // The version is stored before the Playlist is built, so a reorder sent right
                // after uses it; a missing version or size reads as 0.
                mPlaylistVersion = json.optLong("version");
                setCurrentClsState(parseState(json.optString("state")));
                return new Playlist(json.optInt("size"), mPlaylistVersion);
            }
        });
    }

    /** The playlist's files in play order. */
    public void requestPlaylistFiles(SimpleResponseListener<List<ClsMedia>> listener) {
        request("GET", "/playlist/files", null, listener, new BodyParser<List<ClsMedia>>() {
            @Override
            public List<ClsMedia> parse(Object body) throws JSONException {
                JSONObject json = (JSONObject) body;
                // Reading the files also refreshes the version, so a reorder made from this list
                // sends the version the list came with.
                mPlaylistVersion = json.optLong("version");
                // getJSONArray throws when "files" is missing, and request turns that into the
                // "invalid answer" error.
                return parseMediaList(json.getJSONArray("files"));
            }
        });
    }

    /** Appends a library file to the playlist; the answer is the file with its order. */
    public void addPlaylistFile(String id, SimpleResponseListener<ClsMedia> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request("POST", "/playlist/files", json(body), listener, new BodyParser<ClsMedia>() {
            @Override
            public ClsMedia parse(Object body) throws JSONException {
                JSONObject json = (JSONObject) body;
                // The current value is the default, so an answer that leaves the version out keeps
                // the old one.
                mPlaylistVersion = json.optLong("version", mPlaylistVersion);
                return parseMedia(json);
            }
        });
    }

    public void removePlaylistFile(String id, SimpleResponseListener<Void> listener) {
        request("DELETE", "/playlist/files/" + Uri.encode(id), null, listener, new BodyParser<Void>() {
            @Override
            public Void parse(Object body) {
                // request passes opt("body"), which can be absent or not an object for a delete,
                // so the version is read only when an object is there.
                if (body instanceof JSONObject) {
                    mPlaylistVersion = ((JSONObject) body).optLong("version", mPlaylistVersion);
                }
                return null;
            }
        });
    }

    /**
     * Moves a file to the given order, the files between shifting by one. The server refuses with
     * "version conflict" when the playlist changed since this client last read it.
     */
    public void setPlaylistFileOrder(String id, long order, SimpleResponseListener<ClsMedia> listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("order", order);
            // The version last read goes with the move. For example, after requestPlaylistFiles
            // read version 7, this sends {"order": 2, "version": 7}; if the server has moved past
            // 7, the listener gets the "version conflict" error.
            body.put("version", mPlaylistVersion);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request("PUT", "/playlist/files/" + Uri.encode(id), json(body), listener, new BodyParser<ClsMedia>() {
            @Override
            public ClsMedia parse(Object body) throws JSONException {
                JSONObject json = (JSONObject) body;
                mPlaylistVersion = json.optLong("version", mPlaylistVersion);
                return parseMedia(json);
            }
        });
    }

    // Transport -------------------------------------------------------------------------------

    /** Turns the answer's body into the listener's result; null gives the listener null. */
    private interface BodyParser<T> {
        T parse(Object body) throws JSONException;
    }

    private <T> void request(String method, String path, @Nullable RequestBody body,
                             final SimpleResponseListener<T> listener, @Nullable final BodyParser<T> parser) {
        mServices.requestCloudStream(method, BASE_PATH + path, body, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
                final T result;
                try {
                    // The cast and the parser both run inside the try, so a non-object answer, or
                    // a body of the wrong shape, becomes an error instead of an exception on the
                    // services thread.
                    result = parser == null ? null : parser.parse(((JSONObject) response).opt("body"));
                } catch (JSONException | ClassCastException e) {
                    Log.e(TAG, "invalid answer: " + response, e);
                    deliverError(listener, new CloudStreamError(0, "invalid answer",
                            "Resposta inválida do servidor."));
                    return;
                }
                // The result is computed before this point, so only the listener call moves to the
                // main thread; with no parser, the result is null.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError responseError, @Nullable Object response,
                                NotificationParams.NotificationType type) {
                // Every failure, including one without a ResponseError, goes through toError and
                // reaches the listener on the main thread.
                deliverError(listener, toError(responseError));
            }
        });
    }

    /** The server answers an error as {"error": code, "message": text}. */
    private static CloudStreamError toError(@Nullable ResponseError responseError) {
        // No ResponseError, or a code of 0, means the server was not reached; this is reported as
        // code 0 "network error", as CloudStreamError.getCode describes.
        if (responseError == null || responseError.getCode() == 0) {
            return new CloudStreamError(0, "network error",
                    "Não foi possível falar com o servidor. Tente novamente.");
        }
        String code = null;
        String message = null;
        try {
            // A body that is not the service's JSON error form lands in the catch and leaves both
            // parts null for the fallbacks below.
            JSONObject json = new JSONObject(responseError.getBody());
            code = json.optString("error", null);
            message = json.optString("message", null);
        } catch (JSONException | NullPointerException e) {
            // Not the service's own error form.
        }
        // Each part falls back on its own. For example, a 500 with an HTML body becomes code 500,
        // with the ResponseError's own message as the short code and the text "Erro no servidor
        // (500). Tente novamente.".
        if (code == null) {
            code = responseError.getMessage();
        }
        if (message == null) {
            message = "Erro no servidor (" + responseError.getCode() + "). Tente novamente.";
        }
        return new CloudStreamError(responseError.getCode(), code, message);
    }

    private <T> void deliverError(final SimpleResponseListener<T> listener, final CloudStreamError error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the runnable runs at once, so callbacks made there are delivered
        // before the services' callback or setCurrentClsState returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private static RequestBody json(JSONObject body) {
        return RequestBody.create(JSON, body.toString());
    }

    // Parsing ---------------------------------------------------------------------------------

    private ClsMedia findPending(String id) {
        // A null id matches nothing; otherwise ids are compared ignoring case.
        if (id == null) {
            return null;
        }
        for (ClsMedia media : mPendingMedia) {
            if (id.equalsIgnoreCase(media.getId())) {
                return media;
            }
        }
        return null;
    }

    private static List<ClsMedia> parseMediaList(JSONArray array) throws JSONException {
        List<ClsMedia> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseMedia(array.getJSONObject(i)));
        }
        return list;
    }

    /** A server file: {id, title, duration (s), type, timestamp, channel, selected, order}. */
    private static ClsMedia parseMedia(JSONObject json) throws JSONException {
        ClsMedia media = new ClsMedia();
        // getString fails on a missing id, which fails the whole list and ends as "invalid
        // answer"; the other fields fall back to empty or 0.
        media.setId(json.getString("id"));
        media.setTitle(json.optString("title"));
        media.setDuration(json.optLong("duration"));
        media.setType(parseType(json.optString("type")));
        media.setTimestamp(json.optLong("timestamp"));
        // isNull keeps a missing or JSON-null channel as null instead of a string.
        media.setChannel(json.isNull("channel") ? null : json.optString("channel"));
        media.setSelected(json.optBoolean("selected"));
        media.setOrder(json.optLong("order"));
        // Each parsed file is marked CLS_SAVED, which tells server files apart from the local
        // items that requestLibraryFiles appends.
        media.setStatus(ClsMedia.Status.CLS_SAVED);
        return media;
    }

    private static ClsMedia.MediaType parseType(String type) {
        // Any unknown or empty type, such as "" from a missing field, reads as UPLOADED_VIDEO.
        switch (type) {
            case "recorded_audio":
                return ClsMedia.MediaType.RECORDERED_AUDIO;
            case "recorded_video":
                return ClsMedia.MediaType.RECORDERED_VIDEO;
            case "uploaded_audio":
                return ClsMedia.MediaType.UPLOADED_AUDIO;
            default:
                return ClsMedia.MediaType.UPLOADED_VIDEO;
        }
    }

    private static String typeName(ClsMedia.MediaType type) {
        // This is the inverse of parseType, so the four types make the round trip unchanged.
        switch (type) {
            case RECORDERED_AUDIO:
                return "recorded_audio";
            case RECORDERED_VIDEO:
                return "recorded_video";
            case UPLOADED_AUDIO:
                return "uploaded_audio";
            default:
                return "uploaded_video";
        }
    }

    /** The bot's state as the server names it; an unknown or missing one keeps the current. */
    private ClsState parseState(String state) {
        // A null state is mapped to "" before the switch, so it reaches the default case instead
        // of throwing.
        switch (state == null ? "" : state) {
            case "stopped":
                return ClsState.CLS_STATE_BOT_STOPPED;
            case "playing":
                return ClsState.CLS_STATE_BOT_PLAYING;
            case "paused":
                return ClsState.CLS_STATE_BOT_PLAYING_PAUSED;
            case "recording":
                return ClsState.CLS_STATE_BOT_RECORDING;
            case "recording_paused":
                return ClsState.CLS_STATE_BOT_RECORDING_PAUSED;
            default:
                // Returning the current state makes setCurrentClsState see no change, so an
                // unknown name notifies no one.
                return mCurrentState;
        }
    }

    /** The file part of an upload: reports the percentage sent as it is written. */
    private static class ProgressFileBody extends RequestBody {
        private static final MediaType OCTET = MediaType.parse("application/octet-stream");
        private final File file;
        private final ClsMedia media;

        ProgressFileBody(File file, ClsMedia media) {
            this.file = file;
            this.media = media;
        }

        @Override
        public MediaType contentType() {
            String name = file.getName().toLowerCase();
            // Only a name ending in ".mp4", in any case, is labelled video/mp4; every other file
            // goes as application/octet-stream.
            return name.endsWith(".mp4") ? MediaType.parse("video/mp4") : OCTET;
        }

        @Override
        public long contentLength() {
            // Reporting the file's length lets the multipart body compute its total size.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // max(1, …) avoids a division by zero for an empty file. For a 20000-byte file read in
            // 8192-byte blocks, the reported percentages are 40, 81 and 100.
            final long total = Math.max(1, file.length());
            long sent = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    sink.write(buffer, 0, n);
                    sent += n;
                    final int percent = (int) (sent * 100 / total);
                    // Only a change in the whole percentage is posted, so an upload posts at most
                    // 101 updates (0 to 100) rather than one per block.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // Progress goes to the main thread, where notifyCloudStreamUpload expects
                        // to be called; percent is final in each pass, so each post carries its
                        // own value.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                AppController.getInstance().notifyCloudStreamUpload(media, percent);
                            }
                        });
                    }
                }
            }
        }
    }
}
