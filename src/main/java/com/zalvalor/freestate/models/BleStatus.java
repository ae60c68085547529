package com.zalvalor.freestate.models;

/**
 * One line of the Bluetooth reading screen's status list.
 */
public class BleStatus {

    /**
     * Set once in the constructor. There is no setter.
     */
    private String status;

    public BleStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
