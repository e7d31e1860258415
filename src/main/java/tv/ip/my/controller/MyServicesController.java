package tv.ip.my.controller;

import android.net.Uri;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.ip.platform.NotificationParams;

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
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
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

    // Users, relations, privacy, groups, invites, reports, sponsor settings and the push token:
    // mostly under "/people" on the services server.

    /** A listener that ignores the answer, for callers that pass none. */
    private static ResponseListener orIgnore(ResponseListener listener) {
        if (listener != null) {
            return listener;
        }
        return new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType type) {
            }
        };
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Body {nick, name, avatar_id, follower, following, blocked}; 404 for an unknown nick. */
    public void getUserBasicProfile(String nick, ResponseListener listener) {
        request("GET", "/people/users/" + Uri.encode(nick), null,
                NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, orIgnore(listener));
    }

    /** Succeeds when the nick belongs to a user; 404 when it is free. */
    public void verifyNick(String nick, ResponseListener listener) {
        request("GET", "/profile/nick/" + Uri.encode(nick), null,
                NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, orIgnore(listener));
    }

    /** The users whose nick or name holds the text: body [{nick, name, avatar_id}]. */
    public void getUserQuery(String query, int limit, int offset, ResponseListener listener) {
        request("GET", "/people/users?q=" + Uri.encode(query) + "&limit=" + limit + "&offset=" + offset, null,
                NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, orIgnore(listener));
    }

    /** The users near the location last sent, nearest first: body [{nick, name, distance (km), avatar_id}]. */
    public void getNearbyUserQuery(int limit, int offset, ResponseListener listener) {
        request("GET", "/people/nearby?limit=" + limit + "&offset=" + offset, null,
                NotificationParams.NotificationType.NOTIFICATION_QUERY_USER, orIgnore(listener));
    }

    /** The user's location for the nearby search; 0,0 removes it. */
    public void setLocation(double latitude, double longitude, ResponseListener listener) {
        request("PUT", "/people/location", json("latitude", latitude, "longitude", longitude),
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** Body {followers, following, blocked}, each [{nick, name, avatar_id}]. */
    public void getUserRelations(ResponseListener listener) {
        request("GET", "/people/relations", null,
                NotificationParams.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM, orIgnore(listener));
    }

    /** Follows or unfollows a user: body {nick, following}. */
    public void setUserFollow(String nick, boolean follow, boolean notify, ResponseListener listener) {
        request(follow ? "PUT" : "DELETE", "/people/users/" + Uri.encode(nick) + "/follow", json("notify", notify),
                follow ? NotificationParams.NotificationType.NOTIFICATION_SET_FOLLOW
                        : NotificationParams.NotificationType.NOTIFICATION_SET_UNFOLLOW, orIgnore(listener));
    }

    /** Blocks or unblocks a user: body {nick, blocked}. */
    public void setUserBlock(String nick, boolean block, ResponseListener listener) {
        request(block ? "PUT" : "DELETE", "/people/users/" + Uri.encode(nick) + "/block", null,
                block ? NotificationParams.NotificationType.NOTIFICATION_SET_BLOCK
                        : NotificationParams.NotificationType.NOTIFICATION_SET_UNBLOCK, orIgnore(listener));
    }

    /** The restricted actions: body [{action, friends?}]. */
    public void getPrivacy(ResponseListener listener) {
        request("GET", "/people/privacy", null,
                NotificationParams.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS, orIgnore(listener));
    }

    /** Replaces the restricted actions with rules [{action, friends?}]. */
    public void setPrivacy(JSONArray rules, ResponseListener listener) {
        request("PUT", "/people/privacy", json("rules", rules),
                NotificationParams.NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS, orIgnore(listener));
    }

    /** Whether the others see the user online. */
    public void setAppearOnline(boolean appearOnline, ResponseListener listener) {
        request("PUT", "/people/privacy/online", json("appear_online", appearOnline),
                NotificationParams.NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS, orIgnore(listener));
    }

    /** Body {id, name, avatar_id, members?: [nick]}; 404 for an unknown group. */
    public void getGroupProfile(String groupId, boolean withMembers, ResponseListener listener) {
        request("GET", "/people/groups/" + Uri.encode(groupId) + "?members=" + withMembers, null,
                NotificationParams.NotificationType.NOTIFICATION_GET_GROUP_PROFILE, orIgnore(listener));
    }

    /** Makes an uploaded file (uploadFile) the group's avatar, as the content server hands it out. */
    public void setGroupAvatarId(String fileId, String groupId, ResponseListener listener) {
        request("PUT", "/media/groups/" + Uri.encode(groupId) + "/avatar", json("avatar_id", fileId),
                NotificationParams.NotificationType.NOTIFICATION_SET_GROUP_AVATAR_ID, orIgnore(listener));
    }

    /** Makes an uploaded file (uploadFile) the user's avatar, as the content server hands it out. */
    public void setAvatarId(String fileId, ResponseListener listener) {
        request("PUT", "/media/avatar", json("avatar_id", fileId),
                NotificationParams.NotificationType.NOTIFICATION_SET_AVATAR_ID, orIgnore(listener));
    }

    /**
     * Invites users (or, with isGroup, the members of the groups named) to a call on the channel:
     * body {invited: [nick]}, those the invite reached.
     */
    public void inviteUsersToCall(List<String> nicks, boolean isGroup, int inviteId, String channel, String password,
                                  String topic, boolean audioOnly, long timestamp, ResponseListener listener) {
        request("POST", "/people/invites", json("id", String.valueOf(inviteId), "users", new JSONArray(nicks),
                "group", isGroup, "channel", channel, "pwd", password, "topic", topic,
                "media", audioOnly ? "audio" : "video", "ts", timestamp),
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** Invites users to watch the live channel: body {invited: [nick]}. */
    public void inviteUsersToChannel(List<String> nicks, String channel, String password, String topic, long timestamp,
                                     ResponseListener listener) {
        request("POST", "/people/invites", json("users", new JSONArray(nicks), "channel", channel, "pwd", password,
                "topic", topic, "media", "live", "ts", timestamp),
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** Tells the user's followers that the user's channel is live. */
    public void notifyFollowers(String channel, String password, String topic, long timestamp, ResponseListener listener) {
        request("POST", "/people/invites/followers", json("channel", channel, "pwd", password, "topic", topic,
                "ts", timestamp), NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** Sends a message to the followers of the channel's owner; only the owner may (403). */
    public void notifyChannelFollowers(String channel, String password, String message, long timestamp,
                                       ResponseListener listener) {
        request("POST", "/people/invites/followers", json("channel", channel, "pwd", password, "message", message,
                "ts", timestamp), NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** The invites and cancels not delivered yet, as pushes carry them: body [{id, type, ts, contact, proposal}]. */
    public void getPendingMessages(ResponseListener listener) {
        request("GET", "/people/pending", null,
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** Reports a channel; 404 when the channel cannot be reported. */
    public void sendReport(String channel, String question, String answer, boolean customAnswer, long timestamp,
                           ResponseListener listener) {
        request("POST", "/people/reports", json("channel", channel, "question", question, "answer", answer,
                "custom", customAnswer, "ts", timestamp),
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** A new password for signing in on a desktop: body {nick, password}. */
    public void requestDesktopLogin(ResponseListener listener) {
        request("POST", "/people/desktop", null, NotificationParams.NotificationType.NOTIFICATION_REG_DESKTOP, listener);
    }

    /**
     * What the operator sponsors: body {channels, audio, video, attach, other, provider, irm_server?,
     * irm_port?, mas_server?, static_content?}.
     */
    public void getSponsorSettings(int mcc, int mnc, ResponseListener listener) {
        request("GET", "/people/sponsor?mcc=" + mcc + "&mnc=" + mnc, null,
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** The push token of this device. */
    public void setToken(String token, ResponseListener listener) {
        request("PUT", "/people/token", json("token", token),
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** The channels of the users followed: body [{channel, nick, name, avatar_id}]. */
    public void getFavoriteChannels(ResponseListener listener) {
        request("GET", "/people/channels/favorites", null,
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, orIgnore(listener));
    }

    /** The user's extra quiz lives: body {"lifes": n}. */
    public void getLives(ResponseListener listener) {
        request("GET", "/profile/lives", null, NotificationParams.NotificationType.NOTIFICATION_QUIZ, listener);
    }

    /** Opens a glass session for the user; the answer's body holds nick, device_id and password. */
    public void createManoGlassSession(ResponseListener listener) {
        request("POST", "/media/glass/sessions", null, NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST, listener);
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

    // The channel screen's requests, under "/channel".

    private static String encode(String value) {
        return Uri.encode(value);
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
