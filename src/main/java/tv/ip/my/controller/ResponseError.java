package tv.ip.my.controller;

import java.io.IOException;

/**
 * The failure of a services request: an HTTP status with its message and body, or code 0 when the
 * request never got an answer.
 */
public class ResponseError extends Exception {
    private final int code;
    private final String body;

    public ResponseError(IOException e) {
        super(e.getMessage(), e);
        this.code = 0;
        this.body = null;
    }

    public ResponseError(int code, String message, String body) {
        super(message);
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
