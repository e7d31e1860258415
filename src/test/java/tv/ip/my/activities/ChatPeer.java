package tv.ip.my.activities;

import static tv.ip.my.AppTestSupport.waitUntil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ChatServer;
import tv.ip.my.AppTestSupport;
import tv.ip.my.controller.AppController;

/** The other side of a chat: a user connected to the chat server, and the texts it receives. */
final class ChatPeer {
    final ChatServer.Session session;
    /** The srv_privmsg data ({from, target, text, ...}) received, in order. */
    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    ChatPeer(String nick) {
        session = ChatServer.get().connect(nick, "pw-" + nick, new ChatServer.Connection() {
            @Override
            public void deliver(String controlText) {
                try {
                    JSONObject envelope = new JSONObject(controlText.substring(ChatServer.PREFIX.length()));
                    if (envelope.getString("cmd").equals("srv_privmsg")) {
                        received.add(envelope.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Signs the app's user in and waits until its engine is signed in to the chat server. */
    static void signInApp(String nick) throws Exception {
        AppTestSupport.signIn(nick, "pw-" + nick);
        waitUntil(() -> ChatServer.get().isOnline(nick) && !AppController.getInstance().isConnecting());
    }

    /** A chat text of the sender's seq to a user or group. */
    void say(String to, long seq, String text) {
        session.privateMessage(to, "\u0005" + seq + " " + text);
    }

    void ctcp(String to, String command) {
        session.privateMessage(to, "\u0001" + command + "\u0001");
    }

    /** Waits for a received text that starts with prefix; returns the rest of it. */
    String await(String prefix) {
        String[] found = new String[1];
        waitUntil(() -> {
            for (JSONObject data : received) {
                String text = data.optString("text");
                if (text.startsWith(prefix)) {
                    found[0] = text.substring(prefix.length());
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
