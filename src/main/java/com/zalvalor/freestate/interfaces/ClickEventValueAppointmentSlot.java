package com.zalvalor.freestate.interfaces;

/**
 * A tap on an appointment slot; obj is the slot.
 */
public interface ClickEventValueAppointmentSlot {
    /**
     * pos is the slot's position. The receiver casts obj to the slot's type.
     */
    void onClickPosValue(int pos, Object obj);
}
