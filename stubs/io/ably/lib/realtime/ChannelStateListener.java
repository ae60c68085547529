package io.ably.lib.realtime;

/**
 * Stand-in for the Ably realtime client's channel state listener and its change event.
 */
public interface ChannelStateListener {
    void onChannelStateChanged(ChannelStateChange stateChange);

    class ChannelStateChange {
        /**
         * Only current here. Ably's change also carries previous and reason.
         */
        public final ChannelState current;

        public ChannelStateChange(ChannelState current) {
            this.current = current;
        }
    }
}
