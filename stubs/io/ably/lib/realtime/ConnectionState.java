package io.ably.lib.realtime;

/**
 * Stand-in for the Ably realtime client's connection states.
 */
public enum ConnectionState {
    initialized,
    connecting,
    connected,
    disconnected,
    /**
     * Never set in this stub. Ably enters it after staying disconnected too long.
     */
    suspended,
    closing,
    closed,
    failed
}
