package io.ably.lib.realtime;

/**
 * Stand-in for the Ably realtime client's channel states.
 */
public enum ChannelState {
    initialized,
    attaching,
    attached,
    /**
     * Ably also has detaching, suspended and failed, which this stub lacks.
     */
    detached
}
