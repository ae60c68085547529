/*
 * Holds the shared string keys and integer codes used across the helpers. The BLE status codes and
 * the INTENT_ACTION, STATUS_CODE and DATA keys form the broadcast BleManager sends to report scan
 * progress.
 */
package com.zalvalor.freestate.helpers;

/**
 * Just to avoid fixed data or hardcoded values
 */
public class Constants {

    //Source of reading for app_ble
    public static final String SOURCE_BLUETOOTH = "app_ble";

    //local macros for manual and device readings
    public static final int MANUAL_READING = 1;
    /**
     * Tells a manually entered reading (1) apart from one taken from a device (2).
     */
    public static final int DEVICE_READING = 2;

    public static final String USER_TOKEN = "anonymous";
    public static final String USER_KEY_ANON_TOKEN = "anonymous";

    public static final String BLUETOOTH_APP = "Bluetooth (App) ";
    public static final String MANUAL_APP = "Manual (App) ";

    /**
     * The action ends with a space, so a receiver's filter has to use this constant rather than a
     * retyped string.
     */
    public static final String INTENT_ACTION = "blood_pressure ";
    public static final String STATUS_CODE = "status_code";
    public static final String DATA = "data";

    /**
     * These are consecutive codes from 700 to 714, sent in the STATUS_CODE extra. DATA carries a
     * value only for some codes, for example the device name with BLE_DEVICE_FOUND.
     */
    public static final int BLE_NOT_SUPPORTED=700;
    public static final int BLE_DISABLED =701;
    public static final int BLE_SCAN_STARTED =702;
    public static final int BLE_SCAN_STOPPED =703;
    public static final int BLE_DEVICE_FOUND =704;
    public static final int BLE_DEVICE_NOT_FOUND = 705;
    public static final int BLE_DEVICE_CONNECTED = 706;
    public static final int BLE_DEVICE_NOT_CONNECTED =707;
    public static final int BLE_DATA =708;
    public static final int BLE_DATA_VALUE = 709;
    public static final int BLE_DATA_RECEIVED =710;
    public static final int BLE_DATA_NOT_RECEIVED =711;
    public static final int BLE_UNKOWN_ERROR = 712;
    public static final int BLE_SHUTTING_DOWN_DEVICE =713;
    public static final int BLE_DEVICE_NOT_SUPPORTED = 714;

    public static final String LEARN_MORE_COUPON = "coupon";
    public static final String LEARN_MORE_ACCESS_INSURANCE = "access_insurance";
    public static final String LEARN_MORE_LOGIN = "login";
    public static final String LEARN_MORE_CC_ACCESS = "cc_access";
}
