// Stand-in for the chat and media server (IRM) that the native engine talks to, for local runs and
// tests: channels, users, modes, topic, kicks and message routing, kept in memory in this process.
// No audio or video passes through it. The engine stand-in (stubengine.ShadowMyEngine) connects
// each app user here; a test may connect more users through connect() with its own Connection.
// The channel services (css) keep each channel's tribune: a user who starts transmitting there
// gets a timed turn (TRIBUNE_PLAY), ended by the server. A channel's banner (set through the
// services server, ChannelApi) goes to everyone in it and to whoever enters, and its welcome
// message greets whoever enters. A transmitting user may offer a file (srv_ftp_session_start,
// fetched from a stubserver.FtpServer).
// It answers with the control texts that tv.ip.myheart.RemoteMessageParser reads: "^-!" and a JSON
// envelope {cmd, seq, ts, frags, data}; data longer than FRAGMENT_SIZE goes as Base64 pieces
// {cmd, seq, ts, frags, subseq, data}.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.ToIntFunction;

public class ChatServer {

    public static final String PREFIX = "^-!";

    /** The service nicks: channel services (tribune) and the public chat history. */
    public static final String CHANNEL_SERVICES = "css";

    public static final String CHAT_SERVICES = "ppcs";

    private static final int FRAGMENT_SIZE = 1000;

    private static final char CTCP = 1;

    /** A chat text starts with this, its sequence number and a space. */
    private static final char CHAT = 5;

    private static final String USER_CHANNEL_SUFFIX = "-p";

    private static final String CALL_CHANNEL_SUFFIX = "-c";

    /** Modes that take a value when set, and those that also take one when removed. */
    private static final String VALUE_ON_SET = "ovwbkfuC";

    private static final String VALUE_ON_REMOVE = "ovwb";

    private static final int HISTORY_MAX = 200;

    private static final int HISTORY_PAGE = 20;

    /** The enter results: in, already in, wrong key, banned, no channel name. */
    public static final int ENTER_OK = 0;

    public static final int ENTER_ALREADY_IN = 100;

    public static final int ENTER_BAD_KEY = 2;

    public static final int ENTER_BANNED = 3;

    public static final int ENTER_INVALID = 1;

    /** Where a user's control texts go. It is called with the server's lock held: it must not block. */
    public interface Connection {
        void deliver(String controlText);

        /** The server dropped the user (see drop). */
        default void lost() {
        }
    }

    private static final ChatServer INSTANCE = new ChatServer();

    /** Users by lower-case nick; channels by lower-case name. */
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private final Map<String, Channel> channels = new LinkedHashMap<>();

    /** The members' lower-case nicks of each group, by group id (the services server's groups). */
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();

    /** The nick that signed in with each password, by UPPERHEX(SHA1(password)), as the quiz token carries it. */
    private final Map<String, String> nicksByPasswordHash = new LinkedHashMap<>();

    /** The banner of each channel (lower-case name), as its BANNER command carries it, and its welcome message. */
    private final Map<String, String> banners = new LinkedHashMap<>();

    private final Map<String, String> welcomes = new LinkedHashMap<>();

    /** The users (lower-case nicks) with the right to open glass sessions, told at sign-in. */
    private final Set<String> glassUsers = new LinkedHashSet<>();

    /** Ends the tribune turns. */
    private final Timer timer = new Timer("ChatServer", true);

    private long nextUid = 1;

    private long nextMessageId = 1;

    public static ChatServer get() {
        return INSTANCE;
    }

    /** Drops every user and channel. */
    public synchronized void reset() {
        sessions.clear();
        channels.clear();
        groups.clear();
        nicksByPasswordHash.clear();
        banners.clear();
        welcomes.clear();
        glassUsers.clear();
    }

    /** Gives a user the right to open glass sessions. */
    public synchronized void grantGlass(String nick) {
        glassUsers.add(key(nick));
    }

    /** Sets a group's members: a text to the group's id goes to each of them. */
    public synchronized void setGroup(String id, List<String> nicks) {
        Set<String> members = new LinkedHashSet<>();
        for (String nick : nicks) {
            members.add(key(nick));
        }
        groups.put(id, members);
    }

