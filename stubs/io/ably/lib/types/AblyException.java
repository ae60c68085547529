package io.ably.lib.types;

/**
 * Stand-in for the Ably realtime client's checked exception, thrown by the client and channel
 * calls that the app wraps in try/catch; it carries an ErrorInfo.
 */
public class AblyException extends Exception {
    public final ErrorInfo errorInfo;

    public AblyException(ErrorInfo errorInfo) {
        super(errorInfo.message);
        this.errorInfo = errorInfo;
    }
}
