// Stand-in for the app's servers, for local runs and tests: the channel screen's services under
// "/mas/services/channel/": activity subscriptions, the channel profile, follows, invites, the
// followers notice, the welcome message and the banner (which the chat server, ChatServer, shows
// in the channel, as it greets with the welcome message). Data is kept in memory, for the one app
// that talks to it (requests carry no user here).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ChannelApi implements StubServer.Api {
    /** Activity notification period (minutes, -1 the default) by lower-case channel. */
    private final Map<String, Long> subscriptions = new HashMap<>();
    private final Set<String> following = new HashSet<>();
    private final Map<String, String> welcomeMessages = new HashMap<>();
    private final Map<String, Object> banners = new HashMap<>();
    /** Invites and followers notices sent, newest last. */
    private final List<Object> invites = new ArrayList<>();
    private final List<Object> notices = new ArrayList<>();

    @Override
    public StubServer.Reply handle(StubServer.Request request) {
        synchronized (this) {
            return handleChannel(request, request.path);
        }
    }

    private StubServer.Reply handleChannel(StubServer.Request request, String path) {
        String method = request.method.toUpperCase(Locale.ROOT);
        int slash = path.indexOf('/');
        String resource = slash < 0 ? path : path.substring(0, slash);
        String channel = slash < 0 ? null : key(path.substring(slash + 1));
        switch (resource) {
            case "activity":
                if (method.equals("POST") && channel == null) {
                    String name = required(request, "channel");
                    long period = Long.parseLong(required(request, "period"));
                    subscriptions.put(key(name), period);
                    return StubServer.Reply.ok(Json.object("channel", name, "subscribe", period));
                } else if (method.equals("DELETE") && channel != null) {
                    subscriptions.remove(channel);
                    return StubServer.Reply.ok(Json.object("channel", channel));
                }
                break;
            case "profile":
                if (method.equals("GET") && channel != null) {
                    Map<String, Object> profile = Json.object("channel", channel);
                    if (subscriptions.containsKey(channel)) {
                        profile.put("subscribe", subscriptions.get(channel));
                    }
                    return StubServer.Reply.ok(profile);
                }
                break;
            case "follow":
                if (method.equals("POST") && channel == null) {
                    String nick = required(request, "nick");
                    boolean follow = Boolean.parseBoolean(required(request, "follow"));
                    if (follow) {
                        following.add(key(nick));
                    } else {
                        following.remove(key(nick));
                    }
                    return StubServer.Reply.ok(Json.object("nick", nick, "following", follow));
                }
                break;
            case "invite":
                if (method.equals("POST") && channel == null) {
                    required(request, "channel");
                    if (!(((Map<?, ?>) request.body).get("users") instanceof List)) {
                        return StubServer.Reply.error(400, "users", "invalid");
                    }
                    invites.add(request.body);
                    return StubServer.Reply.ok(Json.object("invited", ((Map<?, ?>) request.body).get("users")));
                }
                break;
            case "notify_followers":
                if (method.equals("POST") && channel == null) {
                    required(request, "channel");
                    required(request, "message");
                    notices.add(request.body);
                    return StubServer.Reply.ok(Json.object("channel", request.field("channel")));
                }
                break;
            case "welcome":
                if (channel == null) {
                    break;
                } else if (method.equals("GET")) {
                    return StubServer.Reply.ok(Json.object("channel", channel, "message",
                            welcomeMessages.containsKey(channel) ? welcomeMessages.get(channel) : ""));
                } else if (method.equals("PUT")) {
                    welcomeMessages.put(channel, request.field("message") == null ? "" : request.field("message"));
                    ChatServer.get().setWelcomeMessage(channel, welcomeMessages.get(channel));
                    return StubServer.Reply.ok(Json.object("channel", channel, "message", welcomeMessages.get(channel)));
                }
                break;
            case "banner":
                if (channel == null) {
                    break;
                } else if (method.equals("GET")) {
                    return StubServer.Reply.ok(banners.containsKey(channel) ? banners.get(channel) : Json.object());
                } else if (method.equals("PUT")) {
                    required(request, "body");
                    Map<String, Object> banner = Json.object("channel", channel, "body", request.field("body"),
                            "action", ((Map<?, ?>) request.body).get("action"));
                    banners.put(channel, banner);
                    ChatServer.get().setBanner(channel, Json.write(Json.object("target_type", "Channel",
                            "target", channel, "body", banner.get("body"), "action", banner.get("action"))));
                    return StubServer.Reply.ok(banner);
                } else if (method.equals("DELETE")) {
                    banners.remove(channel);
                    ChatServer.get().setBanner(channel, null);
                    return StubServer.Reply.noContent();
                }
                break;
            default:
                break;
        }
        return null;
    }

    private static String required(StubServer.Request request, String field) {
        String value = request.field(field);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(field);
        }
        return value;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
