package tv.ip.my.controller;

import android.content.Context;

import java.io.File;

import tv.ip.platform.http.HttpJsonClient;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import tv.ip.my.R;
import tv.ip.platform.NotificationParams;
import tv.ip.platform.http.ResponseListener;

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
    public void uploadFile(File file, long duration, ResponseListener listener) {
        mHttpClient.requestMultipart(Request.Method.POST, "/media/files", file, duration, false, listener,
                NotificationParams.NotificationType.NOTIFICATION_UPLOAD_FILE.ordinal());
    }

    /**
     * Signs this device out at the services, or with removeAccount deletes the account; then the
     * local data is forgotten (clearAll: the settings too) and the app starts over.
     */
    public void requestUnregister(boolean removeAccount, final boolean clearAll) {
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(Object response, int tag) {
                AppController.getInstance().onUnregistered(clearAll);
            }

            @Override
            public void onError(VolleyError error, Object response, int tag) {
                Toast.makeText(AppController.getInstance(), R.string.unregister_failed, Toast.LENGTH_LONG).show();
            }
        };
        mHttpClient.delete(removeAccount ? "/people/account" : "/people/session", listener,
                NotificationParams.NotificationType.NOTIFICATION_MAS_REQUEST.ordinal());
    }
}
