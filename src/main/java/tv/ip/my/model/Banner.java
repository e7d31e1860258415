package tv.ip.my.model;

import org.json.JSONObject;

/**
 * An action banner sent to a channel ("BANNER <json>"): a text that, tapped, opens a private
 * message to someone or a link.
 */
public class Banner {

    public enum TargetType {
    Channel,
    User
}

    public enum ActionType {message, link}

    /** What a tap does: a message to target with body as its text, or the link in body. */
    public static class Action {
        private final ActionType type;
        private final String target;
        private final String body;

        public Action(ActionType type, String target, String body) {
            this.type = type;
            this.target = target;
            this.body = body;
        }

        public ActionType getType() {
            return type;
        }

        public String getTarget() {
            return target;
        }

        public String getBody() {
            return body;
        }
    }

    private final TargetType targetType;
    private final String target;
    private final String body;
    private final Action action;

    public Banner(TargetType targetType, String target, String body, Action action) {
        this.targetType = targetType;
        this.target = target;
        this.body = body;
        this.action = action;
    }

    /**
     * {"target_type": "Channel", "target": ..., "body": ..., "action": {"type": "message"|"link",
     * "target": ..., "body": ...}}; unknown types read as null.
     */
    public static Banner fromJson(JSONObject json) {
        JSONObject a = json.optJSONObject("action");
        Action action = a == null ? null
                : new Action(actionType(a.optString("type")), a.optString("target", null), a.optString("body", null));
        return new Banner(targetType(json.optString("target_type")), json.optString("target", null),
                json.optString("body", null), action);
    }

    private static TargetType targetType(String name) {
        for (TargetType type : TargetType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    private static ActionType actionType(String name) {
        for (ActionType type : ActionType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public String getTarget() {
        return target;
    }

    public String getBody() {
        return body;
    }

    public Action getAction() {
        return action;
    }
}
