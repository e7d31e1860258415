/*
 * Adapts OkHttp's asynchronous Callback into onSuccess and onError calls that subclasses override.
 * onResponse reads the whole body as text and wraps the response headers and the parsed body into
 * one JSONObject shaped as {"header": ..., "body": ...}. That object is passed as T to onSuccess,
 * so T must accept a JSONObject. The request's tag is cast to NotificationType and forwarded with
 * every callback, so requests must carry that type as their tag.
 */
package tv.ip.my.controller;

import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.platform.NotificationParams;

public abstract class ResponseListener<T> implements Callback {

    /**
     * Receives the wrapped header-and-body object for 2xx and 3xx responses. A JSONException or
     * any other exception it throws is turned into an onError call.
     */
    public abstract void onSuccess(T response, final NotificationParams.NotificationType type) throws JSONException;

    /**
     * Does nothing by default. Network failures pass a null response, and HTTP errors pass the raw
     * body string as the response, or null where T cannot take a String (the body is also in the
     * error). A body that cannot be read, or an onSuccess that throws, also ends here with a null
     * response.
     */
    public void onError(@Nullable final ResponseError responseError, @Nullable T response, final NotificationParams.NotificationType type) {

    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (AppController.DEBUG) { Log.e("OKHTTPLOG", "ResponseListener - onFailure: " + e.getMessage());}
        // Transport failures such as timeouts carry no response, so the error wraps the
        // IOException and the response is null.
        this.onError(new ResponseError(e), null, (NotificationParams.NotificationType) call.request().tag());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody fullResponseBody = response.body();
        Headers headers = response.headers();
        int httpStatusCode = response.code();
        NotificationParams.NotificationType type = (NotificationParams.NotificationType) call.request().tag();

        String responseStr = "";
        ResponseError error = null;

        // string() consumes the body, so it is read once here and reused for logging, parsing and
        // errors; with no body the text stays empty.
        if (fullResponseBody != null) responseStr = fullResponseBody.string();

        if (AppController.DEBUG) { Log.d("OKHTTPLOG", "requestJsonObject: onResponse X-Sequence-Number: " + headers.get("X-Sequence-Number") + " response: " + responseStr);}

        final int responseSize = responseStr.length();

        JSONObject wrapped = new JSONObject();
        JSONObject header = new JSONObject();
        for (int i = 0; i < headers.size(); i++) {
            try {
                // A header name repeated in the response keeps only its last value, because put
                // replaces an existing key.
                header.put(headers.name(i), headers.value(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            wrapped.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (responseSize == 0) {
                wrapped.put("body", new JSONObject());
            } else {
                // The first character picks the parser. "[1,2]" becomes a JSONArray, text starting
                // with a brace becomes a JSONObject, and anything else, such as plain text or
                // leading whitespace, becomes an empty object. A body that starts with a brace but
                // is malformed throws and reaches the catch below.
                switch (responseStr.charAt(0)) {
                    case '{':
                        wrapped.put("body", new JSONObject(responseStr));
                        break;
                    case '[':
                        wrapped.put("body", new JSONArray(responseStr));
                        break;
                    default:
                        wrapped.put("body", new JSONObject());
                        break;
                }
            }

            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                onSuccess((T) wrapped, type);
            } else if (httpStatusCode >= 300 && httpStatusCode < 400) {
                // Redirect codes are also treated as success and receive the same wrapped object.
                onSuccess((T) wrapped, type);
            } else if (httpStatusCode >= 400) {
                if (AppController.DEBUG) {
                    Log.e("OKHTTPLOG", "requestJsonObject: onError: " + httpStatusCode + " response: " + responseStr);
                }
                // Assigned before onError runs, so that if onError throws, the catch block does
                // not report the failure a second time.
                error = new ResponseError(httpStatusCode, response.message(), responseStr);
                try {
                    onError(error, (T) responseStr, type);
                } catch (ClassCastException e) {
                    // T is not a String (e.g. JSONObject), so the cast to T failed before onError ran.
                    onError(error, null, type);
                }
            }
        } catch (Exception e) {
            if (AppController.DEBUG) {
                Log.e("OKHTTPLOG", "requestJsonObject: onError: " + httpStatusCode + " response: " + responseStr + " - " + e.getMessage());
            }
            // Crashlytics is used only when Fabric has been initialized; otherwise the exception
            // is only logged in debug builds.
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
                Crashlytics.log(Log.ERROR, "OKHTTPLOG", e.getMessage());
            }
            // Unless onError already ran, the caller still learns that the request failed.
            if (error == null) {
                onError(new ResponseError(httpStatusCode, e.getMessage(), responseStr), null, type);
            }
        }


    }

}
