package io.ably.lib.realtime;

/**
 * Stand-in for the Ably realtime client's connection state listener and its change event.
 */
public interface ConnectionStateListener {
    void onConnectionStateChanged(ConnectionStateChange state);

    class ConnectionStateChange {
        /**
         * Only current here. Ably's change also carries previous and reason.
         */
        public final ConnectionState current;

        public ConnectionStateChange(ConnectionState current) {
            this.current = current;
        }
    }
}
