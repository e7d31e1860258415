/*
 * Builds and sends the quiz HTTP calls. The constructor makes a token of the form "sha1:<public
 * key>:<uppercase hex SHA-1 of the private key>". It also sets up one OkHttp client, with 5-second
 * timeouts and a retry interceptor, and a shared JSON content-type header. createSession puts that
 * token in the query string, sendAnswer and useLife put the caller's sKey there, and getResult
 * sends neither. Every call is enqueued asynchronously, tagged as a quiz notification, and handed
 * to the given ResponseListener as its OkHttp callback.
 */
package tv.ip.my.quiz;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseListener;
import tv.ip.platform.NotificationParams;

/**
 * Fetch data from the API
 */
public class QuizServicesController {

    private OkHttpClient mHttpClient;
    private String masToken;
    private String baseUrl;
    private String nick;
    private String channel;
    private Headers headers;

    public QuizServicesController(@NonNull String publicKey, @NonNull String privateKey, @NonNull String nick, @NonNull String channel, @NonNull String quizServer) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset, so the digest depends on that charset for
        // non-ASCII keys.
        byte[] key = sha1.digest(privateKey.getBytes());

        StringBuilder hexString = new StringBuilder();

        for (byte hash : key) {
            // For a byte argument, %02x prints the unsigned 8-bit value, so a negative byte such
            // as -1 becomes "ff", not a sign-extended string.
            hexString.append(String.format("%02x", hash));
        }

        // The hex digest is uppercased, e.g. "a3f0" becomes "A3F0".
        this.masToken = String.format("sha1:%s:%s", publicKey, hexString.toString().toUpperCase());
        this.channel = channel;
        this.nick = nick;
        // Timeouts apply per attempt, and the interceptor can make up to five attempts, each
        // followed by a sleep when it fails.
        this.mHttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .addInterceptor(new RetryInterceptor())
                .build();

        // Passed to each request through headers(), which replaces any headers set before it on
        // that builder.
        headers = new Headers.Builder()
                .add("content-type", "application/json")
                .build();

        this.baseUrl = quizServer;
    }

    public void createSession(int quizId, ResponseListener responseListener) {
        String resourcePath = "/quiz/session?mas_token=" + this.masToken;

        JSONObject body = new JSONObject();
        try {
            body.put("quiz_id", quizId);
            // The current time in milliseconds serves as the request id, so two calls within the
            // same millisecond share one.
            body.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(getBodyContentType(), body.toString());
        Request request = new Request.Builder()
                .url(this.baseUrl + resourcePath)
                .headers(headers)
                .post(requestBody)
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();

        // The query string carries the token, so only the path is logged
        Log.d("QUIZLOG", request.method() + " " + request.url().encodedPath() + " - body: " + body.toString());
        // Returns at once; the listener is called on an OkHttp worker thread, not the UI thread.
        mHttpClient.newCall(request).enqueue(responseListener);
    }

    public void sendAnswer(String sKey, int questionId, int option, ResponseListener responseListener) {
        String resourcePath = "/quiz/answer?skey=" + sKey;

        JSONObject body = new JSONObject();
        try {
            body.put("question_id", questionId);
            body.put("option", option);
            body.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(getBodyContentType(), body.toString());
        Request request = new Request.Builder()
                .url(this.baseUrl + resourcePath)
                .headers(headers)
                .post(requestBody)
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();

        // encodedPath leaves out the query string, so sKey is not logged.
        Log.d("QUIZLOG", request.method() + " " + request.url().encodedPath() + " - body: " + body.toString());
        mHttpClient.newCall(request).enqueue(responseListener);
    }

    public void useLife(String sKey, ResponseListener responseListener) {
        String resourcePath = "/quiz/life?skey=" + sKey;

        JSONObject body = new JSONObject();
        try {
            body.put("req_id", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(getBodyContentType(), body.toString());
        Request request = new Request.Builder()
                .url(this.baseUrl + resourcePath)
                .headers(headers)
                .post(requestBody)
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();

        Log.d("QUIZLOG", request.method() + " " + request.url().encodedPath() + " - body: " + body.toString());
        mHttpClient.newCall(request).enqueue(responseListener);
    }

    public void getResult(int quizId, ResponseListener responseListener) {
        // The quiz id goes in the path, and no token or sKey is sent.
        String resourcePath = "/quiz/" + quizId + "/result";

        Request request = new Request.Builder()
                .url(this.baseUrl + resourcePath)
                .headers(headers)
                .get()
                .tag(NotificationParams.NotificationType.NOTIFICATION_QUIZ)
                .build();

        Log.d("QUIZLOG", request.toString());
        mHttpClient.newCall(request).enqueue(responseListener);
    }

    private static MediaType getBodyContentType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    private class RetryInterceptor implements Interceptor {

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // Total attempts, counting the first, not extra retries.
            int maxRetry = 5;

            Request originalRequest = chain.request();
            if (AppController.DEBUG) {
                Log.d("OKHTTPLOG", String.format("RetryInterceptor %s request X-Sequence-Number: %s - url: %s", originalRequest.method(),
                        originalRequest.header("X-Sequence-Number"), originalRequest.url()));
            }

            // The sleep after failed attempt n uses retryTimes[n]; past the end of the array the
            // default of 1000 ms applies, so five failures sleep 300, 500, 600, 1000 and 1000 ms,
            // about 3.4 s in all.
            int[] retryTimes = {300, 500, 600};

            boolean responseOK = false;
            int tryCount = 0;

            Response response = null;
            // If all five attempts return 5xx, the loop ends and the last 5xx response is returned
            // to the caller rather than an exception.
            while (!responseOK && tryCount < maxRetry) {
                try {
                    // A failed response is closed before the next attempt, which OkHttp needs to
                    // make a new request, and which frees its body and connection.
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                    response = chain.proceed(originalRequest);
                    // Any code below 500, including 4xx, ends the loop; only 5xx responses and
                    // exceptions lead to another attempt.
                    responseOK = response.code() < 500;
                } catch (Exception e) {
                    // An exception on attempts before the fifth is swallowed; on the fifth it
                    // propagates. The finally block still sleeps before it leaves.
                    if (tryCount >= 4 && response == null) {
                        throw e;
                    }
                } finally {
                    // Runs after every failed attempt, including the last, so the final failure
                    // still sleeps before the method returns or rethrows.
                    if (!responseOK) {
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG", "RetryInterceptor: Request is not successful - " + tryCount);
                        }
                        int sleepTime = 1000;
                        try {
                            sleepTime = retryTimes[tryCount];
                        } catch (Exception e) {
                            // Exception on retryTimes array try with default value...
                        }
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG", "RetryInterceptor: sleep: " + sleepTime);
                        }
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            // Just ignore this exception
                        }
                        if (AppController.DEBUG) {
                            Log.e("OKHTTPLOG", "Request proceed: " + tryCount);
                        }
                    }

                    // Incremented in finally, so attempts that threw count the same as 5xx
                    // responses.
                    tryCount++;
                }
            }

            // Return the last attempt's response
            return response;
        }
    }
}
