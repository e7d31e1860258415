/*
 * Lets a test act as a second user of the replacement server over plain HTTP, outside the app.
 * signIn activates the account, optionally sets its display name, and builds the X-Mas-Token value
 * from the device id and password the server returned. people then sends requests with that token
 * through send, which fails the test on any refused answer.
 */
package tv.ip.my;

import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Scanner;

import org.json.JSONObject;

import tv.ip.my.controller.TestAppController;

/** Another person, who uses the replacement server from outside the app (follows, shares a location). */
public final class ServerUser {
    /**
     * The nick as the server answered it, which is not necessarily the nick that was passed in.
     */
    public final String nick;
    private final String mToken;

    private ServerUser(String nick, String token) {
        this.nick = nick;
        mToken = token;
    }

    /** Signs nick in (created on first use) and gives the account the name, when not null. */
    public static ServerUser signIn(String nick, String name) throws Exception {
        // The password follows the "pw-" + nick rule, so repeated sign-ins of one nick reuse the
        // same account.
        JSONObject account = new JSONObject(send("POST", "mas/users/activate", null,
                new JSONObject().put("user", nick).put("password", "pw-" + nick).put("realm", "cnmebox")));
        // The device id and password the server returns, not the ones sent, are used for both the
        // details call and the token.
        String deviceId = account.getString("device_id");
        String password = account.getString("password");
        if (name != null) {
            send("POST", "mas/users/details", null,
                    new JSONObject().put("device_id", deviceId).put("password", password).put("name", name));
        }
        // Two uppercase hex digits per digest byte, so a byte 0x0a becomes "0A" and the 20-byte
        // SHA-1 gives 40 characters. The token reads "sha1:<device_id>:<40 hex>".
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return new ServerUser(account.getString("nick"), "sha1:" + deviceId + ":" + hex);
    }

    /** A request to the services' people part as this user, e.g. ("PUT", "users/ana/follow", null): its answer. */
    public String people(String method, String path, JSONObject body) throws Exception {
        return send(method, "mas/services/people/" + path, mToken, body);
    }

    private static String send(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                TestAppController.getServer().url(path)).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Mas-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or above fails the test, so redirects fail as well as errors.
        if (connection.getResponseCode() >= 300) {
            fail(method + " " + path + " refused: " + connection.getResponseCode());
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // With "\A" as the delimiter, the whole body is read as one token. An empty body has
            // no token, and "" is returned.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
