package com.opentok.android;

/**
 * Stand-in for an OpenTok stream: its id and the name of whoever publishes it.
 */
public class Stream {
    private final String streamId;
    private final String name;

    Stream(String streamId, String name) {
        this.streamId = streamId;
        this.name = name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }
}