    /**
     * Signs a user in: srv_user_signedin, or srv_user_autherror (and null) for an empty nick or
     * password. The same nick signed in elsewhere is dropped first, as if it had quit.
     */
    public synchronized Session connect(String nick, String password, Connection connection) {
        if (isEmpty(nick) || isEmpty(password)) {
            Session refused = new Session(nick == null ? "" : nick, connection, 0);
            refused.send("srv_user_autherror", Json.object("nick", nick));
            return null;
        }
        Session old = sessions.get(key(nick));
        if (old != null) {
            old.quit();
        }
        Session session = new Session(nick, connection, nextUid++);
        sessions.put(key(nick), session);
        nicksByPasswordHash.put(sha1Hex(password), nick);
        session.send("srv_user_signedin", Json.object("nick", nick, "uid", session.uid,
                "ts", System.currentTimeMillis(), "role", "user", "glass", glassUsers.contains(key(nick))));
        return session;
    }

    /** Turns a channel's tribune (speaking turns of the given seconds) on, or off with 0. */
    public synchronized void setTribune(String channel, int seconds) {
        Channel ch = channel == null ? null : channels.get(key(channel));
        if (ch != null) {
            ch.tribune = seconds > 0;
            ch.tribuneSeconds = Math.max(0, seconds);
        }
    }

    /** The notice that greets whoever enters the channel (none when empty). */
    public synchronized void setWelcomeMessage(String channel, String message) {
        welcomes.put(key(channel), message);
    }

    /**
     * Sets a channel's banner (the JSON of its BANNER command), or removes it with null: everyone
     * in the channel gets it from the channel services.
     */
    public synchronized void setBanner(String channel, String bannerJson) {
        if (bannerJson == null) {
            banners.remove(key(channel));
            return;
        }
        banners.put(key(channel), bannerJson);
        sendChannelCtcp(CHANNEL_SERVICES, channel, "BANNER " + bannerJson);
    }

    /** The nick that signed in with the password whose UPPERHEX(SHA1) this is, or null. */
    public synchronized String nickForPasswordHash(String sha1Hex) {
        return sha1Hex == null ? null : nicksByPasswordHash.get(sha1Hex.toUpperCase(Locale.ROOT));
    }

    public synchronized boolean isOnline(String nick) {
        return nick != null && sessions.containsKey(key(nick));
    }

    /** The channel a user is in, or null. */
    public synchronized String channelOf(String nick) {
        Session session = nick == null ? null : sessions.get(key(nick));
        return session == null || session.channel == null ? null : session.channel.name;
    }

    /** The nicks in a channel, in the order they entered. */
    public synchronized List<String> members(String channel) {
        Channel ch = channel == null ? null : channels.get(key(channel));
        List<String> nicks = new ArrayList<>();
        if (ch != null) {
            for (Member m : ch.members.values()) {
                nicks.add(m.nick);
            }
        }
        return nicks;
    }

    /**
     * A CTCP from a service or host nick to everyone in a channel (e.g. the quiz host's
     * "QUIZ QUESTION {...}"); false when the channel does not exist.
     */
    public synchronized boolean sendChannelCtcp(String fromNick, String channel, String command) {
        Channel ch = channel == null ? null : channels.get(key(channel));
        if (ch == null) {
            return false;
        }
        ch.broadcast(fromNick, CTCP + command + CTCP);
        return true;
    }

    /* One signed-in user ------------------------------------------------------------------------*/

    public class Session {
        final String nick;
        final Connection connection;
        final long uid;
        private int seq;
        private Channel channel;
        private boolean gone;

        Session(String nick, Connection connection, long uid) {
            this.nick = nick;
            this.connection = connection;
            this.uid = uid;
        }

        public String getNick() {
            return nick;
        }

