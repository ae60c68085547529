package com.opentok.android;

/**
 * Stand-in for the OpenTok video SDK's error, handed to the session and publisher listeners.
 */
public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
