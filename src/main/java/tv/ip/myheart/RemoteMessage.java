/*
 * Holds one signaling message: a command, sequence, timestamp and a JSON data object, with typed
 * lookups into that data. It serializes the message for sending as one or more JSON envelopes
 * whose data field carries Base64 text of the data object. getSrvType maps the command string to a
 * server message type, whose ordinal the engine returns from its parse callback. Only toJson,
 * getMsg and getSrvType do more than store or read fields.
 */
package tv.ip.myheart;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the low level abstraction of a message
 */
public class RemoteMessage {

    /**
     * Fills the cmd field of every outgoing fragment and decides the type returned by getSrvType.
     */
    private String cmd;
    /**
     * getMsg prepends this only when useprefix is true, and toJson never passes true.
     */
    private String prefix;
    private int seq;
    private long timestamp;
    private JSONObject data;
    /**
     * Only stored and returned; toJson does not serialize it.
     */
    private JSONArray dataArray;

    // parser fields
    private RemoteMessageParams.SipMessageType type;

    /**
     * @param name the field to check the existance
     * @return true if the filed exist
     */
    public boolean paramExist(String name) {
        // Returns false when no data object is set. It checks key presence only, so a key holding
        // JSON null still counts as existing.
        boolean exist = false;
        if (data != null) {
        	exist = this.data.has(name);
        }
        return exist;
    }

    /**
     * This will return the parameter only if found in the data section
     *
     * @param name name of the parameter
     * @return the value of the parameter if found
     */
    public boolean getParamBoolean(String name) throws JSONException {
        // Returns false only when there is no data. With data, a missing key or a value that is
        // neither boolean nor a true/false string throws JSONException, so false never proves
        // absence.
        boolean val = false;
        if (data != null) {
            val = data.getBoolean(name);
        }
        return val;
    }

    /**
     * This will return the parameter only if found in the data section
     *
     * @param name name of the parameter
     * @return the value of the parameter if found
     */
    public String getParamString(String name) throws JSONException {
        // null means no data object. With data, a missing key throws, and org.json returns
        // non-string values in their text form.
        String val = null;
        if (data != null) {
            val = data.getString(name);
        }
        return val;
    }

    /**
     * This will return the parameter only if found in the data section
     *
     * @param name name of the parameter
     * @return the value of the parameter if found
     */
    public int getParamNumber(String name) throws JSONException {
        // Returns 0 only when there is no data. With data, org.json converts numbers to int, so
        // 2.9 reads as 2, and missing or non-numeric keys throw.
        int val = 0;
        if (data != null) {
            val = data.getInt(name);
        }
        return val;
    }

    /**
     * This will return the parameter only if found in the data section
     *
     * @param name name of the parameter
     * @return the value of the parameter if found
     */
    public double getParamDouble(String name) throws JSONException {
        // Returns 0 when there is no data, whereas the engine's double lookup reports absence as
        // NaN.
        double val = 0;
        if (data != null) {
            val = data.getDouble(name);
        }
        return val;
    }

    /**
     * This will return the array parameter only if found in the remote message
     *
     * @return the array of jsonObject
     */
    public JSONArray getDataArray() {
        return dataArray;
    }

    /**
     * This will output this object as json fragments carrying the Base64 encoded data
     *
     * @param fragSize fragment size for chunk messages
     * @return a list of json fragments to send
     */
    public List<JSONObject> toJson(int fragSize) throws JSONException{

        List<JSONObject> list;
        JSONObject json_remote_msg;

        // data must be set, because getMsg calls toString on it and a null data object throws
        // NullPointerException before any fragment is built. NO_WRAP keeps the Base64 text on one
        // line, so it can be sliced at any index.
        String serialized = Base64.encodeToString(getMsg(this.data, false).getBytes(),
                Base64.NO_WRAP | Base64.NO_CLOSE);

        list = new ArrayList<JSONObject>();

        int limit, alloc, msg_sz, remaining;
        long num_fragments = 1;

        msg_sz = serialized.length();
        remaining = msg_sz;
        // fragSize must be positive, since it divides msg_sz. For 2500 characters with fragSize
        // 1000, the code counts 2 whole fragments plus 1 for the remainder, so 3 fragments with
        // limit 1000. A message shorter than or exactly equal to fragSize gives a single fragment.
        if (msg_sz >= fragSize) {
            num_fragments = msg_sz / fragSize;
            if ((msg_sz % fragSize) != 0) {
                num_fragments++;
            }
            limit = fragSize;
        } else {
            limit = msg_sz;
        }

        // Each fragment repeats cmd, seq, ts and the total count frags.
        for (int i = 0; i < num_fragments; ++i) {

            // prepare the remote json string message
            json_remote_msg = new JSONObject();
            json_remote_msg.put("cmd", cmd);
            json_remote_msg.put("seq", seq);
            json_remote_msg.put("ts", timestamp);
            json_remote_msg.put("frags", num_fragments);

            // calc dim
            if (remaining > limit) {
                alloc = limit;
            } else {
                alloc = remaining;
            }

            // subseq counts from 1 and is present only when the message is split. A single
            // fragment carries the full text and no subseq.
            if (num_fragments > 1) {
                json_remote_msg.put("subseq", i + 1);
                json_remote_msg.put("data", serialized.substring(i*limit, i*limit+alloc));

            } else {
                json_remote_msg.put("data", serialized);
            }
            list.add(json_remote_msg);

            remaining -= alloc;
        }
        return list;
    }

