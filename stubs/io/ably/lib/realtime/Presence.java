package io.ably.lib.realtime;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.PresenceMessage;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an Ably channel's presence: members are kept per channel name for the whole
 * process, one per client connection and clientId. Enter (which needs a clientId) and leave are
 * told to the subscribers of every connected client attached to the channel name, then to the
 * CompletionListener; get returns the current members. A subscription with no action gets
 * every action.
 */
public class Presence {
    private final Channel channel;
    private final List<Map.Entry<PresenceMessage.Action, PresenceListener>> subscriptions = new CopyOnWriteArrayList<>();

    public interface PresenceListener {
        void onPresenceMessage(PresenceMessage message);
    }

    Presence(Channel channel) {
        this.channel = channel;
    }

    public void enter(Object data, CompletionListener listener) throws AblyException {
        String clientId = channel.client.clientId;
        if (clientId == null) {
            Hub.run(() -> Connection.fail(listener, "Presence needs a clientId"));
            return;
        }
        channel.attach();
        channel.client.connection.whenConnected(() -> {
            PresenceMessage.Action action = Hub.putMember(channel.name, key(), clientId, data);
            Hub.announce(channel.name, new PresenceMessage(action, clientId, data));
            succeed(listener);
        }, listener);
    }

    public void leave(CompletionListener listener) throws AblyException {
        channel.client.connection.whenConnected(() -> {
            leaveNow();
            succeed(listener);
        }, listener);
    }

    public PresenceMessage[] get() throws AblyException {
        return Hub.members(channel.name);
    }

    public void subscribe(PresenceMessage.Action action, PresenceListener listener) throws AblyException {
        subscriptions.add(new AbstractMap.SimpleImmutableEntry<>(action, listener));
        channel.attach();
    }

    /** Subscribes to every action. */
    public void subscribe(PresenceListener listener) throws AblyException {
        subscribe(null, listener);
    }

    public void unsubscribe(PresenceMessage.Action action, PresenceListener listener) {
        subscriptions.remove(new AbstractMap.SimpleImmutableEntry<>(action, listener));
    }

    /** On the service thread: removes this client's member, if any, and tells the others. */
    void leaveNow() {
        PresenceMessage left = Hub.removeMember(channel.name, key());
        if (left != null) {
            Hub.announce(channel.name, new PresenceMessage(PresenceMessage.Action.leave, left.clientId, left.data));
        }
    }

    void deliver(PresenceMessage message) {
        for (Map.Entry<PresenceMessage.Action, PresenceListener> subscription : subscriptions) {
            if (subscription.getKey() == null || subscription.getKey() == message.action) {
                Hub.call(() -> subscription.getValue().onPresenceMessage(message));
            }
        }
    }

    private static void succeed(CompletionListener listener) {
        if (listener != null) {
            Hub.call(listener::onSuccess);
        }
    }

    private String key() {
        return channel.client.id + ":" + channel.client.clientId;
    }
}
