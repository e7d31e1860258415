// Stand-in for the app's servers, for local runs and tests: the services server's people part,
// under "/mas/services/people": profiles, search, nearby, relations (follow, block), privacy,
// groups, invites and their pending deliveries, reports, sponsor settings, desktop sign-in
// passwords and push tokens. The users are the accounts of MasApi; all data is kept in memory.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PeopleApi implements StubServer.Api {

    /** The actions that privacy can restrict. */
    private static final List<String> PRIVACY_ACTIONS = Arrays.asList("text", "video", "audio", "share", "group-add");
    /** The suffix of a user's own channel, as the app names it. */
    private static final String USER_CHANNEL_SUFFIX = "-p";

    private static class Group {
        String id;
        String name;
        final Set<String> members = new LinkedHashSet<>();
    }

    private final MasApi mas;
    // Everything is kept per user, a user being an account's device id (MasApi).
    private final Map<String, Set<String>> following = new HashMap<>();
    private final Map<String, Set<String>> blocked = new HashMap<>();
    /** Restricted actions: true = friends only, false = nobody. */
    private final Map<String, Map<String, Boolean>> privacy = new HashMap<>();
    private final Map<String, Boolean> appearOnline = new HashMap<>();
    /** Latitude and longitude. */
    private final Map<String, double[]> locations = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Invites and cancels not fetched yet, in the form of a push. */
    private final Map<String, List<Map<String, Object>>> pending = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    /** Sponsor settings by "mcc-mnc"; no operator is sponsored unless one is put here. */
    private final Map<String, Map<String, Object>> sponsors = new HashMap<>();
    private long sequence;

    public PeopleApi(MasApi mas) {
        this.mas = mas;
    }

    @Override
    public synchronized StubServer.Reply handle(StubServer.Request request) {
        String user = mas.userOfToken(request.header("X-Mas-Token"));
        if (user == null) {
            user = mas.userOfAuthorization(request.header("X-Authorization"));
        }
        if (user == null) {
            return StubServer.Reply.error(401, "token", "invalid");
        }
        String[] path = request.path.split("/");
        String method = request.method.toUpperCase(Locale.ROOT);
        switch (path[0]) {
            case "users":
                if (path.length == 1 && method.equals("GET")) {
                    return search(user, request);
                } else if (path.length == 2 && method.equals("GET")) {
                    return profile(user, path[1]);
                } else if (path.length == 3 && path[2].equals("follow") && (method.equals("PUT") || method.equals("DELETE"))) {
                    return follow(user, path[1], method.equals("PUT"));
                } else if (path.length == 3 && path[2].equals("block") && (method.equals("PUT") || method.equals("DELETE"))) {
                    return block(user, path[1], method.equals("PUT"));
                }
                break;
            case "relations":
                if (path.length == 1 && method.equals("GET")) {
                    return relations(user);
                }
                break;
            case "nearby":
                if (path.length == 1 && method.equals("GET")) {
                    return nearby(user, request);
                }
                break;
            case "location":
                if (path.length == 1 && method.equals("PUT")) {
                    return setLocation(user, request);
                }
                break;
            case "privacy":
                if (path.length == 1 && method.equals("GET")) {
                    return getPrivacy(user);
                } else if (path.length == 1 && method.equals("PUT")) {
                    return setPrivacy(user, request);
                } else if (path.length == 2 && path[1].equals("online") && method.equals("PUT")) {
                    appearOnline.put(user, Boolean.parseBoolean(request.field("appear_online")));
                    return StubServer.Reply.noContent();
                }
                break;
            case "groups":
                if (path.length == 1 && method.equals("POST")) {
                    return createGroup(user, request);
                } else if (path.length == 2 && method.equals("GET")) {
                    return getGroup(user, path[1], Boolean.parseBoolean(request.query.get("members")));
                }
                break;
            case "invites":
                if (path.length == 1 && method.equals("POST")) {
                    return invite(user, request);
                } else if (path.length == 2 && path[1].equals("followers") && method.equals("POST")) {
                    return notifyFollowers(user, request);
                }
                break;
            case "pending":
                if (path.length == 1 && method.equals("GET")) {
                    List<Map<String, Object>> messages = pending.remove(user);
                    return StubServer.Reply.ok(messages == null ? new ArrayList<>() : messages);
                }
                break;
            case "reports":
                if (path.length == 1 && method.equals("POST")) {
                    return report(user, request);
                }
                break;
            case "desktop":
                if (path.length == 1 && method.equals("POST")) {
                    return StubServer.Reply.ok(mas.newDesktopLogin(user));
                }
                break;
            case "sponsor":
                if (path.length == 1 && method.equals("GET")) {
                    return sponsor(request);
                }
                break;
            case "token":
                if (path.length == 1 && method.equals("PUT")) {
                    if (isEmpty(request.field("token"))) {
                        return StubServer.Reply.error(400, "token", "invalid");
                    }
                    tokens.put(user, request.field("token"));
                    return StubServer.Reply.noContent();
                }
                break;
            case "channels":
                if (path.length == 2 && path[1].equals("favorites") && method.equals("GET")) {
                    return favorites(user);
                }
                break;
            case "session":
                if (path.length == 1 && method.equals("DELETE")) {
                    tokens.remove(user);
                    locations.remove(user);
                    return StubServer.Reply.ok(Json.object());
                }
                break;
            case "account":
                if (path.length == 1 && method.equals("DELETE")) {
                    removeUser(user);
                    return StubServer.Reply.ok(Json.object());
                }
                break;
            default:
                break;
        }
        return null;
    }

    /** The push token kept for the user of that nick, or null. */
    public synchronized String pushToken(String nick) {
        String user = mas.userOfNick(nick);
        return user == null ? null : tokens.get(user);
    }

    /** Sets what an operator sponsors, e.g. for a test: mcc and mnc name the operator. */
    public synchronized void setSponsor(int mcc, int mnc, Map<String, Object> settings) {
        sponsors.put(mcc + "-" + mnc, settings);
    }

    /** How many users follow the user of that nick (the chat server tells a channel's count). */
    public synchronized int followerCount(String nick) {
        String user = mas.userOfNick(nick);
        return user == null ? 0 : followersOf(user).size();
    }

    /** The reports received, each {reporter, channel, question, answer, custom, ts}. */
    public synchronized List<Map<String, Object>> reports() {
        return new ArrayList<>(reports);
    }

    // Relations

    private Set<String> set(Map<String, Set<String>> map, String user) {
        Set<String> set = map.get(user);
        if (set == null) {
            set = new LinkedHashSet<>();
            map.put(user, set);
        }
        return set;
    }

    private boolean follows(String user, String other) {
        return set(following, user).contains(other);
    }

    private boolean blocks(String user, String other) {
        return set(blocked, user).contains(other);
    }

    private boolean friends(String user, String other) {
        return follows(user, other) && follows(other, user);
    }

    /** Whether the owner's privacy lets the user do the action to the owner. */
    private boolean allows(String owner, String action, String user) {
        if (blocks(owner, user)) {
            return false;
        }
        Boolean rule = privacy.containsKey(owner) ? privacy.get(owner).get(action) : null;
        return rule == null || (rule && friends(owner, user));
    }

    private List<String> followersOf(String user) {
        List<String> followers = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : following.entrySet()) {
            if (entry.getValue().contains(user) && mas.profile(entry.getKey()) != null) {
                followers.add(entry.getKey());
            }
        }
        return followers;
    }

    /** {nick, name, avatar_id} of each user still known. */
    private List<Map<String, Object>> profiles(Iterable<String> users) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String user : users) {
            Map<String, Object> profile = mas.profile(user);
            if (profile != null) {
                list.add(profile);
            }
        }
        return list;
    }

    private StubServer.Reply profile(String user, String nick) {
        String other = mas.userOfNick(nick);
        if (other == null) {
            return StubServer.Reply.error(404, "nick", "not found");
        }
        Map<String, Object> profile = mas.profile(other);
        profile.put("follower", follows(other, user));
        profile.put("following", follows(user, other));
        profile.put("blocked", blocks(user, other));
        return StubServer.Reply.ok(profile);
    }

    private StubServer.Reply follow(String user, String nick, boolean follow) {
        String other = mas.userOfNick(nick);
        if (other == null) {
            return StubServer.Reply.error(404, "nick", "not found");
        }
        if (follow) {
            if (other.equals(user)) {
                return StubServer.Reply.error(400, "nick", "invalid");
            }
            if (blocks(user, other) || blocks(other, user)) {
                return StubServer.Reply.error(403, "nick", "blocked");
            }
            if (set(following, user).add(other)) {
                // the user followed is told of the new follower
                deliver(other, "follow", "f" + (sequence + 1), user, null, null);
            }
        } else {
            set(following, user).remove(other);
        }
        return StubServer.Reply.ok(Json.object("nick", mas.profile(other).get("nick"), "following", follow));
    }

    /** Blocking also ends the follows both ways. */
    private StubServer.Reply block(String user, String nick, boolean block) {
        String other = mas.userOfNick(nick);
        if (other == null) {
            return StubServer.Reply.error(404, "nick", "not found");
        }
        if (block) {
            if (other.equals(user)) {
                return StubServer.Reply.error(400, "nick", "invalid");
            }
            set(blocked, user).add(other);
            set(following, user).remove(other);
            set(following, other).remove(user);
        } else {
            set(blocked, user).remove(other);
        }
        return StubServer.Reply.ok(Json.object("nick", mas.profile(other).get("nick"), "blocked", block));
    }

    private StubServer.Reply relations(String user) {
        return StubServer.Reply.ok(Json.object(
                "followers", profiles(followersOf(user)),
                "following", profiles(set(following, user)),
                "blocked", profiles(set(blocked, user))));
    }

    // Search and nearby

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static <T> List<T> page(List<T> list, StubServer.Request request) {
        int offset = number(request.query.get("offset"), 0);
        int limit = number(request.query.get("limit"), 30);
        if (offset >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList(offset, Math.min(list.size(), offset + limit)));
    }

    private static boolean contains(Object value, String text) {
        return value != null && value.toString().toLowerCase(Locale.ROOT).contains(text);
    }

    /** The users other than the caller whose nick or name holds the text, by nick. */
    private StubServer.Reply search(String user, StubServer.Request request) {
        String text = request.query.get("q") == null ? "" : request.query.get("q").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return StubServer.Reply.ok(new ArrayList<>());
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (String other : mas.users()) {
            Map<String, Object> profile = mas.profile(other);
            if (!other.equals(user) && !blocks(other, user)
                    && (contains(profile.get("nick"), text) || contains(profile.get("name"), text))) {
                found.add(profile);
            }
        }
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return a.get("nick").toString().compareToIgnoreCase(b.get("nick").toString());
            }
        });
        return StubServer.Reply.ok(page(found, request));
    }

    private StubServer.Reply setLocation(String user, StubServer.Request request) {
        Object body = request.body;
        Object latitude = body instanceof Map ? ((Map<?, ?>) body).get("latitude") : null;
        Object longitude = body instanceof Map ? ((Map<?, ?>) body).get("longitude") : null;
        if (!(latitude instanceof Number) || !(longitude instanceof Number)) {
            return StubServer.Reply.error(400, "location", "invalid");
        }
        double lat = ((Number) latitude).doubleValue();
        double lon = ((Number) longitude).doubleValue();
        if (lat == 0 && lon == 0) {
            locations.remove(user);
        } else if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return StubServer.Reply.error(400, "location", "invalid");
        } else {
            locations.put(user, new double[]{lat, lon});
        }
        return StubServer.Reply.noContent();
    }

    /** Great-circle distance in km. */
    private static double distanceKm(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The users with a location, nearest to the caller's first; none while the caller has none. */
    private StubServer.Reply nearby(String user, StubServer.Request request) {
        double[] here = locations.get(user);
        List<Map<String, Object>> found = new ArrayList<>();
        if (here != null) {
            for (Map.Entry<String, double[]> entry : locations.entrySet()) {
                String other = entry.getKey();
                Map<String, Object> profile = mas.profile(other);
                if (other.equals(user) || profile == null || blocks(other, user) || blocks(user, other)) {
                    continue;
                }
                profile.put("distance", distanceKm(here, entry.getValue()));
                found.add(profile);
            }
        }
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare((Double) a.get("distance"), (Double) b.get("distance"));
            }
        });
        return StubServer.Reply.ok(page(found, request));
    }

    // Privacy

    private StubServer.Reply getPrivacy(String user) {
        List<Map<String, Object>> rules = new ArrayList<>();
        Map<String, Boolean> restricted = privacy.get(user);
        if (restricted != null) {
            for (Map.Entry<String, Boolean> rule : restricted.entrySet()) {
                rules.add(rule.getValue() ? Json.object("action", rule.getKey(), "friends", true)
                        : Json.object("action", rule.getKey()));
            }
        }
        return StubServer.Reply.ok(rules);
    }

    /** Replaces the restricted actions with {rules: [{action, friends?}]}. */
    private StubServer.Reply setPrivacy(String user, StubServer.Request request) {
        Object rules = request.body instanceof Map ? ((Map<?, ?>) request.body).get("rules") : null;
        if (!(rules instanceof List)) {
            return StubServer.Reply.error(400, "rules", "invalid");
        }
        Map<String, Boolean> restricted = new LinkedHashMap<>();
        for (Object rule : (List<?>) rules) {
            Object action = rule instanceof Map ? ((Map<?, ?>) rule).get("action") : null;
            if (action == null || !PRIVACY_ACTIONS.contains(action.toString())) {
                return StubServer.Reply.error(400, "action", "invalid");
            }
            restricted.put(action.toString(), Boolean.TRUE.equals(((Map<?, ?>) rule).get("friends")));
        }
        privacy.put(user, restricted);
        return StubServer.Reply.noContent();
    }

    // Groups

    /** Creates a group of the caller and the members whose privacy lets the caller add them. */
    private StubServer.Reply createGroup(String user, StubServer.Request request) {
        String name = request.field("name");
        if (isEmpty(name)) {
            return StubServer.Reply.error(400, "name", "invalid");
        }
        Group group = new Group();
        group.id = "g" + (++sequence);
        group.name = name;
        group.members.add(user);
        Object members = request.body instanceof Map ? ((Map<?, ?>) request.body).get("members") : null;
        if (members instanceof List) {
            for (Object nick : (List<?>) members) {
                String member = mas.userOfNick(String.valueOf(nick));
                if (member != null && allows(member, "group-add", user)) {
                    group.members.add(member);
                }
            }
        }
        groups.put(group.id, group);
        // the chat server delivers a text to the group's id to its members
        List<String> nicks = new ArrayList<>();
        for (String member : group.members) {
            nicks.add((String) mas.profile(member).get("nick"));
        }
        ChatServer.get().setGroup(group.id, nicks);
        return StubServer.Reply.ok(groupJson(group, true));
    }

    private Map<String, Object> groupJson(Group group, boolean withMembers) {
        Map<String, Object> json = Json.object("id", group.id, "name", group.name);
        if (withMembers) {
            List<Object> nicks = new ArrayList<>();
            for (Map<String, Object> profile : profiles(group.members)) {
                nicks.add(profile.get("nick"));
            }
            json.put("members", nicks);
        }
        return json;
    }

    private StubServer.Reply getGroup(String user, String id, boolean withMembers) {
        Group group = groups.get(id);
        if (group == null) {
            return StubServer.Reply.error(404, "id", "not found");
        }
        if (!group.members.contains(user)) {
            return StubServer.Reply.error(403, "id", "not a member");
        }
        return StubServer.Reply.ok(groupJson(group, withMembers));
    }

    // Invites

    /** Queues an invite for a user, as a push would carry it. */
    private void deliver(String to, String type, String id, String from, Map<String, Object> proposal, Object ts) {
        Map<String, Object> profile = mas.profile(from);
        Map<String, Object> message = Json.object(
                "sequence", String.valueOf(++sequence),
                "id", id,
                "type", type,
                "ts", ts instanceof Number ? ts : System.currentTimeMillis(),
                "contact", profile);
        // a call's push names its channel as a proposal, a live channel's as a link
        message.put("activity".equals(type) ? "link" : "proposal", proposal);
        List<Map<String, Object>> queue = pending.get(to);
        if (queue == null) {
            queue = new ArrayList<>();
            pending.put(to, queue);
        }
        queue.add(message);
    }

    private static Object field(StubServer.Request request, String key) {
        return request.body instanceof Map ? ((Map<?, ?>) request.body).get(key) : null;
    }

    /**
     * Invites users (with "group": the members of the groups named) to a call (media audio or
     * video) or to watch a live channel (media live). Those whose privacy refuses it are left out.
     */
    private StubServer.Reply invite(String user, StubServer.Request request) {
        String channel = request.field("channel");
        String media = request.field("media");
        Object users = field(request, "users");
        if (isEmpty(channel) || !(users instanceof List)
                || !("audio".equals(media) || "video".equals(media) || "live".equals(media))) {
            return StubServer.Reply.error(400, "invite", "invalid");
        }
        boolean isGroup = Boolean.TRUE.equals(field(request, "group"));
        String action = "live".equals(media) ? "share" : media;
        String id = isEmpty(request.field("id")) ? "i" + (sequence + 1) : request.field("id");

        // Each target with the group that named it, if any.
        Map<String, String> targets = new LinkedHashMap<>();
        for (Object name : (List<?>) users) {
            if (isGroup) {
                Group group = groups.get(String.valueOf(name));
                if (group != null && group.members.contains(user)) {
                    for (String member : group.members) {
                        targets.put(member, group.id);
                    }
                }
            } else {
                String target = mas.userOfNick(String.valueOf(name));
                if (target != null) {
                    targets.put(target, null);
                }
            }
        }

        List<Object> invited = new ArrayList<>();
        for (Map.Entry<String, String> target : targets.entrySet()) {
            if (target.getKey().equals(user) || !allows(target.getKey(), action, user)) {
                continue;
            }
            Map<String, Object> proposal = Json.object("channel", channel, "pwd", request.field("pwd"),
                    "topic", request.field("topic"), "media", media);
            if (target.getValue() != null) {
                proposal.put("group_id", target.getValue());
            }
            deliver(target.getKey(), "live".equals(media) ? "activity" : "call", id, user, proposal, field(request, "ts"));
            invited.add(mas.profile(target.getKey()).get("nick"));
        }
        return StubServer.Reply.ok(Json.object("invited", invited));
    }

    /** Tells the caller's followers about the caller's own channel, with its topic or a message. */
    private StubServer.Reply notifyFollowers(String user, StubServer.Request request) {
        String channel = request.field("channel");
        String nick = (String) mas.profile(user).get("nick");
        if (channel == null || !channel.toLowerCase(Locale.ROOT).startsWith(nick.toLowerCase(Locale.ROOT) + "-")) {
            return StubServer.Reply.error(403, "channel", "not the owner");
        }
        String topic = request.has("message") ? request.field("message") : request.field("topic");
        String id = "n" + (sequence + 1);
        List<Object> invited = new ArrayList<>();
        for (String follower : followersOf(user)) {
            if (!allows(follower, "share", user)) {
                continue;
            }
            deliver(follower, "activity", id, user, Json.object("channel", channel, "pwd", request.field("pwd"),
                    "topic", topic, "media", "live"), field(request, "ts"));
            invited.add(mas.profile(follower).get("nick"));
        }
        return StubServer.Reply.ok(Json.object("invited", invited));
    }

    // Reports, sponsor, favourites, account

    /** A channel can be reported when it belongs to a known user: "<nick>-<suffix>". */
    private StubServer.Reply report(String user, StubServer.Request request) {
        String channel = request.field("channel");
        int dash = channel == null ? -1 : channel.lastIndexOf('-');
        if (dash <= 0 || mas.userOfNick(channel.substring(0, dash)) == null || isEmpty(request.field("answer"))) {
            return StubServer.Reply.error(404, "channel", "not found");
        }
        reports.add(Json.object("reporter", mas.profile(user).get("nick"), "channel", channel,
                "question", request.field("question"), "answer", request.field("answer"),
                "custom", Boolean.TRUE.equals(field(request, "custom")), "ts", field(request, "ts")));
        return StubServer.Reply.ok(Json.object("id", reports.size()));
    }

    private StubServer.Reply sponsor(StubServer.Request request) {
        Map<String, Object> settings = sponsors.get(request.query.get("mcc") + "-" + request.query.get("mnc"));
        if (settings == null) {
            settings = Json.object("channels", new ArrayList<>(), "audio", false, "video", false, "attach", false,
                    "other", false, "provider", "");
        }
        return StubServer.Reply.ok(settings);
    }

    /** The channels of the users followed. */
    private StubServer.Reply favorites(String user) {
        List<Map<String, Object>> channels = new ArrayList<>();
        for (Map<String, Object> profile : profiles(set(following, user))) {
            Map<String, Object> channel = Json.object("channel", profile.get("nick") + USER_CHANNEL_SUFFIX);
            channel.putAll(profile);
            channels.add(channel);
        }
        return StubServer.Reply.ok(channels);
    }

    private void removeUser(String user) {
        following.remove(user);
        blocked.remove(user);
        for (Set<String> set : following.values()) {
            set.remove(user);
        }
        for (Set<String> set : blocked.values()) {
            set.remove(user);
        }
        for (Group group : groups.values()) {
            group.members.remove(user);
        }
        privacy.remove(user);
        appearOnline.remove(user);
        locations.remove(user);
        tokens.remove(user);
        pending.remove(user);
        mas.removeAccount(user);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
