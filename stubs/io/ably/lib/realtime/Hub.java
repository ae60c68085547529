package io.ably.lib.realtime;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in for the Ably realtime client: the in-process service that every client of
 * the process shares. It keeps the issued tokens, the attached channels by name and the presence
 * members by channel name, and runs all client work on one background thread, as a network
 * client calls its listeners off the main thread.
 */
final class Hub {
    private static Handler handler;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final List<AblyRealtime> clients = new ArrayList<>();
    private static final Map<String, List<Channel>> attached = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, PresenceMessage>> members = new HashMap<>();

    private Hub() {
    }

    static void run(Runnable task) {
        post(task, 0);
    }

    /** Runs the task on the service thread, starting a new thread when there is none or it has quit. */
    static synchronized void post(Runnable task, long delayMillis) {
        if (handler == null || !handler.postDelayed(task, delayMillis)) {
            HandlerThread thread = new HandlerThread("ably-stand-in");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.postDelayed(task, delayMillis);
        }
    }

    /** Calls one listener; an exception from it is logged and does not stop the others. */
    static void call(Runnable listener) {
        try {
            listener.run();
        } catch (RuntimeException e) {
            Log.e("Ably", "listener failed", e);
        }
    }

    static synchronized String newToken(String clientId) {
        String token = "token-" + UUID.randomUUID();
        tokens.put(token, clientId);
        return token;
    }

    static synchronized boolean knows(String token) {
        return tokens.containsKey(token);
    }

    static synchronized String clientIdOf(String token) {
        return tokens.get(token);
    }

    static synchronized void register(AblyRealtime client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    static synchronized void unregister(AblyRealtime client) {
        clients.remove(client);
    }

    static synchronized List<AblyRealtime> clients() {
        return new ArrayList<>(clients);
    }

    static synchronized void attach(Channel channel) {
        List<Channel> list = attached.get(channel.name);
        if (list == null) {
            list = new ArrayList<>();
            attached.put(channel.name, list);
        }
        list.add(channel);
    }

    static synchronized void detach(Channel channel) {
        List<Channel> list = attached.get(channel.name);
        if (list != null) {
            list.remove(channel);
        }
    }

    private static synchronized List<Channel> listeners(String name) {
        List<Channel> result = new ArrayList<>();
        List<Channel> list = attached.get(name);
        if (list != null) {
            for (Channel channel : list) {
                if (channel.client.connection.state == ConnectionState.connected) {
                    result.add(channel);
                }
            }
        }
        return result;
    }

    /** Hands a copy of the message to every connected client attached to the channel name. */
    static void publish(String name, Message message) {
        for (Channel channel : listeners(name)) {
            channel.deliver(new Message(message.name, message.data));
        }
    }

    /** Hands a copy of the presence event to every connected client attached to the channel name. */
    static void announce(String name, PresenceMessage message) {
        for (Channel channel : listeners(name)) {
            channel.presence.deliver(new PresenceMessage(message.action, message.clientId, message.data));
        }
    }

    /** Adds or updates a member; returns enter for a new member, update for a known one. */
    static synchronized PresenceMessage.Action putMember(String name, String key, String clientId, Object data) {
        LinkedHashMap<String, PresenceMessage> map = members.get(name);
        if (map == null) {
            map = new LinkedHashMap<>();
            members.put(name, map);
        }
        PresenceMessage old = map.put(key, new PresenceMessage(PresenceMessage.Action.present, clientId, data));
        return old == null ? PresenceMessage.Action.enter : PresenceMessage.Action.update;
    }

    /** Removes a member; returns it, or null when it was not present. */
    static synchronized PresenceMessage removeMember(String name, String key) {
        LinkedHashMap<String, PresenceMessage> map = members.get(name);
        return map == null ? null : map.remove(key);
    }

    static synchronized PresenceMessage[] members(String name) {
        LinkedHashMap<String, PresenceMessage> map = members.get(name);
        if (map == null) {
            return new PresenceMessage[0];
        }
        PresenceMessage[] result = new PresenceMessage[map.size()];
        int i = 0;
        for (PresenceMessage member : map.values()) {
            result[i++] = new PresenceMessage(PresenceMessage.Action.present, member.clientId, member.data);
        }
        return result;
    }
}
