package io.ably.lib.types;

/**
 * Stand-in for an Ably presence message: what happened (action), to which member (clientId) and
 * the member's data.
 */
public class PresenceMessage {
    public enum Action {
        absent,
        present,
        enter,
        leave,
        update
    }

    public Action action;
    public String clientId;
    public Object data;

    public PresenceMessage(Action action, String clientId, Object data) {
        this.action = action;
        this.clientId = clientId;
        this.data = data;
    }
}
