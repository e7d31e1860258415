package tv.ip.my.controller;

import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.ip.platform.NotificationParams;
import org.json.JSONArray;
import java.util.List;

/**
 * The client of the services server (profiles, relations, search, privacy, groups, sponsor
 * settings, push token), reached under the accounts server's address. Every request carries the
 * signed-in user's token and a NotificationType tag; its answer reaches the ResponseListener on
 * OkHttp's thread.
 */
public class MyServicesController {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    private String mMasToken = "";

    /** The token is "sha1:" + device id + ":" + the upper-case hex SHA-1 of the device password. */
    public void setCredentials(UserInfo userInfo) {
        if (userInfo == null || !userInfo.isValidUserInfo()) {
            mMasToken = "";
            return;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(userInfo.getPassword().getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            mMasToken = "sha1:" + userInfo.getDeviceId() + ":" + hex;
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String getBaseUrl() {
        return AppController.getInstance().getCurrentMasServer() + "/services";
    }

    /** Sends method path (relative to the services address) with an optional JSON body. */
    protected void request(String method, String path, @Nullable JSONObject body,
                           NotificationParams.NotificationType type, ResponseListener listener) {
        RequestBody requestBody = body == null ? null : RequestBody.create(JSON, body.toString());
        if (requestBody == null && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            requestBody = RequestBody.create(JSON, "{}");
        }
        Request request = new Request.Builder()
                .url(getBaseUrl() + path)
                .header("X-Mas-Token", mMasToken)
                .method(method, requestBody)
                .tag(type)
                .build();
        mHttpClient.newCall(request).enqueue(listener);
    }

    /** Looks up a user by nick (or an invitation code): 2xx when it exists, 404 when not. */
    public void verifyNick(String nick, ResponseListener listener) {
        request("GET", "/profile/nick/" + android.net.Uri.encode(nick), null,
                NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, listener);
    }

    /** The user's extra quiz lives: body {"lifes": n}. */
    public void getLives(ResponseListener listener) {
        request("GET", "/profile/lives", null, NotificationParams.NotificationType.NOTIFICATION_QUIZ, listener);
    }

    /** Makes the uploaded file fileId the signed-in user's avatar. */
    public void setAvatarId(String fileId, ResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("avatar_id", fileId);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        request("PUT", "/media/avatar", body, NotificationParams.NotificationType.NOTIFICATION_SET_AVATAR_ID, listener);
    }

    /** Makes the uploaded file fileId the avatar of the group groupId. */
    public void setGroupAvatarId(String fileId, String groupId, ResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("avatar_id", fileId);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        request("PUT", "/media/groups/" + android.net.Uri.encode(groupId) + "/avatar", body,
                NotificationParams.NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID, listener);
    }

    /** Opens a glass session for the user; the answer's body holds nick, device_id and password. */
    public void createManoGlassSession(ResponseListener listener) {
        request("POST", "/media/glass/sessions", null, NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, listener);
    }

    /** Reports a channel; the server answers 404 for a channel that cannot be reported. */
    public void sendReport(String channel, String question, String answer, boolean isCustomAnswer, long timestamp,
                           ResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("channel", channel);
            body.put("question", question);
            body.put("answer", answer);
            body.put("custom", isCustomAnswer);
            body.put("timestamp", timestamp);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        request("POST", "/media/reports", body, NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, listener);
    }

    /**
     * Sends a cloud-stream request (path under the services address, e.g. "/cls/library") with the
     * user's token; the body may be any OkHttp body (JSON, or a multipart upload).
     */
    public void requestCloudStream(String method, String path, @Nullable RequestBody body, ResponseListener listener) {
        if (body == null && (method.equals("POST") || method.equals("PUT"))) {
            body = RequestBody.create(JSON, "{}");
        }
        Request request = new Request.Builder()
                .url(getBaseUrl() + path)
                .header("X-Mas-Token", mMasToken)
                .method(method, body)
                .tag(NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST)
                .build();
        mUploadClient.newCall(request).enqueue(listener);
    }

    /** Cloud-stream requests carry uploads: longer timeouts than the plain requests. */
    private final OkHttpClient mUploadClient = mHttpClient.newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /** The signed-in user's nick, which the chat endpoints take as the user. */
    private static String myNick() {
        UserInfo userInfo = AppController.getInstance().getAppSettings().getUserInfo();
        return userInfo == null || userInfo.getNick() == null ? "" : userInfo.getNick();
    }

    /** Keeps this device's push token for the user: POST /chat/push-token {nick, token}. */
    public void setToken(String pushToken, ResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("nick", myNick());
            body.put("token", pushToken);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        request("POST", "/chat/push-token", body, NotificationParams.NotificationType.NOTIFICATION_SET_PUSH_TOKEN, listener);
    }

    /**
     * Takes the messages kept for the user while pushes could not reach it: GET /chat/pending?nick=,
     * a JSON array of push objects (type call, cancel, activity or message); the server forgets them.
     */
    public void getPendingMessages(ResponseListener listener) {
        String nick;
        try {
            nick = java.net.URLEncoder.encode(myNick(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        request("GET", "/chat/pending?nick=" + nick, null, NotificationParams.NotificationType.NOTIFICATION_GET_PENDING_MESSAGES, listener);
    }

    // ---- The channel screen ----

    private static String encode(String value) {
        return android.net.Uri.encode(value);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Subscribes to the channel's activity notifications; period -1 is the default period. Answer: {channel, subscribe}. */
    public void setChannelActivity(String channel, int period, ResponseListener listener) {
        request("POST", "/channel/activity", json("channel", channel, "period", period),
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** Ends the subscription to the channel's activity notifications. */
    public void deleteChannelActivity(String channel, ResponseListener listener) {
        request("DELETE", "/channel/activity/" + encode(channel), null,
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** The channel's public profile: {channel, owner, followers, subscribe (only when subscribed)}. */
    public void getChannelBasicProfile(String channel, ResponseListener listener) {
        request("GET", "/channel/profile/" + encode(channel), null,
                NotificationParams.NotificationType.NOTIFICATION_GET_CHANNEL_PROFILE, listener);
    }

    /** Follows or unfollows a user (quiet: the user is not told). Answer: {nick, following}. */
    public void setUserFollow(String nick, boolean follow, boolean quiet, ResponseListener listener) {
        request("POST", "/channel/follow", json("nick", nick, "follow", follow, "quiet", quiet),
                follow ? NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW
                        : NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW, listener);
    }

    /** Invites users to a call; the password goes only for a private call. */
    public void inviteUsersToCall(List<String> nicks, boolean isGroup, int inviteId, String channel, String password,
                                  String topic, boolean audioOnly, long timestamp, ResponseListener listener) {
        request("POST", "/channel/invite", json("users", new JSONArray(nicks), "call", true, "group", isGroup,
                "invite_id", inviteId, "channel", channel, "password", password, "topic", topic,
                "audio_only", audioOnly, "ts", timestamp), NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** Invites users to a channel; the password goes only for a private channel. */
    public void inviteUsersToChannel(List<String> nicks, String channel, String password, String topic,
                                     long timestamp, ResponseListener listener) {
        request("POST", "/channel/invite", json("users", new JSONArray(nicks), "call", false, "channel", channel,
                "password", password, "topic", topic, "ts", timestamp),
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** Sends a message to every follower of the channel's owner (only the owner may). */
    public void notifyChannelFollowers(String channel, String password, String message, long timestamp,
                                       ResponseListener listener) {
        request("POST", "/channel/notify_followers", json("channel", channel, "password", password,
                "message", message, "ts", timestamp), NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** The welcome message greeting who enters the channel: {channel, message}. */
    public void getChannelWelcomeMessage(String channel, ResponseListener listener) {
        request("GET", "/channel/welcome/" + encode(channel), null,
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    public void setChannelWelcomeMessage(String channel, String message, ResponseListener listener) {
        request("PUT", "/channel/welcome/" + encode(channel), json("message", message),
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** The channel's action banner: {channel, body, action: {type, target, body}}; an empty body when none. */
    public void getChannelBanner(String channel, ResponseListener listener) {
        request("GET", "/channel/banner/" + encode(channel), null,
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    /** Sets the banner (type "message": target is the nick to write to; "link": body is the address). */
    public void setChannelBanner(String channel, String text, String actionType, String actionTarget,
                                 String actionBody, ResponseListener listener) {
        request("PUT", "/channel/banner/" + encode(channel), json("body", text,
                "action", json("type", actionType, "target", actionTarget, "body", actionBody)),
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }

    public void deleteChannelBanner(String channel, ResponseListener listener) {
        request("DELETE", "/channel/banner/" + encode(channel), null,
                NotificationParams.NotificationType.NOTIFICATION_CHANNEL_SETUP, listener);
    }
}
