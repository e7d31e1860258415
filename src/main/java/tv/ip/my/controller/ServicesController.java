package tv.ip.my.controller;

import android.content.Context;

import tv.ip.platform.http.HttpJsonClient;

/**
 * The client of the services server's JSON and upload calls that go through Volley
 * (HttpJsonClient), under the accounts server's address like MyServicesController.
 */
public class ServicesController {
    private final HttpJsonClient mHttpClient;

    public ServicesController(Context context, AppSettings settings) {
        mHttpClient = new HttpJsonClient(context, settings.getUserAgent(), settings.getMasServer() + "/services");
    }

    /** The token is the signed-in device id and password; the client sends its SHA-1. */
    public void setCredentials(UserInfo userInfo) {
        if (userInfo != null && userInfo.isValidUserInfo()) {
            mHttpClient.setAuthorizationHeader(userInfo.getDeviceId() + ":" + userInfo.getPassword());
        }
    }

    protected HttpJsonClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * Uploads a file as multipart (an avatar when duration is 0); the answer's body is {"id": fileId}
     * and the listener's tag is NOTIFICATION_UPLOAD_FILE.
     */
    public void uploadFile(java.io.File file, long duration, tv.ip.platform.http.ResponseListener listener) {
        mHttpClient.requestMultipart(com.android.volley.Request.Method.POST, "/media/files", file, duration, false, listener,
                tv.ip.platform.NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE.ordinal());
    }
}
