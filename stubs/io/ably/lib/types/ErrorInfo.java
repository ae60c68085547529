package io.ably.lib.types;

/**
 * Stand-in for the Ably realtime client's error details: a message and a numeric code, handed to
 * CompletionListener.onError and carried by AblyException and state changes.
 */
public class ErrorInfo {
    public String message;
    public int code;

    public ErrorInfo(String message, int code) {
        this.message = message;
        this.code = code;
    }

    @Override
    public String toString() {
        return "ErrorInfo(" + code + "): " + message;
    }
}
