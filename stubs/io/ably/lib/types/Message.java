package io.ably.lib.types;

/**
 * Stand-in for an Ably channel message: the event name and its data, as published.
 */
public class Message {
    public String name;
    public Object data;

    public Message(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
