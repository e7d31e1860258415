package tv.ip.platform.registration;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley client for the accounts (MAS) server. Each call answers through a callback of the
 * activity, on the main thread. An HTTP error comes as the VolleyError whose networkResponse holds
 * the status code and the error body (a JSON array of {field, cause, value}).
 */
public class Registration {

    private static final String TAG = "Registration";
    private static final int TIMEOUT_MS = 10000;

    private final RegistrationActivity mActivity;
    private final RequestQueue mQueue;
    /** Phone sent by the last registerPhone, confirmed by confirmRegister. */
    private String mPhone;

    public Registration(RegistrationActivity activity) {
        mActivity = activity;
        mQueue = Volley.newRequestQueue(activity.getApplicationContext());
    }

    /** Asks the server to send a code to the phone ("+DDI NUMBER") by "sms" or "call". */
    public void registerPhone(String phone, String method) {
        mPhone = phone;
        JSONObject body = new JSONObject();
        put(body, "phone", phone);
        put(body, "method", method);
        put(body, "realm", mActivity.getRealm());
        send(Request.Method.POST, "/phone/register", body, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                mActivity.onRegistrationIdentify(error);
            }
        });
    }

    /** Confirms the code received for the phone of the last registerPhone. */
    public void confirmRegister(String code) {
        JSONObject body = new JSONObject();
        put(body, "phone", mPhone);
        put(body, "code", code);
        put(body, "realm", mActivity.getRealm());
        send(Request.Method.POST, "/phone/confirm", body, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                mActivity.onPhoneRegistrationCompleted(string(json, "nick"), string(json, "password"),
                        string(json, "device_id"), error);
            }
        });
    }

    /** Signs in with a user (or project) name and its password. */
    public void activateUser(String user, String password) {
        JSONObject body = new JSONObject();
        put(body, "user", user);
        put(body, "password", password);
        put(body, "realm", mActivity.getRealm());
        send(Request.Method.POST, "/users/activate", body, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                mActivity.onActivationRegistrationCompleted(string(json, "nick"), string(json, "password"),
                        string(json, "device_id"), error);
            }
        });
    }

    public void getUserDetails(String deviceId, String password) {
        String path = "/users/details?device_id=" + encode(deviceId) + "&password=" + encode(password);
        send(Request.Method.GET, path, null, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                mActivity.onGetUserInfo(string(json, "name"), string(json, "avatar"), string(json, "email"),
                        string(json, "phone"), string(json, "membership"), string(json, "access_profile"),
                        string(json, "identity"), json != null && json.optBoolean("allow_mail_event", false),
                        error);
            }
        });
    }

    /**
     * Checks a login that the platform handed over with the account details: it is taken when the
     * server knows the device and its password (onPlatformRegistrationComplete), the platform is
     * told when the device is unknown (onPlatformAccountNotFound), and any other answer refuses it.
     */
    public void checkPlatformLogin(final String nick, final String password, final String deviceId) {
        String path = "/users/details?device_id=" + encode(deviceId) + "&password=" + encode(password);
        send(Request.Method.GET, path, null, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                if (error == null) {
                    mActivity.onPlatformRegistrationComplete(nick, password, deviceId, json, null);
                } else if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    mActivity.onPlatformAccountNotFound();
                } else {
                    mActivity.onPlatformRegistrationComplete(null, null, null, null, error);
                }
            }
        });
    }

    /** Asks the server for a guest account. */
    public void registerGuest() {
        JSONObject body = new JSONObject();
        put(body, "realm", mActivity.getRealm());
        send(Request.Method.POST, "/users/guest", body, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                mActivity.onGuestRegistrationCompleted(string(json, "nick"), string(json, "password"),
                        string(json, "device_id"), error);
            }
        });
    }

    /** Completes a new profile; password is the new account password, avatarId may be null. */
    public void setUserDetails(String nick, String name, String password, String avatarId, boolean allowLocation,
                               String invitationCode, String deviceId, String devicePassword) {
        JSONObject body = credentials(deviceId, devicePassword);
        put(body, "nick", nick);
        put(body, "name", name);
        putIfNotEmpty(body, "new_password", password);
        putIfNotEmpty(body, "avatar_id", avatarId);
        put(body, "allow_location", allowLocation);
        putIfNotEmpty(body, "invitation_code", invitationCode);
        sendUserDetails(body);
    }

    /** Edits the profile; an empty newPassword keeps the current one. */
    public void setUserDetailsComplete(String nick, String name, String email, String newPassword,
                                       String deviceId, String devicePassword) {
        JSONObject body = credentials(deviceId, devicePassword);
        put(body, "nick", nick);
        put(body, "name", name);
        put(body, "email", email);
        putIfNotEmpty(body, "new_password", newPassword);
        sendUserDetails(body);
    }

    private void sendUserDetails(JSONObject body) {
        send(Request.Method.POST, "/users/details", body, new Reply() {
            @Override
            public void onReply(JSONObject json, VolleyError error) {
                mActivity.onNickSet(error);
            }
        });
    }

    private JSONObject credentials(String deviceId, String devicePassword) {
        JSONObject body = new JSONObject();
        put(body, "device_id", deviceId);
        put(body, "password", devicePassword);
        return body;
    }

    private interface Reply {
        /** json is the answer (empty for an empty body), or null when error is set. */
        void onReply(JSONObject json, VolleyError error);
    }

    private void send(int method, String path, JSONObject body, final Reply reply) {
        String url = mActivity.getMasServer() + path;
        // The query is left out of the log: it holds the device password.
        Log.d(TAG, (method == Request.Method.GET ? "GET " : "POST ") + url.split("\\?")[0]);

        Request<JSONObject> request = new MasRequest(method, url, body == null ? null : body.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        reply.onReply(json, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "error: " + error);
                        reply.onReply(null, error);
                    }
                });
        // No retry: a repeated POST would, for example, make a second SMS code.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        request.setShouldCache(false);
        mQueue.add(request);
    }

    /** A JSON object request that also takes an empty body (204 or empty 200) as success. */
    private static class MasRequest extends JsonRequest<JSONObject> {

        MasRequest(int method, String url, String body, Response.Listener<JSONObject> listener,
                   Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = response.data == null ? "" :
                        new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /** The string at key, or null when the object or the value is missing or JSON null. */
    private static String string(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key, e);
        }
    }

    private static void putIfNotEmpty(JSONObject json, String key, String value) {
        if (value != null && !value.isEmpty()) {
            put(json, key, value);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
