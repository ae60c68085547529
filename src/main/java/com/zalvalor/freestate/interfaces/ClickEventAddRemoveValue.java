package com.zalvalor.freestate.interfaces;

/**
 * Row action of a list adapter: value names the action ("ADD" or "REMOVE"), object is the row.
 */
public interface ClickEventAddRemoveValue {
    /**
     * pos is the row's position. The receiver casts object to the row's type.
     */
    void onClickPosValue(String value, int pos, Object object);
}
