package io.ably.lib.realtime;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an Ably realtime channel: publish reaches every connected client of the process
 * attached to the same channel name (this one too); subscribing attaches the channel
 * (attaching, then attached, told to the state listeners) once the connection is up.
 */
public class Channel {
    public final Presence presence;

    final String name;
    final AblyRealtime client;
    private ChannelState state = ChannelState.initialized;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ChannelStateListener> stateListeners = new CopyOnWriteArrayList<>();

    public interface MessageListener {
        void onMessage(Message message);
    }

    Channel(AblyRealtime client, String name) {
        this.client = client;
        this.name = name;
        this.presence = new Presence(this);
    }

    public void publish(String name, Object data) throws AblyException {
        final Message message = new Message(name, data);
        client.connection.whenConnected(() -> Hub.publish(this.name, message), null);
    }

    public void subscribe(MessageListener listener) throws AblyException {
        listeners.add(listener);
        attach();
    }

    public void unsubscribe(MessageListener listener) {
        listeners.remove(listener);
    }

    public void on(ChannelStateListener listener) {
        stateListeners.add(listener);
    }

    void attach() {
        client.connection.whenConnected(() -> {
            if (state != ChannelState.attached) {
                setState(ChannelState.attaching);
                Hub.attach(this);
                setState(ChannelState.attached);
            }
        }, null);
    }

    /** On the service thread, when the connection closes. */
    void detach() {
        if (state == ChannelState.attached) {
            Hub.detach(this);
            setState(ChannelState.detached);
        }
    }

    void deliver(Message message) {
        for (MessageListener listener : listeners) {
            Hub.call(() -> listener.onMessage(message));
        }
    }

    private void setState(ChannelState newState) {
        state = newState;
        ChannelStateListener.ChannelStateChange change = new ChannelStateListener.ChannelStateChange(newState);
        for (ChannelStateListener listener : stateListeners) {
            Hub.call(() -> listener.onChannelStateChanged(change));
        }
    }
}
