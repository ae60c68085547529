package io.ably.lib.types;

/**
 * Stand-in for the Ably realtime client's options: a token (bound to a clientId when it was made)
 * or a key, an optional explicit clientId, autoConnect and queueMessages (operations made while
 * not yet connected wait for the connection).
 */
public class ClientOptions {
    public String token;
    public String key;
    public String clientId;
    public boolean autoConnect = true;
    public boolean queueMessages = true;
}
