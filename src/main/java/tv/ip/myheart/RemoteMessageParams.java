package tv.ip.myheart;

/**
 * Kinds a RemoteMessage may be tagged with.
 */
public class RemoteMessageParams {

    public enum SipMessageType {
        SIP_MESSAGE_TYPE_NONE,
        SIP_MESSAGE_TYPE_REQUEST,
        SIP_MESSAGE_TYPE_RESPONSE
    }
}
