package tv.ip.platform.http;

import com.android.volley.VolleyError;

import org.json.JSONException;

/**
 * The callbacks of an HttpJsonClient request. Only onSuccess must be written; the errors do nothing
 * unless overridden.
 */
public abstract class ResponseListener<T> {

    public abstract void onSuccess(T response, int tag) throws JSONException;

    public void onRequestStarted(int method, String url, Object body, int tag) {
    }

    public void onServerError(VolleyError error) {
    }

    public void onNetworkError(VolleyError error) {
    }

    public void onHttpError(VolleyError error, int tag) {
    }

    public void onError(VolleyError error, Object response, int tag) {
    }
}
