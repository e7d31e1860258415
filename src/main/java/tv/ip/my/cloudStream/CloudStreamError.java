package tv.ip.my.cloudStream;

/**
 * A failed cloud-stream request: the server's short error code (e.g. "player error", "version
 * conflict") and a text for the user.
 */
public class CloudStreamError {
    private final int code;
    private final String message;
    private final String detailedMessage;

    public CloudStreamError(int code, String message, String detailedMessage) {
        this.code = code;
        this.message = message == null ? "" : message;
        this.detailedMessage = detailedMessage == null ? this.message : detailedMessage;
    }

    /** The HTTP status, or 0 when the server was not reached. */
    public int getCode() {
        return code;
    }

    public boolean hasError() {
        return !message.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }
}
