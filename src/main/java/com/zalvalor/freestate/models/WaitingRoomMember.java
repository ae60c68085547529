package com.zalvalor.freestate.models;

/**
 * A patient present in the waiting room, with the time (epoch seconds) at which they joined.
 */
public class WaitingRoomMember {

    public String userId;
    /**
     * Boxed, so it is null when unset; check it before unboxing to a double.
     */
    public Double timestamp;
}
