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
}
