package tv.ip.myheart;

import java.nio.charset.Charset;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import tv.ip.myheart.core.MyEngine;

/**
 * The engine's control channel: reads the server's control messages that the engine hands over
 * and sends the channel, user and message requests.
 */
public class MyHeartCom {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final MyEngine engine;
    private final RemoteMessageParser parser;
    private volatile RemoteMessage lastMessage;
    /** Messages read and not yet handed to the engine's owner. */
    private final Queue<RemoteMessage> messages = new ConcurrentLinkedQueue<>();

    public MyHeartCom(MyEngine engine) {
        this.engine = engine;
        this.parser = RemoteMessageParser.getInstance().initWithPrefix(RemoteMessageParser.CTRL_MSG_PREFIX);
    }

    /* Received messages ---------------------------------------------------------------------------*/

    /** The last complete message read, whose fields the engine asks for; null before any. */
    public RemoteMessage lastMessageRcv() {
        return lastMessage;
    }

    /** The next message for the owner, or null when none is waiting. */
    public RemoteMessage popMessage() {
        return messages.poll();
    }

    /**
     * Reads the first len bytes of a control text. Returns the message once it is complete (a
     * fragment of a longer one gives null until its last piece), or null for text that is not a
     * control message. A message of a known command is queued for popMessage.
     */
    public synchronized RemoteMessage parseMessage(String msg, int len) {
        if (msg == null) {
            return null;
        }
        byte[] bytes = msg.getBytes(UTF8);
        if (len >= 0 && len < bytes.length) {
            msg = new String(bytes, 0, len, UTF8);
        }
        RemoteMessage message = parser.setMessage(msg.trim());
        if (message != null) {
            lastMessage = message;
            if (message.getSrvType() != RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE) {
                messages.add(message);
            }
        }
        return message;
    }

    /* Requests ------------------------------------------------------------------------------------*/

    public boolean requestEnterChannel(String channel, String password, String nickname) {
        return engine.requestEnterChannel(channel, password, nickname);
    }

    public boolean requestLeaveChannel() {
        return engine.requestLeaveChannel();
    }

    public boolean requestCloseChannel(String channel, int timeoutSeconds) {
        return engine.requestCloseChannel(channel, String.valueOf(timeoutSeconds));
    }

    public boolean requestUserList(String channel) {
        return engine.requestUserList(channel);
    }

    public boolean requestChannelModes() {
        return engine.requestChannelModes();
    }

    public boolean requestChannelInfo(String channel) {
        return engine.requestChannelInfo(channel);
    }

    public boolean requestChannelBanList(String channel) {
        return engine.requestChannelBanList(channel);
    }

    public boolean requestKick(String channel, String nick) {
        return engine.requestKick(channel, nick);
    }

    /** Sets or removes modes, e.g. ("+sk", "key") or ("-v", "nick"): one value per mode that takes one. */
    public boolean requestSetChannelMode(String channel, String modes, String values) {
        return engine.requestSetChannelMode(channel, modes, values);
    }

    public boolean requestSetChannelTopic(String channel, String topic) {
        return engine.requestSetChannelTopic(channel, topic);
    }

    public boolean requestMediaState() {
        return engine.requestMediaState();
    }

    public boolean requestRaiseHand(boolean raised) {
        return engine.requestRaiseHand(raised);
    }

    /** Lets nick transmit (audio, video), or stops it when both are false. */
    public boolean requestTransmissionWithTarget(String nick, boolean audio, boolean video) {
        return engine.requestTransmissionWithTarget(nick, audio, video);
    }

    public boolean requestCheckOnlineUsers(String[] nicks) {
        return engine.requestCheckOnlineUsers(nicks);
    }

    /**
     * Asks the sender of a file for the packets rangeFrom..rangeTo (both included) again, on the
     * transfer that dataPort identifies.
     */
    public boolean requestFileTransferPkts(int rangeFrom, int rangeTo, int dataPort) {
        return engine.requestFileTransferPkts(dataPort, rangeFrom, rangeTo - rangeFrom + 1);
    }

    /** A text to the channel the engine is in. */
    public boolean sendPublicMessage(String text) {
        byte[] buffer = text.getBytes(UTF8);
        return engine.sendPublicMessage(buffer, buffer.length);
    }

    /** A text to a user (or to a channel, by its name). */
    public boolean sendPrivateMessage(String target, String text) {
        byte[] buffer = text.getBytes(UTF8);
        return engine.sendPrivateMessage(buffer, target, buffer.length);
    }
}
