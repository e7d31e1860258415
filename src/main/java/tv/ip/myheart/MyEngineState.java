package tv.ip.myheart;

/**
 * The engine states, by the codes that the native getState() returns.
 */
public enum MyEngineState {
    MY_ENGINE_STOPPED,
    MY_ENGINE_CONNECTING,
    MY_ENGINE_STARTED,
    MY_ENGINE_IN_CHANNEL;

    /** An unknown code, negative ones included, reads as stopped. */
    public static MyEngineState fromInt(int code) {
        MyEngineState[] states = values();
        if (code >= 0 && code < states.length) {
            return states[code];
        }
        return MY_ENGINE_STOPPED;
    }
}
