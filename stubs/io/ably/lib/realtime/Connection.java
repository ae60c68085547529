package io.ably.lib.realtime;

import android.util.Log;

import io.ably.lib.types.ErrorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Ably realtime client's connection: its state, the listeners told of each
 * change (on the service thread), the recovery key of the current connection, and the operations
 * waiting for it. Connecting goes connecting then connected, or failed for a token the service
 * never made, or disconnected after a timeout while the service is unreachable; closing goes
 * closing then closed and leaves presence. A test cuts the service off with setReachable.
 */
public class Connection {
    private static final long CONNECT_TIMEOUT_MILLIS = 10000;
    private static volatile boolean reachable = true;

    public volatile ConnectionState state = ConnectionState.initialized;
    public volatile String recoveryKey;

    private final AblyRealtime client;
    private final List<ConnectionStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<ConnectionStateListener> once = ConcurrentHashMap.newKeySet();
    // Touched on the service thread only.
    private final List<Pending> queued = new ArrayList<>();
    private int serial;

    Connection(AblyRealtime client) {
        this.client = client;
    }

    public void on(ConnectionStateListener listener) {
        listeners.add(listener);
    }

    /** The listener hears the next state change only. */
    public void once(ConnectionStateListener listener) {
        once.add(listener);
        listeners.add(listener);
    }

    /**
     * Test hook: makes the service unreachable (every connected client goes disconnected, and
     * connecting ends disconnected after a timeout) or reachable again (the next connect works).
     */
    public static void setReachable(boolean reachable) {
        Connection.reachable = reachable;
        if (!reachable) {
            for (AblyRealtime client : Hub.clients()) {
                Hub.run(() -> {
                    if (client.connection.state == ConnectionState.connected) {
                        client.connection.setState(ConnectionState.disconnected);
                    }
                });
            }
        }
    }

    void connect() {
        Hub.run(() -> {
            if (state == ConnectionState.connecting || state == ConnectionState.connected) {
                return;
            }
            Hub.register(client);
            setState(ConnectionState.connecting);
            Hub.post(this::attempt, reachable ? 0 : CONNECT_TIMEOUT_MILLIS);
        });
    }

    private void attempt() {
        if (state != ConnectionState.connecting) {
            return;
        }
        if (!reachable) {
            // This stays disconnected until connect is called again, whereas Ably retries on its
            // own and later goes suspended.
            setState(ConnectionState.disconnected);
            return;
        }
        if (client.options.token != null && !Hub.knows(client.options.token)) {
            Log.w("Ably", "token not issued by the service: connection failed");
            recoveryKey = null;
            failQueued("Connection failed");
            Hub.unregister(client);
            setState(ConnectionState.failed);
            return;
        }
        serial++;
        recoveryKey = client.id + ":" + serial;
        setState(ConnectionState.connected);
        List<Pending> ready = new ArrayList<>(queued);
        queued.clear();
        for (Pending pending : ready) {
            pending.operation.run();
        }
    }

    void close() {
        Hub.run(() -> {
            if (state == ConnectionState.closed) {
                return;
            }
            setState(ConnectionState.closing);
            client.leaveAndDetach();
            recoveryKey = null;
            failQueued("Connection closed");
            Hub.unregister(client);
            setState(ConnectionState.closed);
        });
    }

    /**
     * Runs a channel operation on the service thread once connected: now when connected, later
     * (queued) while connecting or disconnected, and never (listener told) otherwise.
     */
    void whenConnected(Runnable operation, CompletionListener listener) {
        Hub.run(() -> {
            if (state == ConnectionState.connected) {
                operation.run();
            } else if (client.options.queueMessages && (state == ConnectionState.initialized
                    || state == ConnectionState.connecting || state == ConnectionState.disconnected)) {
                queued.add(new Pending(operation, listener));
            } else {
                fail(listener, "Connection " + state.name());
            }
        });
    }

    static void fail(CompletionListener listener, String message) {
        if (listener != null) {
            ErrorInfo reason = new ErrorInfo(message, 80000);
            Hub.call(() -> listener.onError(reason));
        }
    }

    private void failQueued(String message) {
        List<Pending> dropped = new ArrayList<>(queued);
        queued.clear();
        for (Pending pending : dropped) {
            fail(pending.listener, message);
        }
    }

    private void setState(ConnectionState newState) {
        state = newState;
        ConnectionStateListener.ConnectionStateChange change = new ConnectionStateListener.ConnectionStateChange(newState);
        for (ConnectionStateListener listener : listeners) {
            if (once.remove(listener)) {
                listeners.remove(listener);
            }
            Hub.call(() -> listener.onConnectionStateChanged(change));
        }
    }

    private static class Pending {
        final Runnable operation;
        final CompletionListener listener;

        Pending(Runnable operation, CompletionListener listener) {
            this.operation = operation;
            this.listener = listener;
        }
    }
}
