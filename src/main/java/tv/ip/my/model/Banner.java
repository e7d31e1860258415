package tv.ip.my.model;

/**
 * An action banner sent to a channel (or user): a text, and what a tap on it does: open a private
 * message to a user with a prefilled text, or open a link.
 */
public class Banner {
    public enum TargetType {Channel, User}

    public enum ActionType {message, link}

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

        /** The user a message action writes to. */
        public String getTarget() {
            return target;
        }

        /** The prefilled text of a message action, or the address of a link action. */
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
