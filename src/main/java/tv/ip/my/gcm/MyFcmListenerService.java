/*
 * Receives Firebase pushes and token refreshes and hands them to AppController. onMessageReceived
 * ignores data without a "push" field. Otherwise it copies the sequence, id, type and ts fields
 * out of that JSON string to the top level. Then it routes by type: "call", "cancel" and
 * "activity" get their nested JSON strings parsed and go to handlePushMessages. "web-control" gets
 * its "data" parsed and goes to handleWebPushMessages. Any other type only triggers a reload of
 * pending messages, as does onDeletedMessages. New tokens are sent to the services only for a
 * registered user and are saved in the app settings once the server accepts them.
 */
package tv.ip.my.gcm;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.util.Logger;
import tv.ip.platform.NotificationParams;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Every value in the data map is a string, so structured values arrive as JSON text and
        // are parsed below.
        Map data = message.getData();
        Log.d("FIREBASELOG", "onMessageReceived: push: " + data);

        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj.has("push")) {
                JSONObject pushObj = new JSONObject(dataObj.getString("push"));
                if (pushObj.has("sequence")) {
                    dataObj.put("sequence", pushObj.getString("sequence"));
                }
                if (pushObj.has("id")) {
                    dataObj.put("id", pushObj.getString("id"));
                }
                if (pushObj.has("type")) {
                    dataObj.put("type", pushObj.getString("type"));
                }
                if (pushObj.has("ts")) {
                    // ts is stored as a number. getLong also accepts a numeric string, and a
                    // non-numeric value throws and drops the message.
                    dataObj.put("ts", pushObj.getLong("ts"));
                }
                // The raw "push" string is removed, so handlers receive only the flattened fields.
                dataObj.remove("push");

                // Nested values arrive as JSON strings and are replaced by parsed objects
                if (pushObj.getString("type").equalsIgnoreCase("call") ||
                        pushObj.getString("type").equalsIgnoreCase("cancel") ||
                        pushObj.getString("type").equalsIgnoreCase("activity")) {

                    if (dataObj.has("contact")) {
                        JSONObject objContact = new JSONObject(dataObj.getString("contact"));
                        dataObj.remove("contact");
                        dataObj.put("contact", objContact);
                    }
                    if (dataObj.has("proposal")) {
                        JSONObject proposal = new JSONObject(dataObj.getString("proposal"));
                        dataObj.remove("proposal");
                        dataObj.put("proposal", proposal);
                    }
                    if (dataObj.has("link")) {
                        JSONObject link = new JSONObject(dataObj.getString("link"));
                        dataObj.remove("link");
                        dataObj.put("link", link);
                    }
                    if (dataObj.has("location")) {
                        // location and members are parsed as JSON arrays, not objects, so a value
                        // in object form throws here.
                        JSONArray location = new JSONArray(dataObj.getString("location"));
                        dataObj.remove("location");
                        dataObj.put("location", location);
                    }
                    if (dataObj.has("members")) {
                        JSONArray members = new JSONArray(dataObj.getString("members"));
                        dataObj.remove("members");
                        dataObj.put("members", members);
                    }

                    AppController.getInstance().handlePushMessages(dataObj, true);
                } else if (pushObj.getString("type").equalsIgnoreCase("web-control")) {
                    if (dataObj.has("data")) {
                        JSONObject webControl = new JSONObject(dataObj.getString("data"));
                        dataObj.remove("data");
                        dataObj.put("data", webControl);
                    }

                    AppController.getInstance().handleWebPushMessages(dataObj);
                } else {
                    // The payload itself is not used here. The pending messages are fetched from
                    // the services instead.
                    AppController.getInstance().loadServicesPendingMessages(true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        Log.d("FIREBASELOG", "onDeletedMessages");
        // Firebase calls this when queued messages were dropped, so pending messages are loaded
        // again from the services.
        AppController.getInstance().loadServicesPendingMessages(true);
    }

    /**
     * Sends the new push token to the services when the user is registered.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Logger.log("FIREBASELOG", "sendRegistrationToServer");
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                // The token is saved locally only after the server call succeeds. A failed call
                // leaves the previously stored token in place.
                AppController.getInstance().getAppSettings().setPushToken(token);
                Logger.log(TAG, "" + response.toString());
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object errorParams, NotificationParams.NotificationType notificationType) {
                AppController.getInstance().parseServicesErrorMessages(error, notificationType, null);
            }
        };

        // For an unregistered user the token is neither sent nor saved here.
        if (AppController.getInstance().isRegistered()) {
            AppController.getInstance().setCredentials();
            AppController.getInstance().getMyServicesController().setToken(token, listener);
            Logger.log("FIREBASELOG", "setToken");
        }
    }
}