        /** Enters a channel (leaving the one the user is in), making it when it does not exist. */
        public void enterChannel(String name, String key) {
            synchronized (ChatServer.this) {
                if (gone) {
                    return;
                }
                if (isEmpty(name)) {
                    sendEnter(name, ENTER_INVALID, 0);
                    return;
                }
                if (channel != null && channel.name.equalsIgnoreCase(name)) {
                    sendEnter(channel.name, ENTER_ALREADY_IN, channel.txCount());
                    return;
                }
                Channel ch = channels.get(key(name));
                boolean created = ch == null;
                if (created) {
                    ch = new Channel(name);
                }
                boolean owner = nick.equalsIgnoreCase(ch.owner);
                if (!owner && ch.bans.contains(key(nick))) {
                    sendEnter(ch.name, ENTER_BANNED, 0);
                    return;
                }
                String channelKey = ch.modes.get('k');
                if (!owner && channelKey != null && !channelKey.equals(key)) {
                    sendEnter(ch.name, ENTER_BAD_KEY, 0);
                    return;
                }
                if (channel != null) {
                    leave("part");
                }
                if (created) {
                    channels.put(key(name), ch);
                }
                List<Map<String, Object>> changes = new ArrayList<>();
                if (owner || (ch.owner == null && ch.members.isEmpty())) {
                    ch.ops.add(key(nick));
                    changes.add(change('o', true, nick));
                }
                ch.members.put(key(nick), new Member(nick));
                channel = ch;

                sendEnter(ch.name, ENTER_OK, ch.txCount());
                send("srv_channel_modes", Json.object("channel", ch.name, "full", true, "modes", ch.fullModes()));
                send("srv_channel_topic", Json.object("channel", ch.name, "topic", ch.topic));
                if (ch.showsUsers(this)) {
                    send("srv_userlist", Json.object("channel", ch.name, "users", ch.userList(true)));
                }
                send("srv_mediastate", Json.object("channel", ch.name, "users", ch.mediaList()));
                String welcome = welcomes.get(key(ch.name));
                if (welcome != null && !welcome.isEmpty()) {
                    Map<String, Object> notice = message(CHANNEL_SERVICES, ch.name, welcome, true);
                    notice.put("notice", true);
                    send("srv_privmsg", notice);
                }
                if (banners.containsKey(key(ch.name))) {
                    send("srv_privmsg", message(CHANNEL_SERVICES, ch.name, CTCP + "BANNER " + banners.get(key(ch.name)) + CTCP, true));
                }
                for (Member m : ch.others(nick)) {
                    Session s = sessions.get(key(m.nick));
                    if (s != null) {
                        s.send("srv_user_join", Json.object("channel", ch.name, "nick", nick));
                        if (!changes.isEmpty()) {
                            s.send("srv_channel_modes", Json.object("channel", ch.name, "full", false,
                                    "by", nick, "modes", changes));
                        }
                    }
                }
            }
        }

        public void leaveChannel() {
            synchronized (ChatServer.this) {
                leave("part");
            }
        }

