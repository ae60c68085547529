/*
 * String constants shared across the app: a success marker, three call-status values, and two keys
 * whose values repeat their own names.
 */
package com.zalvalor.freestate.utils;

public class GlobalConstants {
    public static final String SUCCESS="success";
    public static final String CALL_STATUS_TIMED_OUT="timedout";
    public static final String CALL_STATUS_DECLINED="declined";
    public static final String CALL_STATUS_LEFT="left";
    public static final String IS_URGENT_VISIT_INFO_CLOSE="IS_URGENT_VISIT_INFO_CLOSE";
    public static final String ABLY_API_KEY="ABLY_API_KEY";
}
