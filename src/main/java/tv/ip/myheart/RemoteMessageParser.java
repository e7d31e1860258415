/*
 * Turns prefixed text messages from the server into RemoteMessage objects and reassembles messages
 * split into several fragments. setMessage strips the prefix and reads the envelope fields frags,
 * seq, ts, data and cmd. It then either parses data directly as JSON, or stores it as a fragment
 * until every piece of that seq has arrived, then joins, Base64-decodes and parses the whole.
 * Pending fragments stay in mMsgFrag between calls, so all fragments of one message must reach the
 * same parser object. initWithPrefix has to run before setMessage, because it sets the prefix and
 * creates the fragment map.
 */
package tv.ip.myheart;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageParser {
	
	public static final String CTRL_MSG_PREFIX = "^-!";
	
	// Server -> Client commands
	public static final String REMOTE_CMD_STATUS = "srv_status";
	public static final String REMOTE_CMD_TXSTATE = "srv_tx_state";
	public static final String REMOTE_CMD_CHANNELLIST = "srv_channel_list";
	public static final String REMOTE_CMD_ENTERCHANNEL = "srv_enter_channel";
	public static final String REMOTE_CMD_USERJOIN = "srv_user_join";
	public static final String REMOTE_CMD_USERLEAVE = "srv_user_leave";
	public static final String REMOTE_CMD_MEDIASTATE = "srv_mediastate";
	public static final String REMOTE_CMD_AUTHERROR = "srv_user_autherror";
	public static final String REMOTE_CMD_USERMODES = "srv_user_modes";
	public static final String REMOTE_CMD_RX_QUALITY_AVAILABLE = "srv_rx_quality_avail";
	public static final String REMOTE_CMD_NOTIFY_RTP_PORTS_MAPPED = "srv_rtp_ports_mapped";
	public static final String REMOTE_CMD_NOTIFY_ACK = "srv_ack";
	public static final String REMOTE_CMD_MEDIA_HANDSHAKE_ACK = "srv_media_handshake_ack";
	public static final String REMOTE_CMD_NOTIFY_PING = "srv_ping";
	public static final String REMOTE_CMD_NOTIFY_CLOUDSTREAM_ACK = "srv_cloudstream_ack";
	public static final String REMOTE_CMD_NOTIFY_USER_EVENT = "srv_user_event";
	public static final String REMOTE_CMD_PKTS = "srv_pkts";
	public static final String REMOTE_CMD_TX_STATS = "srv_tx_stats";
	public static final String REMOTE_CMD_SRV_LOST_PKTS = "srv_lost_pkts";
	public static final String REMOTE_CMD_SRV_MEDIA_MUTE = "srv_media_mute";
	public static final String REMOTE_CMD_SRV_APILEVEL = "srv_api_level";
	public static final String REMOTE_CMD_SRV_FTP_SESSION_START = "srv_ftp_session_start";
	public static final String REMOTE_CMD_SRV_FTP_SESSION_STOP = "srv_ftp_session_stop";
	public static final String REMOTE_CMD_SRV_CHANNEL_INFO = "srv_ch_info";
	public static final String REMOTE_CMD_KICKED = "srv_kicked";
	public static final String REMOTE_CMD_SRV_CHANNEL_BAN_LIST = "srv_ch_ban_list";
	public static final String REMOTE_CMD_PRIVMSG = "srv_privmsg";
	public static final String REMOTE_CMD_USERLIST = "srv_userlist";
	public static final String REMOTE_CMD_USERSIGNEDIN = "srv_user_signedin";
	public static final String REMOTE_CMD_TXSTATS = "srv_txstats";
	public static final String REMOTE_CMD_CHANNELMODES = "srv_channel_modes";
	public static final String REMOTE_CMD_NOTIFY_ONLINE_USERS = "srv_notify_online_users";
	public static final String REMOTE_CMD_MEDIAIDRX = "srv_mediaidrx";
	public static final String REMOTE_CMD_CHANNEL_TOPIC = "srv_channel_topic";
	public static final String REMOTE_CMD_SRV_UDP_MEDIA_PORT = "srv_udp_media_port";
	
	/**
	 * Shared parser returned by getInstance; every initWithPrefix call replaces it.
	 */
	private static RemoteMessageParser instance;
	/**
	 * Text a control message must start with; setMessage returns null for anything else.
	 */
	private String mPrefix;
	/**
	 * Pending fragments: the outer key is the seq number as a decimal string, and the inner map
	 * goes from the subseq string to that fragment's data text.
	 */
	private Map<String, Map<String, String>> mMsgFrag;
	private JSONObject mJsonObj;
	
	public enum RemoteSrvMessageType {
		REMOTE_SRV_MESSAGE_NONE,
		REMOTE_SRV_MESSAGE_TXSTATE,
		REMOTE_SRV_MESSAGE_CHANNELLIST,
		REMOTE_SRV_MESSAGE_ENTERCHANNEL,
		REMOTE_SRV_MESSAGE_PRIVMSG,
		REMOTE_SRV_MESSAGE_USERJOIN,
		REMOTE_SRV_MESSAGE_USERLEAVE,		
		REMOTE_SRV_MESSAGE_KICKED,
		REMOTE_SRV_MESSAGE_MEDIASTATE,
		REMOTE_SRV_MESSAGE_MEDIAIDRX,		
		REMOTE_SRV_MESSAGE_USERLIST,
		REMOTE_SRV_MESSAGE_USERSIGNEDIN,
		REMOTE_SRV_MESSAGE_AUTHERROR,
		REMOTE_SRV_MESSAGE_TXSTATS,
		REMOTE_SRV_MESSAGE_CHANNELMODES,
		REMOTE_SRV_MESSAGE_USERMODES,
		REMOTE_SRV_MESSAGE_NOTIFY_ONLINE_USERS,
		REMOTE_SRV_MESSAGE_STATUS,
		REMOTE_SRV_MESSAGE_USER_EVENT,
		REMOTE_SRV_MESSAGE_CHANNEL_TOPIC,
		REMOTE_SRV_MESSAGE_NOTIFY_RTP_PORTS_MAPPED,
		REMOTE_SRV_MESSAGE_RX_QUALITY_AVAILABLE,
		REMOTE_SRV_MESSAGE_CLOUDSTREAM_ACK,
		REMOTE_SRV_MESSAGE_PING,
		REMOTE_SRV_MESSAGE_ACK,
		REMOTE_SRV_MESSAGE_MEDIA_HANDSHAKE_ACK,
		REMOTE_SRV_MESSAGE_TX_PKTS,
		REMOTE_SRV_MESSAGE_TX_STATS,
		REMOTE_SRV_MESSAGE_SRV_LOST_PKTS,
		REMOTE_SRV_MESSAGE_SRV_MEDIA_MUTE,
		REMOTE_SRV_MESSAGE_SRV_CHANNEL_BAN_LIST,
		REMOTE_SRV_MESSAGE_APILEVEL,
		REMOTE_SRV_MESSAGE_FTP_SESSION_START,
		REMOTE_SRV_MESSAGE_FTP_SESSION_STOP,
		REMOTE_SRV_MESSAGE_CHANNEL_INFO,
		REMOTE_SRV_MESSAGE_UDP_MEDIA_PORT,
	}
	
	/**
	 * Lazily creates the shared parser, but a parser made here has a null prefix and fragment map
	 * until initWithPrefix runs.
	 */
	public static RemoteMessageParser getInstance() {
		if(instance == null) {
			instance = new RemoteMessageParser();
		}
		return instance;
	}
	
	/**
	 * Builds a fresh parser, makes it the shared one and returns it, leaving the receiver
	 * unchanged and dropping fragments pending in the previous shared parser, so callers must use
	 * the returned object.
	 */
	public RemoteMessageParser initWithPrefix(String prefix) {
		instance = new RemoteMessageParser();
		instance.mPrefix = prefix;
		instance.reset();
		return instance;
	}	
	
	/**
	 * Returns null instead of throwing when str is not a JSON object, which lets setMessage try
	 * both kinds of parse on the same text.
	 */
	private JSONObject jsonStringToJSONObject(String str) {
		JSONObject json;
		try {
			json = new JSONObject(str);
		} catch (JSONException e) {
			return null;
		}
		return json;
	}
	
	/**
	 * Counterpart for arrays: null for any text that is not a JSON array.
	 */
	private JSONArray jsonStringToJSONArray(String str) {
		JSONArray json;
		try {
			json = new JSONArray(str);
		} catch (JSONException e) {
			return null;
		}
		return json;
	}
	
	/**
	 * Returns a finished RemoteMessage, or null when msg lacks the prefix, the envelope is not
	 * valid JSON, cmd or data is absent, or more fragments of its seq are still awaited.
	 */
	public RemoteMessage setMessage(String msg) {
		
		if(msg.startsWith(mPrefix)) {
			
			JSONObject jsonObj;
			jsonObj = jsonStringToJSONObject(msg.substring(mPrefix.length()));

			if (jsonObj == null) {
				return null;
			}
			
			RemoteMessage rm = null;
			JSONObject obj = null;
			JSONArray arr = null;
			boolean mesgOk = false;
			// get fields for this object
			int frags = 1;
			int seq = 0;
			String cmd = null;
			String commandString = "";
			long ts = 0;
			try {
				// frags defaults to 1 and seq to 0, so an envelope without them counts as a single
				// message; getString throws when data or cmd is absent, which ends in null.
				frags = jsonObj.optInt("frags", 1);
				seq = jsonObj.optInt("seq", 0);
				ts = jsonObj.optLong("ts", 0);
				commandString = jsonObj.getString("data");
				cmd = jsonObj.getString("cmd");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			
			// A single payload is raw JSON text and both parses are tried, so an object payload
			// sets obj and leaves arr null, and an array payload does the reverse.
			if(frags == 1) {
				obj = jsonStringToJSONObject(commandString);
				arr = jsonStringToJSONArray(commandString);
				mesgOk = true;
			} else {
				// SEQ message fragmentation
				
				Map<String, String> msgFrag = null;
				// Fragments of one message share a seq; an unseen seq starts with an empty map.
				if(mMsgFrag.containsKey(Integer.valueOf(seq).toString())) {
					msgFrag = mMsgFrag.get(Integer.valueOf(seq).toString());
				}
				if(msgFrag == null) {
					msgFrag = new HashMap<String, String>();
				}
				// store fragment under its subseq
				try {
					// A fragment without subseq is only logged and not stored, so the size check
					// below does not count it.
					msgFrag.put(Integer.valueOf(jsonObj.getInt("subseq")).toString(), commandString);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// are all fragments arrived?
				if(msgFrag.size() == frags) {
					
					// join fragmented message
					String msgFull = "";
					// Pieces are joined in subseq order 1..frags, whatever order they arrived in;
					// for example, with frags=3 and arrivals 2, 3, 1, the result is
					// data1+data2+data3. If the size matches but a key lies outside that range,
					// such as subseq 0, the loop breaks with mesgOk false and the entry for that
					// seq stays stored.
					for(int i=1; i<=frags; i++) {
						String d = msgFrag.get(String.valueOf(i));
						// test that all messages are arrived
						if(d == null) {
							// at least one fragment is missing
							mesgOk = false;
							break;
						}
						msgFull += d;
						mesgOk = true;
					} // for all fragments
					
					if(mesgOk) {
						// decode full base64 encoded JSON message <msgFull>
						byte buf[] = Base64.decode(msgFull, Base64.DEFAULT);
						
						String outJsonMsg = null;
						try {
							outJsonMsg = new String(buf, "UTF-8");
							
							// The decoded text gets the same object-or-array parse as a single
							// payload.
							arr = jsonStringToJSONArray(outJsonMsg);
							obj = jsonStringToJSONObject(outJsonMsg);
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// reset message array
						mMsgFrag.remove(Integer.valueOf(seq).toString());
					} // mesgOk
				} else {
					// An incomplete set is written back under its seq so the next fragment finds
					// it, and nothing is returned yet.
					if(mMsgFrag.containsKey(Integer.valueOf(seq).toString())) {
						mMsgFrag.remove(Integer.valueOf(seq).toString());
					}	
					mMsgFrag.put(Integer.valueOf(seq).toString(), msgFrag);
					obj = null;
					arr = null;
					mesgOk = false;
				}
			}
			
			// Only complete messages get here; obj and arr can both be null when the payload is
			// neither a JSON object nor a JSON array.
			if(mesgOk) {
				rm = new RemoteMessage();
				rm.setPrefix(mPrefix);
				rm.setCmd(cmd);
				rm.setTimestamp(ts);
				rm.setSeq(seq);
				rm.setData(obj);
				rm.setDataArray(arr);
				return rm;
			}
			
		} // startsWith PREFIX
		return null;
	}
	
	/**
	 * Discards every pending fragment; initWithPrefix relies on it to create the map that
	 * setMessage needs.
	 */
	public void reset() {
		mMsgFrag = new HashMap<String, Map<String, String> >();
	}
	
}
