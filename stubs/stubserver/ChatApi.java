// Stand-in for the app's servers, for local runs and tests: the chat part of the services server,
// under "/mas/services/chat": each user's push token, and the pushes kept for a user until the app
// fetches them (calls, cancelled calls, activity and private messages). Data is kept in memory.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatApi implements StubServer.Api {

    /** Push tokens by lower-case nick. */
    private final Map<String, String> tokens = new HashMap<>();
    /** The pushes kept for each lower-case nick, oldest first. */
    private final Map<String, List<Object>> pending = new HashMap<>();

    @Override
    public synchronized StubServer.Reply handle(StubServer.Request request) {
        if (request.is("POST", "push-token")) {
            return setToken(request);
        } else if (request.is("GET", "pending")) {
            return takePending(request);
        } else if (request.is("POST", "pending")) {
            return addPending(request);
        }
        return null;
    }

    /** The push token kept for nick, or null. */
    public synchronized String pushToken(String nick) {
        return tokens.get(key(nick));
    }

    /** Keeps a push object ({type, id, ts, contact, proposal, link, from, text, seq, ...}) for nick. */
    public synchronized void addPending(String nick, Map<String, Object> push) {
        List<Object> list = pending.get(key(nick));
        if (list == null) {
            list = new ArrayList<>();
            pending.put(key(nick), list);
        }
        list.add(push);
    }

    /** {nick, token} */
    private StubServer.Reply setToken(StubServer.Request request) {
        String nick = request.field("nick");
        String token = request.field("token");
        if (isEmpty(nick)) {
            return StubServer.Reply.error(400, "nick", "invalid");
        }
        if (isEmpty(token)) {
            return StubServer.Reply.error(400, "token", "invalid");
        }
        tokens.put(key(nick), token);
        return StubServer.Reply.ok(Json.object("nick", nick, "token", token));
    }

    /** ?nick= : the array of the pushes kept for nick, which are then forgotten. */
    private StubServer.Reply takePending(StubServer.Request request) {
        String nick = request.query.get("nick");
        if (isEmpty(nick)) {
            return StubServer.Reply.error(400, "nick", "invalid");
        }
        List<Object> list = pending.remove(key(nick));
        return StubServer.Reply.ok(list == null ? new ArrayList<>() : list);
    }

    /** {nick, push}: keeps push (an object) for nick. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply addPending(StubServer.Request request) {
        String nick = request.field("nick");
        Object push = request.body instanceof Map ? ((Map<String, Object>) request.body).get("push") : null;
        if (isEmpty(nick)) {
            return StubServer.Reply.error(400, "nick", "invalid");
        }
        if (!(push instanceof Map) || ((Map<?, ?>) push).get("type") == null) {
            return StubServer.Reply.error(400, "push", "invalid");
        }
        addPending(nick, (Map<String, Object>) push);
        return StubServer.Reply.noContent();
    }

    private static String key(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
