/*
 * Plain serializable value holder with setters and getters only. All readings are ints that
 * default to 0, so a value never set reads as 0.
 */
package com.zalvalor.freestate.models;

import java.io.Serializable;

/**
 * A blood pressure reading, from the meter or typed in, passed to NewReadingActivity in an Intent.
 * date is in epoch seconds.
 */
public class BluetoothInputData implements Serializable {

    /**
     * The class declares no serialVersionUID, so Java computes one from the class shape, and
     * changing the fields changes it.
     */
    private int sysValue;
    private int diaValue;
    private int pulseValue;
    private int oxygenValue;
    /**
     * An int, so a temperature such as 36.6 cannot be stored as is; the caller has to round or
     * scale it.
     */
    private int tempValue;
    private String source;
    private String readingName;
    /**
     * The field holds seconds, so a value from System.currentTimeMillis must be divided by 1000
     * before setDate.
     */
    private long date;

    public int getSysValue() {
        return sysValue;
    }

    public void setSysValue(int sysValue) {
        this.sysValue = sysValue;
    }

    public int getDiaValue() {
        return diaValue;
    }

    public void setDiaValue(int diaValue) {
        this.diaValue = diaValue;
    }

    public int getPulseValue() {
        return pulseValue;
    }

    public void setPulseValue(int pulseValue) {
        this.pulseValue = pulseValue;
    }

    public int getOxygenValue() {
        return oxygenValue;
    }

    public void setOxygenValue(int oxygenValue) {
        this.oxygenValue = oxygenValue;
    }

    public int getTempValue() {
        return tempValue;
    }

    public void setTempValue(int tempValue) {
        this.tempValue = tempValue;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getReadingName() {
        return readingName;
    }

    public void setReadingName(String readingName) {
        this.readingName = readingName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
