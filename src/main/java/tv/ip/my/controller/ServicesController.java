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
}