        /** The owner or an operator closes a channel: everyone else is put out, then the closer leaves. */
        public boolean closeChannel(String name) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? null : channels.get(key(name));
                if (ch == null || !ch.isOperator(nick)) {
                    return false;
                }
                for (Member m : ch.others(nick)) {
                    Session s = sessions.get(key(m.nick));
                    ch.members.remove(key(m.nick));
                    ch.dropUserModes(m.nick);
                    if (s != null) {
                        s.channel = null;
                        s.send("srv_kicked", Json.object("channel", ch.name, "by", nick));
                    }
                }
                if (channel == ch) {
                    leave("part");
                }
                channels.remove(key(ch.name));
                return true;
            }
        }

        /** The user list: all users where the channel shows it (or to its operators), else its operators. */
        public void userList(String name) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? channel : channels.get(key(name));
                if (ch == null) {
                    return;
                }
                send("srv_userlist", Json.object("channel", ch.name, "users", ch.userList(ch.showsUsers(this))));
            }
        }

        public void channelModes() {
            synchronized (ChatServer.this) {
                if (channel != null) {
                    send("srv_channel_modes", Json.object("channel", channel.name, "full", true,
                            "modes", channel.fullModes()));
                }
            }
        }

        /**
         * The users in a channel; for a user's channel also its owner's followers (kept by the
         * services server), told as the likes service's "CHLIKES <channel> <likes> <dislikes>
         * <followers>" (no likes are kept here).
         */
        public void channelInfo(String name) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? null : channels.get(key(name));
                int followers = ch == null || ch.owner == null || ch.isCall() ? 0 : followerCount.applyAsInt(ch.owner);
                send("srv_ch_info", Json.object("channel", name, "followers", followers,
                        "users", ch == null ? 0 : ch.members.size()));
                if (ch != null && ch.owner != null && !ch.isCall()) {
                    send("srv_privmsg", message(LIKES_SERVICE, nick,
                            CTCP + "CHLIKES " + ch.name + " 0 0 " + followers + CTCP, false));
                }
            }
        }

        public void banList(String name) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? null : channels.get(key(name));
                List<String> bans = new ArrayList<>();
                if (ch != null) {
                    for (String ban : ch.bans) {
                        bans.add(ch.banNames.get(ban));
                    }
                }
                send("srv_ch_ban_list", Json.object("channel", name, "users", bans));
            }
        }

        /** The owner or an operator puts a user out of the channel; the owner cannot be put out. */
        public boolean kick(String name, String target) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? null : channels.get(key(name));
                if (ch == null || target == null || !ch.isOperator(nick) || target.equalsIgnoreCase(ch.owner)) {
                    return false;
                }
                Member m = ch.members.remove(key(target));
                if (m == null) {
                    return false;
                }
                ch.dropUserModes(target);
                Session s = sessions.get(key(target));
                if (s != null) {
                    s.channel = null;
                    s.send("srv_kicked", Json.object("channel", ch.name, "by", nick));
                }
                ch.broadcastEvent("srv_user_leave", Json.object("channel", ch.name, "nick", m.nick, "reason", "kick"));
                if (m.tx) {
                    ch.broadcastEvent("srv_mediastate", Json.object("channel", ch.name, "users", ch.mediaList()));
                }
                return true;
            }
        }

        /**
         * Sets and removes modes, IRC style: modes "+sk-v" with values "key nick", one value per
         * mode that takes one. Only the owner and operators may; everyone in the channel is told.
         */
        public boolean setModes(String name, String modes, String values) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? null : channels.get(key(name));
                if (ch == null || modes == null || !ch.isOperator(nick)) {
                    return false;
                }
                String[] args = values == null || values.trim().isEmpty() ? new String[0] : values.trim().split("\\s+");
                int next = 0;
                boolean add = true;
                List<Map<String, Object>> changes = new ArrayList<>();
                for (char c : modes.toCharArray()) {
                    if (c == '+' || c == '-') {
                        add = c == '+';
                        continue;
                    }
                    String value = null;
                    if ((add ? VALUE_ON_SET : VALUE_ON_REMOVE).indexOf(c) >= 0) {
                        if (next >= args.length) {
                            continue;
                        }
                        value = args[next++];
                    }
                    if (ch.apply(c, add, value)) {
                        changes.add(change(c, add, value));
                    }
                }
                if (!changes.isEmpty()) {
                    ch.broadcastEvent("srv_channel_modes", Json.object("channel", ch.name, "full", false,
                            "by", nick, "modes", changes));
                    for (Map<String, Object> change : changes) {
                        if ("v".equals(change.get("mode")) && Boolean.TRUE.equals(change.get("add"))) {
                            ch.switchReceiversTo((String) change.get("value"));
                        }
                    }
                }
                return true;
            }
        }

        public boolean setTopic(String name, String topic) {
            synchronized (ChatServer.this) {
                Channel ch = name == null ? null : channels.get(key(name));
                if (ch == null || !ch.isOperator(nick)) {
                    return false;
                }
                ch.topic = topic == null ? "" : topic;
                ch.broadcastEvent("srv_channel_topic", Json.object("channel", ch.name, "topic", ch.topic, "by", nick));
                return true;
            }
        }

        /** A text to the user's channel; in a moderated one only operators, voiced and transmitting users speak. */
        public boolean publicMessage(String text) {
            synchronized (ChatServer.this) {
                if (channel == null || text == null) {
                    return false;
                }
                return channel.say(this, text);
            }
        }

        /**
         * A text to a user, echoed back to the sender (a CTCP command is not); to a service nick;
         * to a channel the sender is in; or to the members of a group the sender is in. A chat text
         * to a user who is not signed in is answered with "PRIVMSGERROR <seq>" from that user.
         */
        public boolean privateMessage(String target, String text) {
            synchronized (ChatServer.this) {
                if (isEmpty(target) || isEmpty(text)) {
                    return false;
                }
                if (target.equalsIgnoreCase(CHANNEL_SERVICES) || target.equalsIgnoreCase(CHAT_SERVICES)) {
                    service(target, text);
                    return true;
                }
                Channel ch = channels.get(key(target));
                if (ch != null && ch.members.containsKey(key(nick))) {
                    return ch.say(this, text);
                }
                Set<String> group = groups.get(target);
                if (group != null && group.contains(key(nick))) {
                    // to every member signed in, with the group's id as its target
                    Map<String, Object> msg = message(nick, target, text, false);
                    for (String member : group) {
                        Session to = sessions.get(member);
                        if (to != null && (to != this || text.charAt(0) != CTCP)) {
                            to.send("srv_privmsg", msg);
                        }
                    }
                    return true;
                }
                Session to = sessions.get(key(target));
                if (to == null) {
                    long seq = chatSeq(text);
                    if (seq > 0) {
                        send("srv_privmsg", message(target, nick, CTCP + "PRIVMSGERROR " + seq + CTCP, false));
                    }
                    return true;
                }
                Map<String, Object> msg = message(nick, to.nick, text, false);
                to.send("srv_privmsg", msg);
                // a text is echoed back to confirm it; a command is not
                if (to != this && text.charAt(0) != CTCP) {
                    send("srv_privmsg", msg);
                }
                return true;
            }
        }

        /** Raises or lowers the hand: the owner and operators get MEDIAVOICEREQUEST or MEDIAVOICECANCEL. */
        public void raiseHand(boolean raised) {
            synchronized (ChatServer.this) {
                if (channel == null) {
                    return;
                }
                Member me = channel.members.get(key(nick));
                if (me == null || me.hand == raised) {
                    return;
                }
                me.hand = raised;
                String command = CTCP + (raised ? "MEDIAVOICEREQUEST" : "MEDIAVOICECANCEL") + CTCP;
                for (Member m : channel.others(nick)) {
                    Session s = sessions.get(key(m.nick));
                    if (s != null && channel.isOperator(m.nick)) {
                        s.send("srv_privmsg", message(nick, s.nick, command, false));
                    }
                }
            }
        }

        /**
         * Lets a user transmit, or stops it when audio and video are both false. The owner and
         * operators may do it for anyone; a user may start alone where self voice (f) or auto
         * voice (A) is on, and may always stop.
         */
        public boolean transmission(String target, boolean audio, boolean video) {
            synchronized (ChatServer.this) {
                if (channel == null || target == null) {
                    return false;
                }
                Member m = channel.members.get(key(target));
                if (m == null) {
                    return false;
                }
                boolean start = audio || video;
                boolean self = target.equalsIgnoreCase(nick);
                boolean allowed = channel.isOperator(nick)
                        || (self && (!start || channel.modes.containsKey('f') || channel.modes.containsKey('A')));
                if (!allowed) {
                    return false;
                }
                boolean started = start && !m.tx;
                channel.setTx(m, start, audio, video);
                if (started) {
                    channel.startTurn(m);
                }
                if (start && channel.voices.contains(key(target))) {
                    channel.switchReceiversTo(target);
                }
                return true;
            }
        }

        /**
         * The user, transmitting, offers a file to everyone else in the channel, who fetch path by
         * FTP from serverIp:ftpPort as ftpUser; false when the user is not transmitting.
         */
        public boolean offerFile(String path, String serverIp, int ftpPort, String ftpUser) {
            synchronized (ChatServer.this) {
                Member me = channel == null ? null : channel.members.get(key(nick));
                if (me == null || !me.tx) {
                    return false;
                }
                channel.fileSender = nick;
                for (Member m : channel.others(nick)) {
                    Session s = sessions.get(key(m.nick));
                    if (s != null) {
                        s.send("srv_ftp_session_start", Json.object("media_id", me.mediaId, "server_ip", serverIp,
                                "username", nick, "file_path", path, "overwrite", false,
                                "ftp_username", ftpUser, "ftp_port", ftpPort));
                    }
                }
                return true;
            }
        }

        /** A receiver asks the file's sender for bytes offset..offset+limit-1 again: "FTPPKTS <offset> <limit>". */
        public boolean filePackets(int dataPort, int offset, int limit) {
            synchronized (ChatServer.this) {
                Session sender = channel == null || channel.fileSender == null ? null : sessions.get(key(channel.fileSender));
                if (sender == null) {
                    return false;
                }
                sender.send("srv_privmsg", message(nick, sender.nick, CTCP + "FTPPKTS " + offset + " " + limit + CTCP, false));
                return true;
            }
        }

        public void mediaState() {
            synchronized (ChatServer.this) {
                if (channel != null) {
                    send("srv_mediastate", Json.object("channel", channel.name, "users", channel.mediaList()));
                }
            }
        }

        /** Which of the nicks are signed in. */
        public void checkOnline(String[] nicks) {
            synchronized (ChatServer.this) {
                List<String> online = new ArrayList<>();
                if (nicks != null) {
                    for (String n : nicks) {
                        if (n != null && sessions.containsKey(key(n))) {
                            online.add(n);
                        }
                    }
                }
                send("srv_notify_online_users", Json.object("users", online));
            }
        }

        /** Signs out: leaves the channel and is forgotten. */
        public void disconnect() {
            synchronized (ChatServer.this) {
                quit();
            }
        }

        private void quit() {
            if (gone) {
                return;
            }
            leave("part");
            gone = true;
            if (sessions.get(key(nick)) == this) {
                sessions.remove(key(nick));
            }
        }

        private void leave(String reason) {
            Channel ch = channel;
            if (ch == null) {
                return;
            }
            channel = null;
            Member m = ch.members.remove(key(nick));
            ch.dropUserModes(nick);
            if (ch.members.isEmpty() && !ch.modes.containsKey('P')) {
                channels.remove(key(ch.name));
                return;
            }
            ch.broadcastEvent("srv_user_leave", Json.object("channel", ch.name, "nick", nick, "reason", reason));
            if (m != null && m.tx) {
                ch.broadcastEvent("srv_mediastate", Json.object("channel", ch.name, "users", ch.mediaList()));
            }
        }

        /** The services' commands, sent as CTCP texts. */
        private void service(String service, String text) {
            String command = text.length() > 1 && text.charAt(0) == CTCP
                    ? text.substring(1, text.charAt(text.length() - 1) == CTCP ? text.length() - 1 : text.length())
                    : text;
            String[] args = command.trim().split("\\s+");
            if (service.equalsIgnoreCase(CHANNEL_SERVICES) && args[0].equalsIgnoreCase("TRIBUNE_STATUS")) {
                Channel ch = args.length > 1 ? channels.get(key(args[1])) : channel;
                if (ch != null) {
                    send("srv_privmsg", message(CHANNEL_SERVICES, nick, ch.tribuneStatus(), false));
                }
            } else if (service.equalsIgnoreCase(CHANNEL_SERVICES) && args[0].equalsIgnoreCase("TRIBUNE_SET") && args.length > 3) {
                // TRIBUNE_SET <channel> <1|0> <seconds>: an operator's change, told to everyone in it
                Channel ch = channels.get(key(args[1]));
                if (ch != null && ch.isOperator(nick)) {
                    ch.tribune = parseInt(args[2]) == 1;
                    ch.tribuneSeconds = Math.max(0, parseInt(args[3]));
                    for (Member m : ch.members.values()) {
                        Session s = sessions.get(key(m.nick));
                        if (s != null) {
                            s.send("srv_privmsg", message(CHANNEL_SERVICES, s.nick, ch.tribuneStatus(), false));
                        }
                    }
                }
            } else if (service.equalsIgnoreCase(CHAT_SERVICES) && args[0].equalsIgnoreCase("GETMESSAGES") && args.length > 1) {
                Channel ch = channels.get(key(args[1]));
                int offset = args.length > 2 ? parseInt(args[2]) : 0;
                int left = 0;
                if (ch != null && ch.members.containsKey(key(nick))) {
                    int end = Math.max(0, ch.history.size() - offset);
                    int start = Math.max(0, end - HISTORY_PAGE);
                    for (Map<String, Object> old : new ArrayList<>(ch.history.subList(start, end))) {
                        Map<String, Object> msg = new LinkedHashMap<>(old);
                        msg.put("history", true);
                        send("srv_privmsg", msg);
                    }
                    left = start;
                }
                send("srv_privmsg", message(CHAT_SERVICES, nick, CTCP + "GETMESSAGES " + left + CTCP, false));
            }
        }

        private void sendEnter(String name, int result, int txState) {
            send("srv_enter_channel", Json.object("channel", name, "result", result, "tx_state", txState,
                    "multicast", false));
        }

        /** One control message to this user, in fragments when its data is long. */
        void send(String cmd, Object data) {
            String json = Json.write(data);
            int s = ++seq;
            long ts = System.currentTimeMillis();
            if (json.length() <= FRAGMENT_SIZE) {
                connection.deliver(PREFIX + Json.write(Json.object("cmd", cmd, "seq", s, "ts", ts, "frags", 1, "data", data)));
                return;
            }
            String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
            int frags = (encoded.length() + FRAGMENT_SIZE - 1) / FRAGMENT_SIZE;
            for (int i = 0; i < frags; i++) {
                String piece = encoded.substring(i * FRAGMENT_SIZE, Math.min(encoded.length(), (i + 1) * FRAGMENT_SIZE));
                connection.deliver(PREFIX + Json.write(Json.object("cmd", cmd, "seq", s, "ts", ts, "frags", frags,
                        "subseq", i + 1, "data", piece)));
            }
        }
    }

    /* Channels -----------------------------------------------------------------------------------*/

    private static class Member {
        final String nick;
        boolean tx;
        boolean audio;
        boolean video;
        boolean hand;
        int mediaId;
        /** Counts the tribune turns, so that an old turn's end does not stop a new one. */
        int turn;

        Member(String nick) {
            this.nick = nick;
        }
    }

    private class Channel {
        final String name;
        /** The nick whose channel or call this is (name minus "-p" or "-c"), or null. */
        String owner;
        String topic = "";
        /** Flag modes, with their value where they take one (k key, f seconds, u limit, C timer). */
        final Map<Character, String> modes = new LinkedHashMap<>();
        final Set<String> ops = new LinkedHashSet<>();
        final Set<String> voices = new LinkedHashSet<>();
        final Set<String> bans = new LinkedHashSet<>();
        final Map<String, String> banNames = new LinkedHashMap<>();
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        int nextMediaId = 1;
        boolean tribune;
        int tribuneSeconds;
        /** The transmitting user who offered the file being sent, or null. */
        String fileSender;

        Channel(String name) {
            this.name = name;
            String lower = key(name);
            if (lower.endsWith(USER_CHANNEL_SUFFIX) || lower.endsWith(CALL_CHANNEL_SUFFIX)) {
                owner = name.substring(0, name.length() - 2);
            }
            // A new channel lists its users and keeps its chat history.
            modes.put('U', null);
            modes.put('G', null);
        }

        String tribuneStatus() {
            return CTCP + "TRIBUNE_STATUS " + (tribune ? 1 : 0) + " " + tribuneSeconds + CTCP;
        }

        /** With the tribune on, a user (not an operator) who starts transmitting gets a timed turn. */
        void startTurn(final Member m) {
            if (!tribune || tribuneSeconds <= 0 || isOperator(m.nick)) {
                return;
            }
            Session s = sessions.get(key(m.nick));
            if (s != null) {
                s.send("srv_privmsg", message(CHANNEL_SERVICES, s.nick, CTCP + "TRIBUNE_PLAY " + tribuneSeconds * 1000 + CTCP, false));
            }
            final int turn = ++m.turn;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (ChatServer.this) {
                        if (m.turn == turn && m.tx && members.get(key(m.nick)) == m) {
                            setTx(m, false, false, false);
                        }
                    }
                }
            }, tribuneSeconds * 1000L);
        }

        /** Starts or stops a member's transmission, telling the member and the channel. */
        void setTx(Member m, boolean start, boolean audio, boolean video) {
            m.tx = start;
            m.audio = audio;
            m.video = video;
            if (start && m.mediaId == 0) {
                m.mediaId = nextMediaId++;
            } else if (!start) {
                m.mediaId = 0;
            }
            if (start) {
                m.hand = false;
            }
            Session s = sessions.get(key(m.nick));
            if (s != null) {
                s.send("srv_tx_state", Json.object("channel", name, "tx", start, "voice", voices.contains(key(m.nick))));
            }
            broadcastEvent("srv_mediastate", Json.object("channel", name, "users", mediaList()));
        }

        boolean isOperator(String nick) {
            return nick != null && (nick.equalsIgnoreCase(owner) || ops.contains(key(nick)));
        }

        /** A user who leaves loses the voice and (but for the owner) the operator mode. */
        void dropUserModes(String nick) {
            voices.remove(key(nick));
            if (!nick.equalsIgnoreCase(owner)) {
                ops.remove(key(nick));
            }
        }

        boolean isCall() {
            return key(name).endsWith(CALL_CHANNEL_SUFFIX);
        }

        boolean showsUsers(Session session) {
            return modes.containsKey('U') || isCall() || isOperator(session.nick);
        }

        int txCount() {
            int count = 0;
            for (Member m : members.values()) {
                if (m.tx) {
                    count++;
                }
            }
            return count;
        }

        List<Member> others(String nick) {
            List<Member> list = new ArrayList<>();
            for (Member m : members.values()) {
                if (!m.nick.equalsIgnoreCase(nick)) {
                    list.add(m);
                }
            }
            return list;
        }

        /** Applies one mode change; false when it changes nothing or is not allowed. */
        boolean apply(char mode, boolean add, String value) {
            switch (mode) {
                case 'o':
                    return add ? ops.add(key(value)) : !value.equalsIgnoreCase(owner) && ops.remove(key(value));
                case 'v':
                    return add ? voices.add(key(value)) : voices.remove(key(value));
                case 'w':
                    if (add) {
                        owner = value;
                        return true;
                    }
                    if (value.equalsIgnoreCase(owner)) {
                        owner = null;
                        return true;
                    }
                    return false;
                case 'b':
                    String banned = value.contains("!") ? value.substring(0, value.indexOf('!')) : value;
                    if (add) {
                        banNames.put(key(banned), banned);
                        return bans.add(key(banned));
                    }
                    banNames.remove(key(banned));
                    return bans.remove(key(banned));
                default:
                    if (add) {
                        if (modes.containsKey(mode) && equal(modes.get(mode), value)) {
                            return false;
                        }
                        modes.put(mode, value);
                        return true;
                    }
                    if (!modes.containsKey(mode)) {
                        return false;
                    }
                    modes.remove(mode);
                    return true;
            }
        }

        List<Map<String, Object>> fullModes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Character, String> e : modes.entrySet()) {
                list.add(change(e.getKey(), true, e.getValue()));
            }
            if (owner != null) {
                list.add(change('w', true, owner));
            }
            for (String op : ops) {
                list.add(change('o', true, nickOf(op)));
            }
            for (String voice : voices) {
                list.add(change('v', true, nickOf(voice)));
            }
            return list;
        }

        private String nickOf(String lower) {
            Member m = members.get(lower);
            if (m != null) {
                return m.nick;
            }
            return lower.equalsIgnoreCase(owner) ? owner : lower;
        }

        List<Map<String, Object>> userList(boolean all) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Member m : members.values()) {
                if (all || isOperator(m.nick)) {
                    list.add(user(m));
                }
            }
            return list;
        }

        List<Map<String, Object>> mediaList() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Member m : members.values()) {
                if (m.tx) {
                    list.add(user(m));
                }
            }
            return list;
        }

        private Map<String, Object> user(Member m) {
            return Json.object("nick", m.nick, "owner", m.nick.equalsIgnoreCase(owner), "op", isOperator(m.nick),
                    "voice", voices.contains(key(m.nick)), "tx", m.tx, "audio", m.audio, "video", m.video,
                    "media_id", m.mediaId, "app_sharing_id", 0, "hand", m.hand);
        }

        /** Everyone in the channel receives the stream of the user who got the voice. */
        void switchReceiversTo(String nick) {
            Member voiced = nick == null ? null : members.get(key(nick));
            if (voiced == null || !voiced.tx) {
                return;
            }
            for (Member m : others(nick)) {
                Session s = sessions.get(key(m.nick));
                if (s != null) {
                    s.send("srv_mediaidrx", Json.object("channel", name, "media_id", voiced.mediaId));
                }
            }
        }

        boolean say(Session from, String text) {
            Member m = members.get(key(from.nick));
            if (m == null || text.isEmpty()) {
                return false;
            }
            if (modes.containsKey('m') && !isOperator(from.nick) && !voices.contains(key(from.nick)) && !m.tx) {
                long seq = chatSeq(text);
                if (seq > 0) {
                    from.send("srv_privmsg", message(name, from.nick, CTCP + "PRIVMSGERROR " + seq + CTCP, false));
                }
                return false;
            }
            Map<String, Object> msg = broadcast(from.nick, text);
            if (modes.containsKey('G') && text.charAt(0) != CTCP) {
                history.add(msg);
                if (history.size() > HISTORY_MAX) {
                    history.remove(0);
                }
            }
            return true;
        }

        /** A text from a nick to everyone in the channel, the sender included. */
        Map<String, Object> broadcast(String from, String text) {
            Map<String, Object> msg = message(from, name, text, true);
            for (Member m : new ArrayList<>(members.values())) {
                Session s = sessions.get(key(m.nick));
                if (s != null) {
                    s.send("srv_privmsg", msg);
                }
            }
            return msg;
        }

        void broadcastEvent(String cmd, Map<String, Object> data) {
            for (Member m : new ArrayList<>(members.values())) {
                Session s = sessions.get(key(m.nick));
                if (s != null) {
                    s.send(cmd, data);
                }
            }
        }
    }

    /* Helpers -------------------------------------------------------------------------------------*/

    private Map<String, Object> message(String from, String target, String text, boolean toChannel) {
        return Json.object("from", from, "target", target, "channel", toChannel, "text", text,
                "id", nextMessageId++, "ts", System.currentTimeMillis());
    }

    private static Map<String, Object> change(char mode, boolean add, String value) {
        return Json.object("mode", String.valueOf(mode), "add", add, "value", value);
    }

    /** The sequence number of a chat text ("\u0005<seq> <text>"), or 0. */
    private static long chatSeq(String text) {
        if (text.length() < 2 || text.charAt(0) != CHAT) {
            return 0;
        }
        int space = text.indexOf(' ');
        try {
            return Long.parseLong(space < 0 ? text.substring(1) : text.substring(1, space));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The nick that tells a user's channel its likes and followers (CHLIKES). */
    public static final String LIKES_SERVICE = "ACS";

    /** Followers by the nick followed, as the services server counts them. */
    private ToIntFunction<String> followerCount = nick -> 0;

    public synchronized void setFollowerCount(ToIntFunction<String> count) {
        followerCount = count;
    }

    /** Drops a signed-in user, as a lost connection would: it leaves its channel and is told. */
    public synchronized void drop(String nick) {
        Session session = nick == null ? null : sessions.get(key(nick));
        if (session != null) {
            session.quit();
            session.connection.lost();
        }
    }
}
