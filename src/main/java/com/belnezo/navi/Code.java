/*
 * String constants whose values JavaScript receives. The camel-case fields still carry upper-case
 * values with underscores, as sendOk holds SEND_OK, so a caller matches on the value, not on the
 * Java field name.
 */
package com.belnezo.navi;

/**
 * The codes that the plug-ins send to JavaScript, one distinct value each.
 */
public class Code {
    public static final String SUCCESS = "SUCCESS";
    public static final String sendOk = "SEND_OK";
    public static final String sendFail = "SEND_FAIL";
    public static final String noLocation = "NO_LOCATION";
    public static final String locationEnd = "LOCATION_END";
    public static final String downloadOK = "DOWNLOAD_OK";
    public static final String returnOk = "RETURN_OK";
    public static final String startTest = "START_TEST";
    public static final String testComplete = "TEST_COMPLETE";
    public static final String DOWNLOADE_FINGERPRINT_FAILED = "DOWNLOADE_FINGERPRINT_FAILED";
    public static final String MSG_DOWNLOADE_COMPLETE = "MSG_DOWNLOADE_COMPLETE";
}