    private String getMsg(JSONObject tags, boolean useprefix) {

        // tags.toString gives compact JSON. With useprefix false the result is just that text;
        // with true, String.format would print a null prefix as the word null.
        String data_tags = tags.toString();

        return String.format("%s%s",
                useprefix ? prefix : "",
                data_tags);

    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setDataArray(JSONArray dataArray) {
        this.dataArray = dataArray;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public RemoteMessageParams.SipMessageType getType() {
        return type;
    }

    public void setType(RemoteMessageParams.SipMessageType type) {
        this.type = type;
    }

    /**
     * Each independent if compares case-insensitively, and the command strings are all distinct,
     * so at most one matches. A null or unrecognized command yields REMOTE_SRV_MESSAGE_NONE.
     * srv_txstats and srv_tx_stats map to different types. The engine reports this enum's ordinal,
     * so reordering RemoteSrvMessageType changes the numbers it returns.
     */
    public RemoteMessageParser.RemoteSrvMessageType getSrvType() {
        RemoteMessageParser.RemoteSrvMessageType retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NONE;
        if (this.cmd != null) {
            if (this.cmd.equalsIgnoreCase("srv_user_signedin"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERSIGNEDIN;
            if (this.cmd.equalsIgnoreCase("srv_user_autherror"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_AUTHERROR;
            if (this.cmd.equalsIgnoreCase("srv_channel_list"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNELLIST;
            if (this.cmd.equalsIgnoreCase("srv_enter_channel"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ENTERCHANNEL;
            if (this.cmd.equalsIgnoreCase("srv_userlist"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLIST;
            if (this.cmd.equalsIgnoreCase("srv_privmsg"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_PRIVMSG;
            if (this.cmd.equalsIgnoreCase("srv_user_join"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERJOIN;
            if (this.cmd.equalsIgnoreCase("srv_user_leave"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERLEAVE;
            if (this.cmd.equalsIgnoreCase("srv_kicked"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_KICKED;
            if (this.cmd.equalsIgnoreCase("srv_mediastate"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIASTATE;
            if (this.cmd.equalsIgnoreCase("srv_mediaidrx"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIAIDRX;
            if (this.cmd.equalsIgnoreCase("srv_txstats"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TXSTATS;
            if (this.cmd.equalsIgnoreCase("srv_channel_modes"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNELMODES;
            if (this.cmd.equalsIgnoreCase("srv_user_modes"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USERMODES;
            if (this.cmd.equalsIgnoreCase("srv_tx_state"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TXSTATE;
            if (this.cmd.equalsIgnoreCase("srv_notify_online_users"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS;
            if (this.cmd.equalsIgnoreCase("srv_user_event"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_USER_EVENT;
            if (this.cmd.equalsIgnoreCase("srv_status"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_STATUS;
            if (this.cmd.equalsIgnoreCase("srv_channel_topic"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNEL_TOPIC;
            if (this.cmd.equalsIgnoreCase("srv_rtp_ports_mapped"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_NOTIFY_RTP_PORTS_MAPPED;
            if (this.cmd.equalsIgnoreCase("srv_rx_quality_avail"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE;
            if (this.cmd.equalsIgnoreCase("srv_cloudstream_ack"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK;
            if (this.cmd.equalsIgnoreCase("srv_ack"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_ACK;
            if (this.cmd.equalsIgnoreCase("srv_ping"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_PING;
            if (this.cmd.equalsIgnoreCase("srv_media_handshake_ack"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_MEDIA_HANDSHAKE_ACK;
            if (this.cmd.equalsIgnoreCase("srv_pkts"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TX_PKTS;
            if (this.cmd.equalsIgnoreCase("srv_tx_stats"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_TX_STATS;
            if (this.cmd.equalsIgnoreCase("srv_lost_pkts"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_LOST_PKTS;
            if (this.cmd.equalsIgnoreCase("srv_media_mute"))
                retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE;
            if (this.cmd.equalsIgnoreCase("srv_ch_ban_list")) retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST;
            if (this.cmd.equalsIgnoreCase("srv_api_level")) retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_APILEVEL;
            if (this.cmd.equalsIgnoreCase("srv_ftp_session_start")) retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_FTP_SESSION_START;
            if (this.cmd.equalsIgnoreCase("srv_ftp_session_stop")) retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_FTP_SESSION_STOP;
            if (this.cmd.equalsIgnoreCase("srv_ch_info")) retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_CHANNEL_INFO;
            if (this.cmd.equalsIgnoreCase("srv_udp_media_port")) retType = RemoteMessageParser.RemoteSrvMessageType.REMOTE_SRV_MESSAGE_UDP_MEDIA_PORT;
        }
        return retType;
    }


}
