package tv.ip.my;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.cloudStream.CloudStreamError;
import tv.ip.my.cloudStream.SimpleResponseListener;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.TestAppController;
import tv.ip.my.model.ClsMedia;

/**
 * What the tests share: waiting for an answer that comes from another thread (the HTTP clients,
 * the engine stand-in), and a signed-in user of the replacement server.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /**
     * Signs nick in on the accounts server (created on first use, like a TV login) and stores the
     * account as the app's user with that nick as its name.
     */
    public static void signIn(String nick, String password) throws Exception {
        JSONObject account = account(nick, password);
        AppController app = AppController.getInstance();
        app.getUserConf().SaveUserData(account.getString("nick"), account.getString("password"),
                account.getString("device_id"), app, app.getAppSettings());
        app.getUserConf().setUserName(nick, app, app.getAppSettings());
        app.setCredentials();
    }

    /** An account of the accounts server (created on first use), not stored as the app's user. */
    public static JSONObject account(String nick, String password) throws Exception {
        JSONObject body = new JSONObject().put("user", nick).put("password", password).put("realm", "cnmebox");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                TestAppController.getServer().url("mas") + "/users/activate").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            fail("sign-in refused: " + connection.getResponseCode());
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Sends a cloud-stream request through the app's client and waits for its answer; fails on an error. */
    public static <T> T cls(Consumer<SimpleResponseListener<T>> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new SimpleResponseListener<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(new Object[] {result});
            }

            @Override
            public void onError(CloudStreamError error) {
                answer.set(error);
            }
        });
        waitUntil(() -> answer.get() != null);
        if (answer.get() instanceof CloudStreamError) {
            fail(((CloudStreamError) answer.get()).getMessage());
        }
        @SuppressWarnings("unchecked")
        T result = (T) ((Object[]) answer.get())[0];
        return result;
    }

    /** Uploads a small video (duration in seconds) into the user's cloud-stream library, and into its playlist; answers its id. */
    public static String clsFile(String title, long duration, boolean inPlaylist) throws Exception {
        File file = File.createTempFile("cls", ".mp4");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        ClsMedia media = new ClsMedia();
        media.setId(file.getAbsolutePath());
        media.setTitle(title);
        media.setDuration(duration);
        CloudStreamController controller = AppController.getInstance().getCloudStreamController();
        String id = cls(l -> controller.uploadLibraryFile(file, media, l));
        if (inPlaylist) {
            AppTestSupport.<ClsMedia>cls(l -> controller.addPlaylistFile(id, l));
        }
        return id;
    }
}
