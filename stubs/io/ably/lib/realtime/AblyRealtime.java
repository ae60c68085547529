package io.ably.lib.realtime;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.ErrorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Ably realtime client: a client of the in-process service (see Hub). It needs a
 * key or a token; a token names the clientId it was made for (createToken), a key takes the
 * clientId of the options, if any. With autoConnect it connects once the current main-thread
 * task is done, so listeners added right after construction see every state change.
 */
public class AblyRealtime {
    public final Connection connection;
    public final Channels channels = new Channels();

    final ClientOptions options;
    final String clientId;
    final String id = UUID.randomUUID().toString();

    public AblyRealtime(ClientOptions options) throws AblyException {
        if (TextUtils.isEmpty(options.key) && TextUtils.isEmpty(options.token)) {
            throw new AblyException(new ErrorInfo("No key or token given", 40101));
        }
        this.options = options;
        // An explicit clientId wins; otherwise a token brings the clientId it was made for.
        this.clientId = options.clientId == null && options.token != null ? Hub.clientIdOf(options.token) : options.clientId;
        this.connection = new Connection(this);
        if (options.autoConnect) {
            new Handler(Looper.getMainLooper()).post(connection::connect);
        }
    }

    /**
     * Hook for the API stand-in, playing the service's token issuing: makes a new token bound to
     * the clientId. A client whose token was not made here fails to connect.
     */
    public static String createToken(String clientId) {
        return Hub.newToken(clientId);
    }

    public void connect() {
        connection.connect();
    }

    public void close() {
        connection.close();
    }

    /** On the service thread while closing: leaves presence everywhere and detaches every channel. */
    void leaveAndDetach() {
        for (Channel channel : channels.all()) {
            channel.presence.leaveNow();
            channel.detach();
        }
    }

    public class Channels {
        private final Map<String, Channel> byName = new HashMap<>();

        public synchronized Channel get(String name) {
            Channel channel = byName.get(name);
            if (channel == null) {
                channel = new Channel(AblyRealtime.this, name);
                byName.put(name, channel);
            }
            return channel;
        }

        synchronized List<Channel> all() {
            return new ArrayList<>(byName.values());
        }
    }
}
